/*
 * Shifts a Date by whole minutes.
 */
package com.misario.ca.utils;

import java.util.Date;

/**
 * Date arithmetic helpers.
 */
public class TimeUtils {

    public static Date AddMinutesToDate(Date date, int minutes) {
        // The 60L makes the product long, so large minute counts do not overflow int.
        return new Date(date.getTime() + minutes * 60L * 1000L);
    }
}
