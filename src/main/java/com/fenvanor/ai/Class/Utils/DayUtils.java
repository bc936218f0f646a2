package com.fenvanor.ai.Class.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DayUtils {

    public static int dayStringToInt(String day) {
        switch (day.toLowerCase()) {
            case "mon": return 1;
            case "tue": return 2;
            case "wed": return 3;
            case "thu": return 4;
            case "fri": return 5;
            case "sat": return 6;
            case "sun": return 7;
            default: return -1;
        }
    }

    public static boolean isDaySelected(String daysString, String currentDay) {
        if (daysString.equalsIgnoreCase("All days")) return true;

        // Trim the input string for consistency
        daysString = daysString.trim();

        // Check for a range with a hyphen
        if (daysString.contains("-")) {
            String[] days = daysString.split("-");
            if (days.length == 2) {
                String startDay = days[0].trim();
                String endDay = days[1].trim();

                // Convert the day names to integers
                int startInt = dayStringToInt(startDay);
                int endInt = dayStringToInt(endDay);
                int currentDayInt = dayStringToInt(currentDay);

                if (startInt == -1 || endInt == -1 || currentDayInt == -1) {
                    return false;
                }

                // Handle range
                if (startInt <= endInt) {
                    return currentDayInt >= startInt && currentDayInt <= endInt;
                } else {
                    // Handle range from end to start (e.g., Sat to Mon)
                    return currentDayInt >= startInt || currentDayInt <= endInt;
                }
            }
        } else {
            // Handle comma-separated list (e.g., "Wed, Fri")
            String[] days = daysString.split(",");
            for (String day : days) {
                if (day.trim().equalsIgnoreCase(currentDay)) {
                    return true;
                }
            }
        }

        return false;
    }


    // Helper method to get the abbreviated current day
    public static String getCurrentDayAbbreviation() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.ENGLISH);
        return sdf.format(System.currentTimeMillis());
    }
}
