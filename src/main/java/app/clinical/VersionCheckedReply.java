/*
 * Handles the VersionChecked reply: readXml copies verification and display flags into the device
 * settings, saves any AppClientProperties attributes as client properties, and then sets the
 * static initialised flag. ensureInitialised sends a CheckVersionMessage while that flag is false
 * and reports its current value. appSettings and configuration are set only through their setters;
 * readXml leaves them alone.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class VersionCheckedReply implements ResponseHandler {

    /**
     * Static, so one completed reply marks initialisation for every caller; nothing shown resets
     * it.
     */
    private static boolean initialised = false;

    private XmlTag appSettings = null;
    private ClientConfiguration configuration = null;

    /**
     * Returns the flag as it stands right after the send. It becomes true only once some reply's
     * readXml finishes, so until then every call may return false and send another message.
     */
    public static boolean ensureInitialised() {
        if (initialised == false) {
            ApiClient.send(new CheckVersionMessage());
        }

        return initialised;
    }

    public static boolean isInitialised() {
        return initialised;
    }

    private void applyClientProperties(XmlTag reader) {
        // A reply without AppClientProperties leaves the saved properties untouched. Otherwise
        // every attribute name and value of that element is copied into a map and saved in one
        // call.
        XmlTag appClientProperties = reader.getSingleChildNamed("AppClientProperties");

        if (appClientProperties == null) {
            return;
        }

        HashMap attributes = appClientProperties.getAttributes();
        ArrayList<String> keys = new SmartList<>(attributes.keySet());
        MultiValueMap<String, String> properties = new MultiValueMap<>();

        for (int i = 0; (i < keys.size()); i++) {
            String key = keys.get(i);
            String value = (String)attributes.get(key);
            properties.put(key, value);
        }

        ClientProperties.saveProperties(properties);
    }

    public ClientConfiguration getConfiguration() {
        return configuration;
    }

    public XmlTag getAppSettings() {
        return appSettings;
    }

    public void setConfiguration(ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setAppSettings(XmlTag appSettings) {
        this.appSettings = appSettings;
    }

    @Override
    public void readXml(XmlTag reader) throws BookingException {
        // Missing verification attributes are stored as -1; missing boolean flags fall back to the
        // defaults given, false for the four label checks and true for the three Ios flags.
        int allowEmailVerification = reader.getIntOr("allowEmailVerification", -1);
        int allowSmsVerification = reader.getIntOr("allowSmsVerification", -1);

        AppState.getDeviceSettings().setAllowEmailVerification(allowEmailVerification);
        AppState.getDeviceSettings().setAllowSmsVerification(allowSmsVerification);

        boolean appIosLabelCheckForInfiniteLoops = reader.getBooleanOr("AppIosLabelCheckForInfiniteLoops", false);
        AppState.getDeviceSettings().setIgnoredFlagA(appIosLabelCheckForInfiniteLoops);

        boolean appIosLabelDisableCleverSizingIfInfiniteLoops = reader.getBooleanOr("AppIosLabelDisableCleverSizingIfInfiniteLoops", false);
        AppState.getDeviceSettings().setIgnoredFlagB(appIosLabelDisableCleverSizingIfInfiniteLoops);

        boolean appIosLabelDisableCleverSizingIfHidden = reader.getBooleanOr("AppIosLabelDisableCleverSizingIfHidden", false);
        AppState.getDeviceSettings().setIgnoredFlagC(appIosLabelDisableCleverSizingIfHidden);

        boolean appIosLabelDisableCleverSizingIfEmpty = reader.getBooleanOr("AppIosLabelDisableCleverSizingIfEmpty", false);
        AppState.getDeviceSettings().setIgnoredFlagD(appIosLabelDisableCleverSizingIfEmpty);

        boolean iosUsesMdcButtons = reader.getBooleanOr("IosUsesMdcButtons", true);
        AppState.getDeviceSettings().setIgnoredFlagE(iosUsesMdcButtons);

        boolean iosUsesBetterFontSizes = reader.getBooleanOr("IosUsesBetterFontSizes", true);
        AppState.getDeviceSettings().setIgnoredFlagF(iosUsesBetterFontSizes);

        boolean iosUsesUiControlEnabledMethod = reader.getBooleanOr("IosUsesUiControlEnabledMethod", true);
        AppState.getDeviceSettings().setIgnoredFlagG(iosUsesUiControlEnabledMethod);

        applyClientProperties(reader);

        // Set last, so if an earlier step throws, the flag stays false and ensureInitialised sends
        // again.
        initialised = true;
    }

    @Override
    public String getTagName() {
        return "VersionChecked";
    }

    @Override
    public boolean isValid(XmlTag reader) {
        return true;
    }

}
