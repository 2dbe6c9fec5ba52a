package app.clinical;

/**
 * Shows a list for the user to pick one entry from, through the platform controller.
 */
public final class List2 {

    private static final List2 instance = new List2();

    private List2() {
    }

    public static List2 getInstance() {
        return instance;
    }

    /** Each option pairs the value handed to onPicked with the label shown. */
    public <E> void show(String title, SmartList<KeyValueItem<E, String>> options, Consumer<E> onPicked) {
        AppFacade.getController().pickFromList(title, options, onPicked);
    }
}
