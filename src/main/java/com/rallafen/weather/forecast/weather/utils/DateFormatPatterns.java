package com.rallafen.weather.forecast.weather.utils;

/**
 * Date patterns that the first-run screen matches against the system's date format; the first
 * pattern that formats today as the system does is kept, so day-first comes before month-first.
 */
public class DateFormatPatterns {
    public static final String[] PATTERNS = {
            "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd",
            "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd",
            "dd.MM.yyyy", "d/M/yyyy", "M/d/yyyy", "d.M.yyyy",
            "d MMM yyyy", "MMM d, yyyy", "dd MMM yyyy", "MMM dd, yyyy"
    };
}
