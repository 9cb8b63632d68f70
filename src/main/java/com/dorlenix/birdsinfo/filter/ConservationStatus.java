/*
 * Maps two-letter conservation status codes to a label and two drawable ids, one for details and
 * one for lists. NONE stands for no value and is what fromCode falls back to.
 */
package com.dorlenix.birdsinfo.filter;

import com.dorlenix.birdsinfo.R;

public enum ConservationStatus {
  NONE, // No Value
  NOT_EVALUATED("NE", "Not Evaluated", R.drawable.iucn_details_ne, R.drawable.iucn_list_ne),
  DATA_DEFICIENT("DD", "Data Deficient", R.drawable.iucn_details_dd, R.drawable.iucn_list_dd),
  LEAST_CONCERN("LC", "Least Concern", R.drawable.iucn_details_lc, R.drawable.iucn_list_lc),
  CONSERVATION_DEPENDENT("CD", "Conservation Dependent", R.drawable.iucn_details_cd,
      R.drawable.iucn_list_cd),
  NEAR_THREATENED("NT", "Near Threatened", R.drawable.iucn_details_nt, R.drawable.iucn_list_nt),
  VULNERABLE("VU", "Vulnerable", R.drawable.iucn_details_vu, R.drawable.iucn_list_vu),
  ENDANGERED("EN", "Endangered", R.drawable.iucn_details_en, R.drawable.iucn_list_en),
  CRITICALLY_ENDANGERED("CR", "Critically Endangered", R.drawable.iucn_details_cr,
      R.drawable.iucn_list_cr),
  EXTINCT_IN_THE_WILD("EW", "Extinct in the Wild", R.drawable.iucn_details_ew,
      R.drawable.iucn_list_ew),
  EXTINCT("EX", "Extinct", R.drawable.iucn_details_ex, R.drawable.iucn_list_ex),;

  private String code;
  private String label;
  private int detailsIconRes;
  private int listIconRes;

  /**
   * Gives NONE an empty code and label and zero icon ids, so its getters return "" and 0 rather
   * than null.
   */
  private ConservationStatus() {
    this("", "", 0, 0);
  }

  private ConservationStatus(String code, String label, int detailsIconRes, int listIconRes) {
    this.code = code;
    this.label = label;
    this.detailsIconRes = detailsIconRes;
    this.listIconRes = listIconRes;
  }

  /**
   * Scans values() in declaration order, ignoring case, so "vu" returns VULNERABLE. A null code
   * matches nothing and yields NONE, an empty code matches NONE's empty code, and any other
   * unknown code also yields NONE.
   */
  public static ConservationStatus fromCode(String code) {
    ConservationStatus status = NONE;
    for (ConservationStatus s : values()) {
      if (s.getCode().equalsIgnoreCase(code)) {
        status = s;
        break;
      }
    }
    return status;
  }

  public String getCode() {
    return code;
  }

  public int getDetailsIconRes() {
    return detailsIconRes;
  }

  public String getLabel() {
    return label;
  }

  public int getListIconRes() {
    return listIconRes;
  }
}
