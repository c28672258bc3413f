/*
 * Two parallel arrays paired by index, so countryNames[i] uses dialCodes[i]; for example, index 0
 * gives Argentina with 54.
 */
package com.galvora.tech.getlanadating.location;

/**
 * Countries for the phone number screen and their dialling codes, in the same order. The codes
 * carry no leading "+"; MainPhonee adds it.
 */
public class CountryCodes {

    public static final String[] countryNames = {
            "Argentina", "Bolivia", "Brasil", "Chile", "Colombia", "Costa Rica", "Cuba",
            "Ecuador", "El Salvador", "España", "Estados Unidos", "Guatemala", "Honduras",
            "México", "Nicaragua", "Panamá", "Paraguay", "Perú", "Puerto Rico",
            "República Dominicana", "Uruguay", "Venezuela"
    };

    /**
     * Codes can repeat ("1" for Estados Unidos, Puerto Rico and República Dominicana), so a code
     * alone does not identify a country; any entry added or removed must change both arrays at the
     * same index.
     */
    public static final String[] dialCodes = {
            "54", "591", "55", "56", "57", "506", "53",
            "593", "503", "34", "1", "502", "504",
            "52", "505", "507", "595", "51", "1",
            "1", "598", "58"
    };
}
