/*
 * Verification page that supplies no email and no mobile number (both null) and does nothing on
 * save, leaving all other behaviour to PxSPatLoginVerificationBase.
 */
package px.mw.android.pat.screen.login;

public final class PxSPatLoginEmailVerification extends PxSPatLoginVerificationBase {

    @Override
    public String getEmail() {
        return null;
     }

    @Override
    public String getMobile() {
        return null;
    }

    @Override
    public void save() {

    }
}
