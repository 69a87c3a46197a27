package raltalix.linkedlite.callback;

/**
 * Outcome listener for a task; onComplete passes no result value.
 */
public interface TaskCallback {
    void onComplete();

    void onError(final String message);
}
