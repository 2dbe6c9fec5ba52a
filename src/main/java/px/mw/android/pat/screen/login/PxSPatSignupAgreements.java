/*
 * One sign-up page holding two agreements: the BIB consent, and the EULA with privacy policy. Each
 * agreement has a button that opens its document in a web view and a checkbox. A document counts
 * as seen only when the web view returns RESULT_FIRST_USER + 1. validate binds each seen flag and
 * checkbox value to its view component and lets SignupManager decide whether each agreement is
 * valid. The page passes only if both are. The seen flags are saved across recreation through e
 * and restoreState, while the checkbox values are not saved there.
 */
package px.mw.android.pat.screen.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatWebViewActivity;
import px.mw.android.screen.PxEntryFragment;

import tpp.ActionListener;
import tpp.DataBinding;
import tpp.DataComponent;
import tpp.DataSource;
import tpp.Log;
import tpp.SignupManager;

public class PxSPatSignupAgreements extends PxEntryFragment implements ActionListener, DataSource {
    /**
     * Set only in onActivityResult, when the matching web view returns RESULT_FIRST_USER + 1.
     */
    private boolean hasSeenBibAgreement = false;
    private boolean hasSeenEula = false;

    /**
     * Agreement checkbox values, read and written through the public getters and setters.
     */
    private boolean bibConsent = false;
    private boolean eulaAndPrivacyPolicyAgreed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The seen flags are restored before the base class builds the view, so they are already
        // set when it is created.
        this.restoreState(savedInstanceState);
        View result = super.onCreateView(inflater, container, savedInstanceState);
        return result;
    }

    /**
     * Writes only the two seen flags, under the keys restoreState reads back.
     */
    @Override
    public void e(Bundle outState) {
        super.e(outState);
        outState.putBoolean("px.mw.android.PxSPatSignupAgreements.HasSeenBib", hasSeenBibAgreement);
        outState.putBoolean("px.mw.android.PxSPatSignupAgreements.HasSeenEula", hasSeenEula);
    }

    private void restoreState(Bundle savedInstanceState) {
        // On first creation there is no saved state, so both flags keep their default of false.
        if (savedInstanceState == null) {
            return;
        }

        this.hasSeenBibAgreement = savedInstanceState.getBoolean("px.mw.android.PxSPatSignupAgreements.HasSeenBib");
        this.hasSeenEula = savedInstanceState.getBoolean("px.mw.android.PxSPatSignupAgreements.HasSeenEula");
    }

    @Override
    public boolean validate() {
        // Both checks are computed before they are combined, so the EULA pair is bound and checked
        // even when the BIB check fails.
        boolean isBibConsentValid = isBibConsentChecked();
        boolean isEulaAndPrivacyPolicyValid = isEulaChecked();

        return isBibConsentValid && isEulaAndPrivacyPolicyValid;
    }

    private boolean isBibConsentChecked() {
        boolean isValid;
        // The seen flag is bound to the button component and the consent value to the checkbox
        // component; SignupManager.isBibConsentValid judges the pair.
        DataComponent bibConsentHasSeen = DataBinding.bind(Boolean.valueOf(hasSeenBibAgreement), (DataComponent)findView(R.id.pxspatsignupagreements_bibconsentbutton));
        DataComponent bibConsent = DataBinding.bind(this.bibConsent, (DataComponent)findView(R.id.pxspatsignupagreements_bibconsentcheckbox));
        isValid = SignupManager.isBibConsentValid(bibConsentHasSeen, bibConsent);
        return isValid;
    }

    private boolean isEulaChecked() {
        boolean isValid;
        // Same pattern as the BIB check, using the EULA button, the EULA checkbox and
        // SignupManager.isEulaConsentValid.
        DataComponent eulaAndPrivacyPolicyHasSeen= DataBinding.bind(hasSeenEula, (DataComponent) findView(R.id.pxspatsignupagreements_eulaandprivacypolicybutton));
        DataComponent eulaAndPrivacyPolicyAgreed= DataBinding.bind(this.eulaAndPrivacyPolicyAgreed, (DataComponent) findView(R.id.pxspatsignupagreements_eulaandprivacypolicycheckbox));
        isValid = SignupManager.isEulaConsentValid(eulaAndPrivacyPolicyHasSeen, eulaAndPrivacyPolicyAgreed);
        return isValid;
    }

    @Override
    public int getTitleId() {
        return R.string.pxspatsignupagreements_title;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatsignupagreements;
    }

    @Override
    public void actionPerformed(String actionCommand) {

        // Buttons are matched by label through a; request code 0 is the BIB consent and 1 the
        // EULA, and onActivityResult relies on the same codes.
        if (actionCommand.equals(this.a(R.string.pxspatsignupagreements_consentbutton_text))) {
            openAgreementWebView(0, SignupManager.getBibConsentUrl());
        } else if (actionCommand.equals(this.a(R.string.pxspatsignupagreements_eulaandprivacypolicybutton_text))) {
            openAgreementWebView(1, SignupManager.getEulaUrl());
        } else {
            Log.warn("Unexpected action command " + actionCommand);
        }
    }

    private void openAgreementWebView(int requestCode, String url) {
        Intent i = new Intent(this.getActivity(), PxSPatWebViewActivity.class);
        i.putExtra("url", url);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(i, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            //Bib Consent View:
            if (resultCode == Activity.RESULT_FIRST_USER + 1) {
                this.setHasSeenBibAgreement(true);
            }
        } else if (requestCode == 1) {
            //EULA and Privacy Policy View:
            if (resultCode == Activity.RESULT_FIRST_USER + 1) {
                this.setHasSeenEula(true);
            }
        } else {
            // Unknown request codes are logged and change nothing.
            Log.warn("Unexpected request code " + requestCode);
        }
    }

    public boolean getBibConsent() {
        return bibConsent;
    }

    public void setBibConsent(boolean bibConsent) {
        this.bibConsent = bibConsent;
    }

    public boolean getEulaAndPrivacyPolicyAgreed() {
        return eulaAndPrivacyPolicyAgreed;
    }

    public void setEulaAndPrivacyPolicyAgreed(boolean eulaAndPrivacyPolicyAgreed) {
        this.eulaAndPrivacyPolicyAgreed = eulaAndPrivacyPolicyAgreed;
    }

    public boolean getHasSeenBibAgreement() {
        return hasSeenBibAgreement;
    }

    public void setHasSeenBibAgreement(boolean hasSeenBibAgreement) {
        this.hasSeenBibAgreement = hasSeenBibAgreement;
    }

    public boolean getHasSeenEula() {
        return hasSeenEula;
    }

    public void setHasSeenEula(boolean hasSeenEula) {
        this.hasSeenEula = hasSeenEula;
    }
}
