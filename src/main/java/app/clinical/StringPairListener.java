package app.clinical;

/**
 * Callback receiving a pair of strings.
 */
public interface StringPairListener {
    /**
     * @param id First string.
     * @param selectedId Second string.
     */
    void onValues(String id, String selectedId);

}
