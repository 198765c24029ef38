/*
 * Contract that Rest drives, from enqueue and its main-thread handler. After cancel, none of the
 * callbacks handed to that handler runs. Rest never calls onRetry itself.
 */
package branovio.lib.oracle.interfaces;

/**
 * Callback of one api call, always run on the main thread: onBefore before the request is sent,
 * then exactly one of onResult, onError or onConnection. onRetry is what the error and connection
 * dialogs call.
 */
public interface ResultInterface {
    void onBefore();

    /**
     * Gets the response body of a successful request.
     */
    void onResult(String result);

    /**
     * Gets the server's message, or null when it sent none.
     */
    void onError(String error);

    /**
     * The server could not be reached.
     */
    void onConnection();

    void onRetry();
}
