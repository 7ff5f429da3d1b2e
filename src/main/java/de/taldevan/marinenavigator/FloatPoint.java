/*
 * A mutable float point with public x and y coordinates, both zero by default.
 */
package de.taldevan.marinenavigator;

public class FloatPoint {
  public float 
                x = 0,
                y = 0;
  
  public FloatPoint() { 
    super();
  }
  
  public FloatPoint( float x, float y) {
    super();
    this.x = x; 
    this.y = y;
  }
}
