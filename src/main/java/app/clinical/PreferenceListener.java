/*
 * Selectable whose selection state is the flag fixed at construction; a selection callback only
 * logs the tag and whether it ran on the UI thread.
 */
package app.clinical;

class PreferenceListener implements Selectable {
    private String tag = null;
    private boolean enabled = false;

    public PreferenceListener(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    @Override
    public void setOnSelect(Preference2 preference) {
        Logger.logAll(tag, " - Got preference updated. Current thread is UI thread? ", ThreadUtils.isUiThread());
    }

    @Override
    public boolean isSelected() {
        return enabled;
    }
}
