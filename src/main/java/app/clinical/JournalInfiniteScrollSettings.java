/*
 * Navigation entry with id 52 and code 2 that never appears in menus. It is the default whenever
 * the client's batch-size property is above 0, and it serves all built groups as a single page
 * under an empty key.
 */
package app.clinical;

import java.util.LinkedHashMap;

public class JournalInfiniteScrollSettings extends NavigationAction {
    @Override
    public boolean isShown() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return ClientProperties.getInt(FeatureFlag.AIRMID_BRIGID_JOURNAL_INFINITE_SCROLL_BATCH_SIZE) > 0;
    }

    @Override
    public LinkedHashMap<String, SmartList<EventGroup>> getPages() {
        return CollectionUtils.singletonLinkedMap("", buildPages(null));
    }

    @Override
    public String getName() {
        return NavigationUtils.getNavigationName(52);
    }

    @Override
    public short getCode() {
        return 2;
    }

    @Override
    public int getId() {
        return 52;
    }

    @Override
    protected boolean showsFitnessToggle() {
        return true;
    }
}
