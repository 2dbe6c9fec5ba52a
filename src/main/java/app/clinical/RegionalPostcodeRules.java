/*
 * Answers each status query from the current AppState environment, so results follow the
 * deployment region and no state is stored. containsValue is the one real check: it normalises the
 * input and tests it against a region-specific pattern, returning false for regions that have
 * none. Environments are tested in a fixed order and the first one that matches decides the
 * result, and getLabel falls back to the same value as the UK case.
 */
package app.clinical;

/**
 * Region specific settings and postcode validation
 */
public final class RegionalPostcodeRules implements StatusQueries
{

    @Override
    public boolean isAvailable() {
        return AppState.isCmrEnvironment();
    }

    @Override
    public boolean isEnabled() {
        return AppState.isMalaysiaEnvironment();
    }

    @Override
    public String getLabel() {
        if (AppState.isUkEnvironment())
        {
            return "£";
        }
        else if (AppState.isChinaEnvironment())
        {
            return "￥";
        }
        else if (AppState.isQatarEnvironment())
        {
            return "Qr";
        }
        else if (AppState.isSaudiEnvironment())
        {
            return "SR";
        }
        else
        {
            return "£";
        }
    }

    @Override
    public boolean isRequired() {
        return AppState.isQatarEnvironment();
    }

    @Override
    public boolean isLocked() {
        return AppState.isChinaEnvironment();
    }

    @Override
    public boolean isVisible() {
        return AppState.isSaudiEnvironment();
    }

    @Override
    public boolean isDeleted() {
        return AppState.isGlobalEnvironment();
    }

    @Override
    public boolean containsValue(String value_) {
        // Whitespace is stripped and the value upper-cased first, so "sw1a 1aa" becomes "SW1A1AA",
        // which matches the seven-character letter-letter-digit-letter-digit-letter-letter
        // alternative.
        String value = StringUtils.stripWhitespace(value_).toUpperCase();
        if (AppState.isUkEnvironment())
        {
            // UK postcode formats
            final String AA9A99 = "^([A-Z][0-9][0-9][A-Z][A-Z]|[A-Z][0-9][0-9][0-9][A-Z][A-Z]|[A-Z][A-Z][0-9][0-9][A-Z][A-Z]|[A-Z][A-Z][0-9][0-9][0-9][A-Z][A-Z]|[A-Z][0-9][A-Z][0-9][A-Z][A-Z]|[A-Z][A-Z][0-9][A-Z][0-9][A-Z][A-Z])$";
            
            return value.matches(AA9A99);
        }
        else if (AppState.isSaudiEnvironment())
        {
            // Only the first five characters must be digits and anything may follow, so
            // "12345-6789" matches.
            return value.matches("^[0-9][0-9][0-9][0-9][0-9].*");
        }
        else if (AppState.isChinaEnvironment()) {
            return false;
        }
        else if (AppState.isMalaysiaEnvironment()) {
            return false;
        }
        else if (AppState.isGlobalEnvironment()) {
            return false;
        }
        else if (AppState.isQatarEnvironment()) {
            return false;
        }
        else if (AppState.isInternationalEnvironment()) {
            return false;
        } else if (AppState.isCmrEnvironment()) {
            return false;
        }

        // Reached only when none of the known environment checks returns true.
        Logger.logWarning("Missing postcode validator regexp for environment " + AppState.getEnvironmentName());
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return AppState.isUkEnvironment();
    }

    @Override
    public boolean isSelected() {
        return AppState.isGlobalEnvironment();
    }

    @Override
    public boolean matchesCode(String value) {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
