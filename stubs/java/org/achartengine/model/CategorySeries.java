// Stand-in for AChartEngine's CategorySeries (no registry serves AChartEngine): named values,
// one per category (a dial's indicators).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

  private final List<String> mCategories = new ArrayList<String>();
  private final List<Double> mValues = new ArrayList<Double>();

  public CategorySeries(String title) {
  }

  public void add(String category, double value) {
    mCategories.add(category);
    mValues.add(value);
  }

  public int getItemCount() {
    return mValues.size();
  }

  public String getCategory(int index) {
    return mCategories.get(index);
  }

  public double getValue(int index) {
    return mValues.get(index);
  }
}
