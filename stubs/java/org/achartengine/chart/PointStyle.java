// Stand-in for AChartEngine's PointStyle (no registry serves AChartEngine): the marker drawn at
// each point of a line.
package org.achartengine.chart;

public enum PointStyle {
  /** A small dot. */
  POINT
}
