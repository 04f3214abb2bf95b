/*
 * Decides leap years by the Gregorian rule and gives the number of days in a month, using a table
 * for every month but February.
 */
package com.mellatec.common.lib.utils;

public class CalendarUtils {
    /**
     * The 29 for February is never read, because month 2 takes the leap-year branch.
     */
    private final static int[] MONTH_DAY_ARRAY = new int[] {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public static boolean isLeapYear(int year) {
        // A century year is a leap year only if it divides by 400, so 1900 gives false and 2000
        // true; other years need only divide by 4.
        if ((year % 100) == 0) {
            if ((year % 400) == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((year % 4) == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static int getDaysOfMonth(int year, int month) {
        if (year <= 0 || month < 1 || month > 12) {
            throw new IllegalArgumentException("year must > 0 and 1 <= month <= 12 ");
        }
        if (month == 2) {
            if (isLeapYear(year)) {
                return 29;
            } else {
                return 28;
            }
        } else {
            return MONTH_DAY_ARRAY[month - 1];
        }
    }
}
