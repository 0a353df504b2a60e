package listener;

/**
 * The delete button of a delete dialog.
 */
public interface DeleteListener {
    void onDelete(String first, String second);
}
