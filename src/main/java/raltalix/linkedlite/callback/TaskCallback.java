package raltalix.linkedlite.callback;

/**
 * Listener for a fetch: onStart runs before the request, onResult with its body or null.
 */
public interface TaskCallback {
    void onStart();

    void onResult(final String result);
}
