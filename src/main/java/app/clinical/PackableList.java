package app.clinical;

import java.util.Collection;

/**
 * A SmartList that replies and the record hand around as one unit (patients of a search,
 * attachments of a download, the pricing schemes of an account).
 */
public class PackableList<E> extends SmartList<E> {

    public PackableList() {
        super();
    }

    public PackableList(int capacity) {
        super(capacity);
    }

    public static <E> PackableList<E> singleton(E value) {
        PackableList<E> list = new PackableList<E>(1);
        list.add(value);
        return list;
    }

    public static boolean isNullOrEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }
}
