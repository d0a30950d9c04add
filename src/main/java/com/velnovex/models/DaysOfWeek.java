/*
 * Weekday bit flags with display names, used to build and test a repeat mask.
 */
package com.velnovex.models;

/**
 * The days an alarm repeats on, Sunday first, one bit each; a repeat mask is an OR of the values.
 */
public enum DaysOfWeek {
    DaysOfWeek_Sunday(1, "Sunday"),
    DaysOfWeek_Monday(1 << 1, "Monday"),
    DaysOfWeek_Tuesday(1 << 2, "Tuesday"),
    DaysOfWeek_Wednesday(1 << 3, "Wednesday"),
    DaysOfWeek_Thursday(1 << 4, "Thursday"),
    DaysOfWeek_Friday(1 << 5, "Friday"),
    DaysOfWeek_Saturday(1 << 6, "Saturday");

    private final int value;
    /**
     * getName gives the plain day, such as "Sunday", while Enum.name() gives "DaysOfWeek_Sunday".
     */
    private final String name;

    DaysOfWeek(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean hasComponent(int daysOfWeek, DaysOfWeek day) {
        // Example: mask 65 (Sunday 1 | Saturday 64) includes Saturday but not Monday.
        return (daysOfWeek & day.getValue()) == day.getValue();
    }
}
