package listener;

/**
 * The resolution row chosen in the live view's menu: 0 the highest, 1 the middle, 2 the lowest.
 */
public interface ResolutionListener {
    void onResolutionSelected(int index);
}
