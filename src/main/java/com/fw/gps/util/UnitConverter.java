/*
 * Converts distances between kilometres and miles at 0.6213712 miles per kilometre, returning
 * two-decimal text, whole-number text or a rounded double.
 */
package com.fw.gps.util;

import java.text.DecimalFormat;

public abstract class UnitConverter {

    public static String toMilesText(double km) {
        double miles = 0.6213712d * km;
        return new DecimalFormat("#0.00").format(miles);
    }

    /**
     * Rounds before formatting: 10 km gives 6.213712 miles, which rounds to 6 and shows as "6.00".
     */
    public static String toMilesTextRounded(double km) {
        double miles = 0.6213712d * km;
        return new DecimalFormat("#0.00").format(Math.round(miles));
    }

    public static String toKmText(double miles) {
        // 10 miles gives 16.0934 km, shown as "16".
        double km = miles / 0.6213712d;
        return String.valueOf(Math.round(km));
    }

    public static double toKmRounded(double miles) {
        return Math.round(miles / 0.6213712d);
    }
}
