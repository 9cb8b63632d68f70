/*
 * Maps population trend labels to an icon id, with NONE for a missing or unknown label.
 */
package com.dorlenix.birdsinfo.filter;

import com.dorlenix.birdsinfo.R;

public enum PopulationTrend {
  NONE,
  DECREASING("Decreasing", R.drawable.population_down),
  INCREASING("Increasing", R.drawable.population_up),
  STABLE("Stable", R.drawable.population_stable),
  UNKNOWN("Unknown", R.drawable.population_unknown),
  ;

  private String label;
  private int iconRes;

  private PopulationTrend() {
    this("", 0);
  }

  private PopulationTrend(String label, int iconRes) {
    this.label = label;
    this.iconRes = iconRes;
  }

  /**
   * Case-insensitive scan, so "stable" yields STABLE; null matches nothing and an empty label
   * matches NONE's "", both giving NONE.
   */
  public static PopulationTrend fromLabel(String label) {
    PopulationTrend trend = NONE;
    for (PopulationTrend s : values()) {
      if (s.getLabel().equalsIgnoreCase(label)) {
        trend = s;
        break;
      }
    }
    return trend;
  }

  public int getIconRes() {
    return iconRes;
  }

  public String getLabel() {
    return label;
  }
}
