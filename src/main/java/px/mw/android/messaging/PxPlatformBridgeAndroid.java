/*
 * Android implementation of the shared platform actions, each routed to the activity currently in
 * front. It opens maps, custom tabs, an in-app web view and the dialler, and hands PIN setup,
 * password confirmation, list picking, barcode scanning, document picking and an optional ID
 * scanner to their screens. deleteFile opens a map search and deleteEntry opens the dialler.
 */
package px.mw.android.messaging;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.ColorRes;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Constructor;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import android.screen.arch.BarcodeScanAction;
import android.screen.arch.DocumentPickerHandler;
import android.screen.arch.PxAbstractActivityCallback;
import android.screen.arch.PxAppSearchableActivity;
import px.mw.android.screen.login.PinSetupActivity;
import px.mw.android.screen.util.PxSWebViewActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AndroidFileHelper;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.PdfTextExtractor;

import app.clinical.AppState;
import app.clinical.AttachmentData;
import app.clinical.BarcodeFormat2;
import app.clinical.Consumer;
import app.clinical.CredentialStore;
import app.clinical.KeyValueItem;
import app.clinical.Logger;
import app.clinical.Dialogs;
import app.clinical.PasswordConfirmer;
import app.clinical.PersonNameInfo;
import app.clinical.PlatformActions;
import app.clinical.Point2;
import app.clinical.SecureTextBuffer;
import app.clinical.SelectedFile;
import app.clinical.SmartList;
import app.clinical.BinaryPayload;
import app.clinical.StringUtils;

public abstract class PxPlatformBridgeAndroid extends PlatformActions {

    /**
     * Builds an explicit intent for a phoneme search. Most likely, this intent
     * needs to be wrapped in a check - if (intent.resolveActivity(pm) != null)
     * { startActivity(intent); } to determine if the intent is valid.
     *
     * @param searchPhoneme search phoneme.
     * @return the intent launching Baidu map with the given search phoneme.
     */
    private static Intent buildMapSearchIntent(String searchPhoneme) {
        // Preferred by openMap. The search text is encoded into the query.
        Uri uri = Uri.parse("baidumap://map/place/search?query=" + Uri.encode(searchPhoneme));

        Logger.log(uri.toString());

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Builds a geo intent searching near the supplied coordinates. Most likely, this intent needs
     * to be wrapped in a check - if (intent.resolveActivity(pm) != null) {
     * startActivity(intent); } to determine if the intent is valid.
     *
     * @param coordinates latitude and longitude.
     * @param searchPhoneme search phoneme.
     * @return the geo intent for the given coordinates and search phoneme.
     */
    private static Intent buildGeoIntent(Point2 coordinates, String searchPhoneme) {
        // X is placed first and Y second; for example Point2(1.5, 2.5) with text "clinic" gives
        // geo:1.5,2.5?q=clinic.
        String latLng = coordinates.getX() + "," + coordinates.getY();
        Uri uri = Uri.parse("geo:" + latLng + "?q=" + Uri.encode(searchPhoneme));

        Logger.log(uri.toString());

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Tries the map search intent first, then the geo intent, and shows a maps-not-installed
     * message when no installed app can take either.
     */
    public static void openMap(String searchPhoneme, Point2 userLatLng) {
        Activity ctx = PxApplication.getCurrentActivity();
        PackageManager pm = ctx.getPackageManager();
        Intent mapIntent = buildMapSearchIntent(searchPhoneme);
        Intent geoIntent = buildGeoIntent(userLatLng, searchPhoneme);

        if (mapIntent.resolveActivity(pm) != null) {
            ctx.startActivity(mapIntent);
        } else if (geoIntent.resolveActivity(pm) != null) {
            ctx.startActivity(geoIntent);
        } else {
            ViewUtils.showMessage(R.string.pxspatcliniclocatorfragment_mapsnotinstalled);
        }
    }

    public static void openCustomTab(String url, @ColorRes int toolBarColour) {
        final BaseActivity ctx = PxApplication.getCurrentActivity();
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // 0 is not a valid colour resource, so callers pass it to keep the default toolbar colour,
        // as launchAppOrFallback does.
        if (toolBarColour != 0) {
            builder.setToolbarColor(ContextCompat.getColor(ctx, toolBarColour));
        }

        builder.setShowTitle(true);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(ctx, Uri.parse(url));
    }

    public static void openInWebView(String url, Runnable success) {
        final BaseActivity ctx = PxApplication.getCurrentActivity();
        Intent i = new Intent(ctx, PxSWebViewActivity.class);
        i.putExtra("url", url);
        // The success runnable travels inside the intent under the key "runnable", next to the URL
        // under "url".
        AppContextHelper.putObjectInIntent("runnable", success, i);
        ctx.startActivityNewInstanceMaintainingBackStack(i);
    }

    /**
     * Starts PIN setup on the current activity with the supplied buffer as its callback.
     */
    @Override
    public void setListener(SecureTextBuffer callback) {
        BaseActivity baseActivity = PxApplication.getCurrentActivity();

        PinSetupActivity.startPinSetup(baseActivity, callback);
    }

    /**
     * Asks for password confirmation and reports the outcome: the setPassword callback gives true
     * and deleteKey gives false.
     */
    @Override
    public void probeConnectivity(final Consumer<Boolean> callback) {
        PasswordConfirmer.confirm("TAG_CONFIRM_PASSWORD", new CredentialStore() {
            @Override
            public void setPassword(String username, char[] pass) {
                callback.accept(true);
            }

            @Override
            public void deleteKey(String key) {
                callback.accept(false);
            }
        });
    }

    /**
     * Returns a new list holding a single PdfTextExtractor.
     */
    @Override
    public SmartList<BinaryPayload> getItems() {
        SmartList<BinaryPayload> items = new SmartList<BinaryPayload>();

        items.add(new PdfTextExtractor());

        return items;
    }

    /**
     * Relaunches the application, passing false to relaunchApp.
     */
    @Override
    public void resetState() {
        PxApplication.getInstance().relaunchApp(false);
    }

    /**
     * Wraps the name and bytes in an AttachmentData and passes it to AndroidFileHelper.getFileUri;
     * the returned value is not kept here.
     */
    @Override
    public void saveBytes(String fileName, byte[] data) {
        AttachmentData file = new AttachmentData();
        file.setData(data);
        file.setFileName(fileName);

        AndroidFileHelper.getFileUri(file);
    }

    /**
     * Runs a map search for the text at coordinates 0,0, so a geo fallback searches around that
     * point.
     */
    @Override
    public void deleteFile(String phoneme) {
        openMap(phoneme, new Point2(0.0, 0.0));
    }

    /**
     * ACTION_DIAL opens the dialler with the number filled in, without placing the call; with no
     * app to take it, a no-app-found message is shown.
     */
    @Override
    public void deleteEntry(String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));

        Activity currentActivity = PxApplication.getCurrentActivity();
        PackageManager packageManager = currentActivity.getPackageManager();

        if (callIntent.resolveActivity(packageManager) != null) {
            currentActivity.startActivity(callIntent);
        } else {
            Dialogs.showLegacyText(PlatformActions.noAppFoundMessage());
        }
    }

