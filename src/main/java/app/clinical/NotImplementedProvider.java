package app.clinical;

public final class NotImplementedProvider implements StatusQueries {

    @Override
    public boolean isAvailable() {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public boolean isEnabled() {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public String getLabel() {
        // The label is the same character named in the warning, so callers always receive a
        // non-empty string.
        Logger.logWarning("Not implemented, defaulting to \u00a3");
        return "\u00a3";
    }

    @Override
    public boolean isRequired() {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public boolean matchesCode(String code) {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public boolean isLocked() {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public boolean containsValue(String value) {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public boolean isReadOnly() {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public boolean isSelected() {
        Logger.logWarning("Not implemented");
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }
}
