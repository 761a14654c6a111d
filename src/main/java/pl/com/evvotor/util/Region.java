/*
 * A fixed table of 24 regions, each with a numeric value, a signed int hex code and a text
 * description. It offers lookups by value or hex and a split into a front list and a back list of
 * twelve each. Every constant sits in exactly one of the two lists.
 */
package pl.com.evvotor.util;

import java.util.ArrayList;
import java.util.List;

public enum Region {


    R02(2, -3026222, "Twarz"),
    R13(13, -3223857, "Lewe ramię"),

    R16(16, -3157808, "Klatka piersiowa"),
    R09(9, -3092015, "Prawe ramię"),

    R17(17, -3486772, "Brzuch"),
    R03(3, -3684151, "Lewe przedramię"),
    R10(10, -3552565, "Prawe przedramię"),
    R11(11, -3749944, "Podbrzusze"),

    R20(20, -4341824, "Lewe udo"),
    R50(50, -4276031, "Prawe udo"),

    R22(22, -4604994, "Lewa łydka"),
    R52(52, -4670787, "Prawa łydka"),
    R60(60, -4144445, "Głowa"),
    R61(61, -2960429, "Lewe ramię tył"),

    R62(62, -4078652, "Plecy góra"),
    R63(63, -2763049, "Prawe ramię tył"),

    R64(64, -3420979, "Lewe przedramię"),
    R65(65, -3355186, "Prawe przedramię"),

    R67(67, -4210238, "Plecy dół"),
    R68(68, -4868166, "Pośladki"),

    R69(69, -4736580, "Lewe udo tył"),
    R70(70, -4802373, "Prawe udo tył"),
    R73(73, -4473665, "Lewa łydka tył"),
    R74(74, -4407873, "Prawa łydka tył"),;


    private int value;
    private int hex;
    private String description;

    private Region(int value, int hex, String description) {
        this.value = value;
        this.hex = hex;
        this.description = description;
    }


    public int getValue() {
        return this.value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a fresh front list on every call and scans it linearly; true for the twelve constants
     * in getBodyFront, false for the back ones.
     */
    public boolean isBodyFront() {
        return getBodyFront().contains(this);
    }


    /**
     * Linear scan in declaration order; a code no constant holds, such as 0, gives null.
     */
    public static Region getRegionByHex(int hex) {
        for (Region region : values()) {
            if (hex == region.hex) {
                return region;
            }
        }

        return null;
    }

    /**
     * Same scan by value: getRegionByValue(50) gives R50, and an unknown value such as 1 gives
     * null.
     */
    public static Region getRegionByValue(int value) {
        for (Region region : values()) {
            if (value == region.value) {
                return region;
            }
        }

        return null;
    }

    private static List<Region> getBodyFront() {

        List<Region> list = new ArrayList<Region>();

        list.add(R02);
        list.add(R03);
        list.add(R09);
        list.add(R10);
        list.add(R11);
        list.add(R13);
        list.add(R16);
        list.add(R17);
        list.add(R20);
        list.add(R22);
        list.add(R50);
        list.add(R52);

        return list;
    }

    /**
     * Returns Object[], so callers must cast each element back to Region; getBack works the same
     * way.
     */
    public static Object[] getFront() {

        return getBodyFront().toArray();
    }


    public static Object[] getBack() {

        List<Region> list = new ArrayList<Region>();

        list.add(R60);
        list.add(R61);
        list.add(R62);
        list.add(R63);
        list.add(R64);
        list.add(R65);
        list.add(R67);
        list.add(R68);
        list.add(R69);
        list.add(R70);
        list.add(R73);
        list.add(R74);

        return list.toArray();
    }

}