    /**
     * Resolves the route to a URL and always returns true. The system browser path uses a custom
     * tab with the default toolbar and never runs failureCallback; otherwise the web view gets
     * failureCallback as its success runnable.
     */
    @Override
    public boolean launchAppOrFallback(String remoteRouteName, Runnable failureCallback, boolean inSystemBrowser, boolean ciphersurgeFallback) {
        if (inSystemBrowser && failureCallback != null) {
            Logger.logWarning("We don't currently support running runnables when launching a URL in the system browser due to problems changing screens in the background on ios.");
        }

        String url = StringUtils.resolveUrl(remoteRouteName);

        if (inSystemBrowser) {
            openCustomTab(url, 0);
        } else {
            openInWebView(url, failureCallback);
        }

        return true;
    }

    @Override
    public <E> void pickFromList(String title, SmartList<KeyValueItem<E, String>> values, Consumer<E> callback) {
        // Defaults closeAfterSelection to false.
        pickFromListWithFlag(title, values, callback, false);
    }

    @Override
    public <E> void pickFromListWithFlag(String title, SmartList<KeyValueItem<E, String>> values, Consumer<E> callback, boolean closeAfterSelection) {
        PxAppSearchableActivity.launch(title, values, callback, closeAfterSelection);
    }

    /**
     * Starts a barcode scan for the given formats, with callback passed along.
     */
    @Override
    public void sendAll(BarcodeFormat2[] barcodesToFind, Consumer<String> callback) {
        BarcodeScanAction.start(callback, barcodesToFind);
    }

    @Override
    public void fetchResults(Consumer<PersonNameInfo> callback) {
        // The bespoke environment gets null at once, without any scanner.
        if (AppState.isEnvironment("bespoke")) {
            callback.accept(null);
            return;
        }

        try {
            // Loaded by name since the scanner module is optional
            Class<?> cls = Class.forName("px.mw.android.utils.PxActivityCallbackBlinkId");
            // The class must have a public constructor taking one Consumer; the callback is passed
            // to it and the instance is started on the current activity.
            Constructor<?> cons = cls.getConstructor(Consumer.class);
            PxAbstractActivityCallback activityCallback = (PxAbstractActivityCallback) cons.newInstance(callback);

            activityCallback.startOnCurrentActivity();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void showSelectionDialog(final Consumer<SmartList<SelectedFile>> callback, SelectedFile.SelectSource source, int selectRange, boolean preview) {
        DocumentPickerHandler.launch(callback, source, selectRange, preview);
    }

}
