/*
 * A FloatPoint subclass that adds nothing and only forwards both constructors.
 */
package de.taldevan.marinenavigator;

public class DefaultFloatPoint  extends
                                FloatPoint {
  public DefaultFloatPoint() {
    super();
  }

  public DefaultFloatPoint(float x, float y)
  {
    super(x, y);
  }
}
