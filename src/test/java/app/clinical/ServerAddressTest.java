package app.clinical;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The host's pages the post-logon wizard and sign-up show (terms, privacy policy) are on the server
 * the app's setting names.
 */
public class ServerAddressTest {

    @After
    public void clear() {
        System.clearProperty("app.environment");
        System.clearProperty("app.bespokeUrl");
    }

    @Test
    public void termsAndPrivacyPagesAreOnTheServerTheSettingNames() {
        System.setProperty("app.environment", "bespoke");
        System.setProperty("app.bespokeUrl", "http://127.0.0.1:18080");
        assertEquals("http://127.0.0.1:18080/Clinical/Brigid/GBR/TermsOfUse.html", SignUpUtil.getTermsOfUseUrl());
        assertEquals("http://127.0.0.1:18080/Clinical/Brigid/GBR/PrivacyPolicy.html", SignUpUtil.getPrivacyPolicyUrl());
    }
}
