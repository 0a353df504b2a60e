package callback;

/**
 * Told whether a file copy succeeded.
 */
public interface CopyCallback {
    void onResult(boolean success);
}
