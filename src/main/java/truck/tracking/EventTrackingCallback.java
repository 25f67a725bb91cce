/*
 * Wraps a caller's ResponseCallback for one tracked event. On success or failure it logs the
 * outcome with the event name and empties the manager's debounce time map. It then forwards the
 * result to the wrapped callback, if one was given.
 */
package truck.tracking;

import callback.ResponseCallback;

public final class EventTrackingCallback implements ResponseCallback 
{
    public final TruckManager tracker;
    public final String event;
    public final ResponseCallback callback;

    public EventTrackingCallback(TruckManager tracker, String event, ResponseCallback callback) 
    {
        this.tracker = tracker;
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void onSuccess() 
    {
        TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "\"" + event + "\" event tracking success");

        // Clearing the whole map lets any event, not just this one, be sent again right away.
        tracker.lastEventTimes.clear();

        if (callback != null) 
        {
            callback.onSuccess();
        }
    }

    @Override
    public void onFailure(int statusCode, String errorMessage) 
    {
        TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "\"" + event + "\" event tracking failed ++ errorCode" + statusCode + "++errorMessage" + errorMessage);

        tracker.lastEventTimes.clear();

        if (callback != null) 
        {
            callback.onFailure(statusCode, errorMessage);
        }
    }
}
