package app.clinical;

/**
 * Listener that receives a SelectionList.
 */
public interface ResultListener2 {
    /**
     * Called with a selection list.
     * @param selections the selection list
     */
    void onResult(SelectionList selections);
}
