/*
 * Returns the current local time as 17 zero-padded digits, year through milliseconds; a new
 * formatter per call avoids sharing SimpleDateFormat across threads.
 */
package tech.welridex.tuner.tuner.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static String currentTimestamp() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return simpleDateFormat.format(date);
    }
}
