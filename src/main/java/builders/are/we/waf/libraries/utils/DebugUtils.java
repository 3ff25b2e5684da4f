/*
 * Measures elapsed time with the monotonic nanosecond clock for debug logging, and sums up device
 * memory from ActivityManager. The value from startTimer is meant to be passed back to
 * logDuration.
 */
package builders.are.we.waf.libraries.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Utility methods for various debug tasks.
 */
public class DebugUtils {
    public static long startTimer() {
        return System.nanoTime();
    }

    public static void logDuration(String tag, String description, long startTimeNanos) {
        long endTimeNanos = startTimer();
        long diffTimeNanos = (endTimeNanos - startTimeNanos);
        double nanosPerMilli = 1E6; // 1 milli is 10^6 nano
        // Example: a difference of 1,234,567 ns logs as "description [1.23ms]".
        Log.d(tag, String.format("%1$s [%2$.2fms]", description, diffTimeNanos / nanosPerMilli));
    }

    public static String getMemoryUsage(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);

            // 0x100000 is 1,048,576 bytes, so the figures are in mebibytes; used memory is total
            // minus available.
            double availableMB = memoryInfo.availMem / (double) 0x100000L;
            double totalMB = memoryInfo.totalMem / (double) 0x100000L;
            double usedMB = totalMB - availableMB;

            return String.format(Locale.getDefault(), "Mem: %1$.2fMB available, %2$.2fMB used, %3$.2fMB total", availableMB, usedMB, totalMB);
        }
        // Returned when the ActivityManager service is not available.
        return "";
    }
}
