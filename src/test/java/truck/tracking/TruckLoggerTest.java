/*
 * Checks TruckLogger's static switches. Each level logs at the matching Log priority, and an empty
 * tag falls back to "TruckLogger". Messages below minLevel, or sent while enabled is false, are
 * dropped. Because both fields are static, the test leaves them at true and INFO for later tests.
 */
package truck.tracking;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import core.LogLevel;

@RunWith(RobolectricTestRunner.class)
public class TruckLoggerTest
{
    @Test
    public void levelsThresholdSwitchAndDefaultTag()
    {
        TruckLogger.minLevel = LogLevel.VERBOSE;
        int[] priorities = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        for (LogLevel level : LogLevel.values())
        {
            TruckLogger.log(level, "", level.name());
            // Indexing by ordinal works because each round adds exactly one item under the default
            // tag, in enum order.
            ShadowLog.LogItem item = ShadowLog.getLogsForTag("TruckLogger").get(level.ordinal());
            assertEquals(priorities[level.ordinal()], item.type);
            assertEquals(level.name(), item.msg);
        }

        TruckLogger.minLevel = LogLevel.WARNING;
        TruckLogger.log(LogLevel.INFO, "t", "below threshold");
        TruckLogger.log(LogLevel.WARNING, "t", "kept");
        TruckLogger.enabled = false;
        TruckLogger.log(LogLevel.ERROR, "t", "switched off");
        TruckLogger.enabled = true;
        TruckLogger.minLevel = LogLevel.INFO;

        assertEquals(1, ShadowLog.getLogsForTag("t").size());
        assertEquals("kept", ShadowLog.getLogsForTag("t").get(0).msg);
    }
}
