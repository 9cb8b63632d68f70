/*
 * Lists the bill shapes a bird can have, each with a lowercase text description; NOT_SURE,
 * declared first, carries an empty description.
 */
package com.dorlenix.birdsinfo.filter;

import com.dorlenix.birdsinfo.R;

public enum BillShape {

  NOT_SURE(R.string.wizard_color_notsure, R.drawable.color_notsure, ""),
  ALL_PURPOSE(R.string.wizard_color_notsure, R.drawable.color_notsure, "all purpose"),
  CONE(R.string.wizard_color_notsure, R.drawable.color_notsure, "cone"),
  CURVED(R.string.wizard_color_notsure, R.drawable.color_notsure, "curved"),
  DAGGER(R.string.wizard_color_notsure, R.drawable.color_notsure, "dagger"),
  HOOKED(R.string.wizard_color_notsure, R.drawable.color_notsure, "hooked"),
  NEEDLE(R.string.wizard_color_notsure, R.drawable.color_notsure, "needle"),
  SPATULATE(R.string.wizard_color_notsure, R.drawable.color_notsure, "spatulate"),
  SPECIALIZED(R.string.wizard_color_notsure, R.drawable.color_notsure, "specialized"),
  ;

  private String description;

  private BillShape(int labelRes, int drawableRes, String description) {
    this.description = description;
  }

  /**
   * Returns the text given at declaration, for example "all purpose" for ALL_PURPOSE and "" for
   * NOT_SURE.
   */
  public String getDescription() {
    return description;
  }
}
