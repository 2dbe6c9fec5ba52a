package app.clinical;

/**
 * BaseEntity with a unique id and a getLabel3 text.
 */
public interface KeyedEntity extends BaseEntity {
	String getUniqueId();

	String getLabel3();
}
