// Stand-in for the ad event server: logs each report and keeps it in reports.
package app.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventReporter {
    /** "type:adId" of each report, oldest first. */
    public static final List<String> reports = new ArrayList<>();

    public static void report(String type, String adId) {
        reports.add(type + ":" + adId);
        Log.i("EventReporter", "report " + type + " " + adId);
    }
}
