/*
 * Minimal tracker contract: a numeric type and logging an event by name.
 */
package core;

/**
 * The surface every tracker offers to the app.
 */
public abstract class TrackerBase
{
    public abstract int getType();

    public abstract void logEvent(String event);
}
