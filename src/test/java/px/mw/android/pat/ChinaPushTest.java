package px.mw.android.pat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.android.agoo.VendorChannels;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubserver.StubServer;

/**
 * China push: the app starts in the China environment (chnlive), whose start sets up Umeng
 * push and reaches the login screen; after a logon the next page's start registers the five vendor
 * channels. The China server is an address that cannot be had here, so the logon goes to the
 * stand-in through the environment setting (bespoke, as AppSession points it) and the app is back
 * in the China environment when the next page starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.sqlcipher", "stubserver"}, shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class ChinaPushTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppSession.startServer();
        // Before the app is created: its start (PxApplication.onCreate) runs in the China environment.
        System.setProperty("app.environment", "chnlive");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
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
