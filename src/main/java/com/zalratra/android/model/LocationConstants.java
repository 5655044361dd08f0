/*
 * Holds two reassignable static coordinates and a final array of six plan code strings whose
 * elements can still be changed.
 */
package com.zalratra.android.model;

public class LocationConstants {
    
    public static double latitude = 1.2749149799346924;
    public static double longitude = 103.84354400634766;

    public static final String[] planCodes = new String[] {
            "AE",
            "SP_N",
            "SP",
            "MAT",
            "SP_C",
            "SP_A"
    };

}
