package listener;

/**
 * A share target was picked, by its label.
 */
public interface ShareListener {
    void onShareSelected(String target);
}
