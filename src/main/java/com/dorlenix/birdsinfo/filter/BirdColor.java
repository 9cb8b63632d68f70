/*
 * Lists the colour choices a user can pick, each with a label resource, a drawable resource, an
 * OR-joined search string and the bird parts the colour can describe. The static colorsWithBody,
 * colorsWithBill and colorsWithLeg methods all delegate to filterByPart. That method scans
 * values() in declaration order and keeps each constant whose part list contains the requested
 * part, so every returned list follows the order in which the constants are declared.
 */
package com.dorlenix.birdsinfo.filter;

import com.dorlenix.birdsinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BirdColor {
    /**
     * NOT_SURE has an empty search string and lists only BILL and LEG. colorsWithBody therefore
     * leaves it out, while colorsWithBill and colorsWithLeg return it first.
     */
    NOT_SURE(R.string.wizard_color_notsure, R.drawable.color_notsure, "", BirdPart.BILL, BirdPart.LEG),
    BLACK(R.string.wizard_color_black, R.drawable.color_black, "black OR blackish", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    GRAY(R.string.wizard_color_gray, R.drawable.color_gray, "gray OR grayish OR grey OR greyish", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    WHITE(R.string.wizard_color_white, R.drawable.color_white, "white OR whitish OR cream", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    BROWN(R.string.wizard_color_brown, R.drawable.color_brown, "brown OR brownish OR chestnut", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    /**
     * BUFF, and RUST below, list only BODY, so they appear only in colorsWithBody.
     */
    BUFF(R.string.wizard_color_buff, R.drawable.color_buff, "buff OR fulvous OR tawny", BirdPart.BODY),
    RED(R.string.wizard_color_red, R.drawable.color_red, "crimson OR red OR reddish", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    RUST(R.string.wizard_color_rust, R.drawable.color_rust, "rust OR rusty OR rufous OR maroon OR ferruginous", BirdPart.BODY),
    PINK(R.string.wizard_color_pink, R.drawable.color_pink, "pink OR rose OR rosy", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    YELLOW(R.string.wizard_color_yellow, R.drawable.color_yellow, "yellow OR yellowish OR golden", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    OLIVE(R.string.wizard_color_olive, R.drawable.color_olive, "olive", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    GREEN(R.string.wizard_color_green, R.drawable.color_green, "green OR greenish", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    BLUE(R.string.wizard_color_blue, R.drawable.color_blue, "blue OR bluish", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG),
    /**
     * PURPLE has no LEG entry, so colorsWithLeg skips it.
     */
    PURPLE(R.string.wizard_color_purple, R.drawable.color_purple, "purple OR purplish", BirdPart.BODY, BirdPart.BILL),
    ORANGE(R.string.wizard_color_orange, R.drawable.color_orange, "orange", BirdPart.BODY, BirdPart.BILL, BirdPart.LEG);

    private int labelRes;
    private int drawableRes;
    private List<BirdPart> parts;
    private String searchTerms;

    private BirdColor(int labelRes, int drawableRes, String searchTerms, BirdPart... parts) {
        this.labelRes = labelRes;
        this.drawableRes = drawableRes;
        this.searchTerms = searchTerms;
        // Arrays.asList wraps the varargs array in a fixed-size list, and getParts hands out this
        // same list, so parts cannot be added or removed through it.
        this.parts = Arrays.asList(parts);
    }

    public static List<BirdColor> colorsWithBill() {
        return filterByPart(BirdPart.BILL);
    }

    public static List<BirdColor> colorsWithBody() {
        return filterByPart(BirdPart.BODY);
    }

    /**
     * Builds a new ArrayList on every call, so a caller can modify the result without touching the
     * enum. For example, filterByPart(LEG) yields twelve constants: NOT_SURE, BLACK, GRAY, WHITE,
     * BROWN, RED, PINK, YELLOW, OLIVE, GREEN, BLUE and ORANGE. It skips BUFF, RUST and PURPLE.
     */
    private static List<BirdColor> filterByPart(BirdPart birdPart) {
        List<BirdColor> colors = new ArrayList<>();
        for (BirdColor birdColor : values()) {
            if (birdColor.getParts().contains(birdPart)) {
                colors.add(birdColor);
            }
        }
        return colors;
    }

    public static List<BirdColor> colorsWithLeg() {
        return filterByPart(BirdPart.LEG);
    }

    public List<BirdPart> getParts() {
        return this.parts;
    }

    public int getDrawableRes() {
        return this.drawableRes;
    }

    public int getLabelRes() {
        return this.labelRes;
    }

    public String getSearchTerms() {
        return this.searchTerms;
    }
}
