/*
 * Constants for the names used in Sensors Analytics events, so every caller shares one spelling;
 * each value is the same text as the constant's own name, and the class holds nothing else.
 */
package com.xd.sdklib.helper;

/** Event and property names sent to Sensors Analytics. */
public class XDSensorsAnalyticsProperties {
    public static final String LT = "LT";
    public static final String LT_01 = "LT_01";
    public static final String FT = "FT";
    public static final String FT_01 = "FT_01";
    public static final String XT_02 = "XT_02";
    public static final String UT = "UT";
    public static final String UT_01 = "UT_01";
    public static final String UT_02 = "UT_02";
    public static final String UT_06 = "UT_06";
    public static final String TT = "TT";
    public static final String TT_01 = "TT_01";
    public static final String TT_02 = "TT_02";
    public static final String TT_04 = "TT_04";
}
