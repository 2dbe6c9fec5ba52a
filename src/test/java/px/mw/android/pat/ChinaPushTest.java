package px.mw.android.pat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.android.agoo.VendorChannels;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * China push: the app starts in the China environment (chnlive), whose start sets up Umeng
 * push and reaches the login screen; after a logon the next page's start registers the five vendor
 * channels. The China server is an address that cannot be had here, so the logon goes to the
 * stand-in through the environment setting (bespoke, as AppSession points it) and the app is back
 * in the China environment when the next page starts.
 */
@Config(instrumentedPackages = "stubserver")
public class ChinaPushTest extends AppSession.AppTest {

    @BeforeClass
    public static void inChina() {
        // Before the app is created: its start (PxApplication.onCreate) runs in the China environment.
        System.setProperty("app.environment", "chnlive");
    }

    @Test
    public void aLogonInChinaRegistersTheVendorChannels() throws Exception {
        Activity login = AppSession.startAtLogin();

        System.setProperty("app.environment", "bespoke");
        Intent next = AppSession.logIn(login, AppSession.USER, AppSession.PASSWORD);
        System.setProperty("app.environment", "chnlive");
        AppSession.start(next);

        assertEquals(Arrays.asList("xiaomi", "huawei", "mezu", "oppo", "vivo"), VendorChannels.getRegistered());
    }
}
