/*
 * Writes to the Android log when logging is enabled and the level is at or above minLevel, mapping
 * each LogLevel to the matching Log call.
 */
package truck.tracking;

import android.util.Log;

import core.LogLevel;

public abstract class TruckLogger
{
    public static LogLevel minLevel = LogLevel.INFO;
    public static boolean enabled = true;

    public static void log(LogLevel level, String tag, String message)
    {
        if (!enabled)
            return;

        // The comparison uses enum declaration order, so the order of the LogLevel constants
        // decides which levels pass.
        if (level.ordinal() < minLevel.ordinal())
            return;

        if (tag.isEmpty())
            tag = "TruckLogger";

        switch (level)
        {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            case VERBOSE:
                Log.v(tag, message);
                break;
            default:
                break;
        }
    }
}
