package app.clinical;

/**
 * A KeyExtractor under the name most callers give it: maps an item of type V to its key K. It
 * can be passed wherever a KeyExtractor is taken (filterEquals, transform, fromMapped...).
 *
 * @param <K> the key type
 * @param <V> the item type
 */
public abstract class Mapper<K, V> extends KeyExtractor<K, V> {
}
