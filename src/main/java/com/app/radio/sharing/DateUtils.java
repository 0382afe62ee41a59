package com.app.radio.sharing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for file names.
 */
public class DateUtils {

    /**
     * Current time as a file-name-safe string, e.g. 20240305_143012123.
     */
    public static String currentDateString() {
        // Locale.US keeps the digits ASCII whatever the device locale; milliseconds keep two names
        // made in the same second apart.
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }
}
