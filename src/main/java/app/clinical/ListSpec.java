package app.clinical;

import java.util.List;

/**
 * A collection of properties to describe a list of data.
 */
public final class ListSpec {
    private boolean enabled = false;

    private AgeCriteria source;
    private List items;
    private UniqueEntity primary;
    private UniqueEntity secondary;

    public ListSpec(AgeCriteria source, boolean enabled) {
        // A spec built from a source has no item list: 'items' is null.
        this(source, null, enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Creates spec based on a list of items.
     */
    public ListSpec(final AgeCriteria source, final List items, final boolean enabled) {
        this.source = source;
        this.items = items;
        this.enabled = enabled;
    }

    /**
     * Creates spec based on a primary entity.
     */
    public ListSpec(UniqueEntity primary, ResultContext context, boolean enabled) {
        // Only primary and enabled are set, while source, items and secondary stay null.
        this.primary = primary;
        this.enabled = enabled;
    }

    public ListSpec(UniqueEntity secondary, boolean enabled) {
        // Only secondary and enabled are set.
        this.secondary = secondary;
        this.enabled = enabled;
    }
}
