/*
 * A serializable pair of ints; ChartXmlWriter uses it as the raster width and height of a chart.
 */
package de.taldevan.marinenavigator;

import java.io.Serializable;

public class IntPair
    implements Serializable
{
  int           width;
  int           height;
}
