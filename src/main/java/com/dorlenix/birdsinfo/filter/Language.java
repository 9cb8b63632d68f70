/*
 * Lists the languages of bird names, each with a short sample string in its own script; fromName
 * maps a name to a constant, with HINDI as the fallback.
 */
package com.dorlenix.birdsinfo.filter;

/**
 * Languages supported by the bird names
 */
public enum Language {
  MARATHI("म"),
  HINDI("अ"),
  SANSKRIT("सं"),
  GUJARATI("ગુ"),
  BENGALI("বা"),
  KANNADA("ಕ"),
  ASSAMESE("অ"),
  BHOJPURI("भो"),
  MALAYALAM("മ"),
  NEPALI("ने"),
  ORIYA("ଓ"),
  PUNJABI("ਅ"),
  TAMIL("த"),
  TELUGU("ఆ");

  private String sample;

  private Language(String sample) {
    this.sample = sample;
  }

  /**
   * Matching ignores case, so "tamil" gives TAMIL; null or unknown names give the getDefault
   * value.
   */
  public static Language fromName(String name) {
    Language language = getDefault();
    for (Language l : values()) {
      if (l.name().equalsIgnoreCase(name)) {
        language = l;
        break;
      }
    }
    return language;
  }

  public static Language getDefault() {
    return HINDI;
  }

  /**
   * @return the name in lower case with its first letter capitalized
   */
  public String getDisplayName() {
    // Lowercases with the default locale; ASSAMESE becomes "Assamese".
    StringBuilder builder = new StringBuilder(name().toLowerCase());
    builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
    return builder.toString();
  }

  public String getSample() {
    return sample;
  }
}
