package listener;

/**
 * A media grid asks its page to leave edit mode, once its items have been deleted or reloaded.
 */
public interface OnRefreshViewListener {
    void exitEditMode();
}
