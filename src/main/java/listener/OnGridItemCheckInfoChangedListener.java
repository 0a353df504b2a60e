package listener;

/**
 * What a media grid in edit mode reports to its page: how many items are checked, and whether all
 * of them are.
 */
public interface OnGridItemCheckInfoChangedListener {
    void onSelectedCountChanged(int selectedCount);

    void onSelectAllStateChanged(boolean isAllSelected);
}
