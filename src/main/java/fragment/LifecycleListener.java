package fragment;

/**
 * Receives the lifecycle callbacks forwarded by {@link LifecycleFragment}.
 */
public interface LifecycleListener {

    /**
     * Called when the host fragment starts.
     */
    void onStart();

    /**
     * Called when the host fragment stops.
     */
    void onStop();

    /**
     * Called when the host fragment is destroyed.
     */
    void onDestroy();

    /**
     * Called when the host fragment is paused.
     */
    public void onPause();
}
