/*
 * Supplies translation text from bundled raw resources. The constructor keeps only the supported
 * languages whose normalized translation file name matches a raw resource. getName then copies
 * each kept language's file into the file store and returns the store directory path with a
 * trailing slash. The other overrides gate the feature: it is enabled in coder mode or in the
 * "chndev" environment, localization is on only in coder mode, and it is never available or
 * connected.
 */
package px.mw.android.util;

import java.io.File;
import java.io.InputStream;

import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.FileStore2;
import app.clinical.FileUtils;
import app.clinical.KeyValueItem;
import app.clinical.Localization;
import app.clinical.Dialogs;
import app.clinical.PlatformHelper;
import app.clinical.SmartList;
import app.clinical.TranslationTable;

public final class TranslationLanguageSource extends PlatformHelper {

    private SmartList<String> supportedLanguages = null;

    public TranslationLanguageSource() {
        // The resource lookups run once here, and every later getName call reuses the filtered
        // list.
        supportedLanguages = loadSupportedLanguages();
    }

    /**
     * @return - supported languages, restricted to only those we can actually find translation files for.
     */
    private SmartList<String> loadSupportedLanguages() {
        SmartList<String> result = new SmartList<>();

        SmartList<KeyValueItem<String, String>> languages = Localization.getSupportedLanguages();
        for (int i = 0; i < languages.size(); i++) {
            KeyValueItem<String, String> item = languages.get(i);
            String language = item.getKey();
            String translationFile = TranslationTable.textTranslateKey(language);
            // For example, "en-GB" becomes "engb", matching raw resource naming, which allows no
            // hyphens or capitals.
            String translationFileKey = normalizeLanguageCode(translationFile);
            int translationFileResourceId = AppContextHelper.getRawResourceId(translationFileKey);
            // -1 is the not-found result, so languages without a bundled file are left out of the
            // list.
            if (translationFileResourceId != -1) {
                result.add(language);
                AppLogger.logInfo("Supported language: " + language);
            }
        }
        return result;
    }

    private String normalizeLanguageCode(String textTranslateKey) {
        // remove the '-' as it is not used in resource filenames; set to lower case.
        return textTranslateKey.replace("-", "").toLowerCase();
    }

    private void writeTranslationFile(String language) {
        String filename = TranslationTable.textTranslateKey(language);
        File file = FileStore2.getInstance().copyFile(new File(filename));
        String fileKey = normalizeLanguageCode(filename);
        int resourceId = AppContextHelper.getRawResourceId(fileKey);
        // With no resource, the stored file is deleted and recreated empty, so an older copy is
        // not read in its place.
        if (resourceId == -1) {
            AppLogger.logInfo("Failed to find texttranslate file for language: " + language + ". Going to use English instead.");
            FileUtils.tryDelete(file);
            FileUtils.ensureFileExists(file);
        } else {
            InputStream in = AppContextHelper.openRawResource(resourceId);
            // Overwrites the stored file with the bundled resource contents.
            FileUtils.copyToFile(in, file);
        }
    }

    @Override
    public boolean isEnabled() {
        if (AppState.isCoderMode()) {
            return true;
        }

        return AppState.getEnvironmentName().equals("chndev");
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isLocalizationEnabled() {
        return AppState.isCoderMode();
    }

    @Override
    public SmartList<Class> getClasses() {
        SmartList<Class> result = new SmartList<>();
        result.add(Dialogs.class);
        return result;
    }

    @Override
    public String getName() {
        // Rewrites every supported language's file on each call, so getName does file work and is
        // not a cheap getter.
        for (int i = 0; i < supportedLanguages.size(); i++) {
            String languageCode = supportedLanguages.get(i);
            writeTranslationFile(languageCode);
        }
        return FileStore2.getInstance().getStorageDirectory().getPath() + "/";
    }

    @Override
    public SmartList<String> getErrors() {
        // Extends the superclass list with this package prefix.
        SmartList<String> result = super.getErrors();
        result.add("px.mw.android");
        return result;
    }
}
