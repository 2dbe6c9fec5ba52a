package app.clinical;

/**
 * Listener that receives a SelectionList.
 */
public interface RowClickListener {
    /**
     * Called with a selection list.
     * @param selections the selection list
     */
    void onResult(SelectionList selections);
}
