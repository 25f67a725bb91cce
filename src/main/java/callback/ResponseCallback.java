/*
 * Callback pair for one request's outcome; RequestSender calls exactly one of them, always on the
 * main thread.
 */
package callback;

/**
 * Hears the outcome of one request sent to the tracking server.
 */
public interface ResponseCallback
{
    void onSuccess();

    void onFailure(int statusCode, String errorMessage);
}
