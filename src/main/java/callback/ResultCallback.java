package callback;

/**
 * The answer of a popup that asks one thing: the chosen value, or null when there is none.
 */
public interface ResultCallback {
    void onResult(Object result);
}
