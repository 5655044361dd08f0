/*
 * Static helpers that parse a phone number for one of the two countries in COUNTRY_CODES and
 * produce display or E.164 strings. countryIndex selects the row, 0 for SG or 1 for MY. That row
 * supplies both the parsing region and the dialling prefix. formatForDisplay chains
 * normalizeNumber and prependCountryCode, while toE164 expects an already normalised number.
 */
package com.zalratra.android.utility;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Helper class to normalize and format phone numbers
 */
public class PhoneFormatter
{
    public static final String[][] COUNTRY_CODES = {
            {"SG", "65"},
            {"MY", "60"}
    };

    public static String normalizeNumber(String phoneNumber, int countryIndex)
    {
        // don't attempt to normalize if phoneNumber starts with '#' or '*'
        if (phoneNumber.startsWith("#") || phoneNumber.startsWith("*"))
            return phoneNumber;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String normalizedNumber = null;

        try
        {
            // Parses with the row's region code and formats the result back in the layout the user
            // typed, so spaces or dashes may remain.
            normalizedNumber = phoneUtil.formatInOriginalFormat(phoneUtil.parse(phoneNumber, COUNTRY_CODES[countryIndex][0]), COUNTRY_CODES[countryIndex][0]);
        } catch (NumberParseException e)
        {
            // Ignore
        }

        // Stays null when NumberParseException is thrown, so callers must handle a null result.
        return normalizedNumber;
    }

    public static String formatForDisplay(String phoneNumber, int countryIndex)
    {
        try
        {
            // Depends on both country codes being two digits. Example with index 0: 9123 4567
            // becomes 659123 4567, then (659123 4567, then (65) 9123 4567. Any exception, such as
            // an index outside COUNTRY_CODES, returns null.
            String formattedNumber = prependCountryCode(normalizeNumber(phoneNumber, countryIndex), countryIndex);
            formattedNumber = formattedNumber.replace("-", " ");
            StringBuilder stringBuilder = new StringBuilder(formattedNumber);
            stringBuilder.insert(0, "(");
            stringBuilder.insert(3, ") ");

            return stringBuilder.toString();
        } catch (Exception e)
        {
            return null;
        }


    }

    /**
     * Example with index 1: 012-345 6789 becomes 12-345 6789 and then 6012-345 6789. Index 0 keeps
     * a leading 0.
     */
    public static String prependCountryCode(String normalizedNumber, int countryIndex)
    {
        // strip leading 0 from Malaysian numbers
        if (countryIndex == 1 && normalizedNumber.startsWith("0"))
            normalizedNumber = normalizedNumber.substring(1);

        return COUNTRY_CODES[countryIndex][1] + normalizedNumber;
    }

    public static String toE164(String normalizedNumber, int countryIndex)
    {
        return "+" + prependCountryCode(normalizedNumber, countryIndex);
    }
}
