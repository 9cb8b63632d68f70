/*
 * Groups food keywords under food types, each with a drawable, a glyph string id and a size
 * offset. fromKeyword normalizes one keyword and returns the first type whose getKeywords list
 * holds it, or NONE when none does. getKeywords builds that list from the lowercase constant name
 * plus the lowercase aliases.
 */
package com.dorlenix.birdsinfo.filter;

import android.text.TextUtils;

import com.dorlenix.birdsinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Food categories with an icon, an icon-font glyph, a glyph size offset of 2, 0 or -2 (in sp),
 * and comma-separated keyword aliases.
 */
public enum FoodType {
  FISH(R.drawable.food_fish, R.string.food_icon_fish, 2, "SmallFish"),
  BIRDS(R.drawable.food_bird, R.string.food_icon_birds, 2, "SmallBirds,SmallBirdsChicks,Nestlings,YoungBirds"),
  VEGETABLES(R.drawable.food_grass, R.string.food_icon_vegetables, 0,
      "Roots,VegetableMatter,Plants,AquaticPlants,AquaticVegetation,AquaticWeeds,GreenShoots,WaterPlants,Phytoplankton,Grass"),
  FRUITS(R.drawable.food_fruit, R.string.food_icon_fruits, 0, "Berries,Figs"),
  NECTAR(R.drawable.food_nectar, R.string.food_icon_nectar, 0, "Buds"),
  SEEDS(R.drawable.food_seed, R.string.food_icon_seeds, 0, "Grains,GrassSeeds,Cereals,Pulses,WeedSeeds"),
  FROGS(R.drawable.food_frog, R.string.food_icon_frogs, 2, "SmallFrogs,Amphibians,Tadpoles"),
  INSECTS(R.drawable.food_insect, R.string.food_icon_insects, 0,
      "Moths,Beetles,Termites,Dragonflies,AquaticInsects,AquaticInvertebrates,HoneyBees,Bees,Wasps,SmallInvertebrates,Invertebrates,Grasshoppers,LargeInsects,Shrimps"),
  /**
   * SPIDERS and GARBAGE have no aliases, so only "spiders" and "garbage" match them.
   */
  SPIDERS(R.drawable.food_spider, R.string.food_icon_spiders, 0),
  DEERS(R.drawable.food_deer, R.string.food_icon_deers, 0, "LargeMammals"),
  CARRION(R.drawable.food_deer, R.string.food_icon_carrion, 2, "Carcass"),
  RABBITS(R.drawable.food_rabbit, R.string.food_icon_rabbits, 0, "Hares,MediumMammals"),
  RODENTS(R.drawable.food_rodent, R.string.food_icon_rodents, 2, "Rats,Mice,Bats,Hamsters,SmallMammals"),
  MOLLUSCS(R.drawable.food_mollusc, R.string.food_icon_molluscs, 0, "Snails"),
  SNAKES(R.drawable.food_snake, R.string.food_icon_snakes, 2, "SeaSnakes,SmallSnakes"),
  LIZARDS(R.drawable.food_lizard, R.string.food_icon_lizards, 2, "Turtles,Reptiles,SmallReptiles,Geckos"),
  LARVAE(R.drawable.food_caterpillar, R.string.food_icon_larvae, 0, "Caterpillars,Worms,Earthworms"),
  CRABS(R.drawable.food_crab, R.string.food_icon_crabs, 0, "SmallCrabs,Shrimps,Crustaceans"),
  EGGS(R.drawable.food_egg, R.string.food_icon_eggs, 0, "BirdEggs"),
  SAP(R.drawable.food_sap, R.string.food_icon_sap, -2, "Honey"),
  GARBAGE(R.drawable.food_garbage, R.string.food_icon_garbage, -2),
  /**
   * Fallback of fromKeyword, with zero resource ids and no aliases.
   */
  NONE(0, 0, 0, "");

  private int iconRes;
  private int glyphRes;
  private int sizeOffset;
  private String keywords;

  private FoodType(int iconRes, int glyphRes, int sizeOffset) {
    this(iconRes, glyphRes, sizeOffset, "");
  }

  private FoodType(int iconRes, int glyphRes, int sizeOffset, String keywords) {
    this.iconRes = iconRes;
    this.glyphRes = glyphRes;
    this.sizeOffset = sizeOffset;
    this.keywords = keywords;
  }

  public static FoodType fromKeyword(String keyword) {
    FoodType type = NONE;
    // The removals are case-sensitive and run before lowercasing, so "OccassionallySmallFish"
    // becomes "smallfish", which FISH lists. A null keyword throws here.
    keyword = keyword.replaceAll("Occassionally", "").replaceAll("Other", "").toLowerCase(Locale.ROOT).trim();
    for (FoodType t : values()) {
      // List contains is an exact element match, not a substring search. "Shrimps" is in both
      // INSECTS and CRABS; INSECTS is declared first, so it wins.
      if (t.getKeywords().contains(keyword)) {
        type = t;
        break;
      }
    }
    return type;
  }

  public int getIconRes() {
    return iconRes;
  }

  public int getGlyphRes() {
    return glyphRes;
  }

  public ArrayList<String> getKeywords() {
    ArrayList<String> keywordList = new ArrayList<String>();
    // The lowercase name comes first, so "fish" matches FISH even though it is not in the alias
    // text.
    keywordList.add(name().toLowerCase(Locale.ROOT));
    if (!TextUtils.isEmpty(keywords)) {
      // Each call builds a fresh list; " and " is turned into a comma before splitting, so "A and
      // B" yields two aliases.
      keywordList.addAll(Arrays.asList(keywords.replaceAll(" and ", ",").toLowerCase(Locale.ROOT).split(",")));
    }
    return keywordList;
  }

  public int getSizeOffset() {
    return sizeOffset;
  }
}
