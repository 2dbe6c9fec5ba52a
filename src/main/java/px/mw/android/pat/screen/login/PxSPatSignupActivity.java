/*
 * Walks a new user through four sign-up pages in a ViewPager and submits the sign-up. The pages
 * are demographics, account, agreements and confirmation. One SignupParams object is shared by all
 * pages and kept across recreation through BundleStore. Next validates and saves the current page
 * before moving on. The confirmation page opens only once verification has been sent; otherwise
 * the move happens when the SendEmailVerification result arrives. On the last page the same button
 * submits SignupManager.signUp on a background task. A success returns email, password and
 * fingerprint cipher to the caller, code 3 offers a suggested username, and other codes show an
 * error.
 */
package px.mw.android.pat.screen.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import javax.crypto.Cipher;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatBaseActivity;
import px.mw.android.screen.PxEntryFragment;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxFragmentPagerAdapter;
import px.mw.android.util.BundleStore;

import tpp.ActionListener;
import tpp.AttrReader;
import tpp.BackgroundTask;
import tpp.ConfirmationListener;
import tpp.DemographicsFragment;
import tpp.FeatureFlags;
import tpp.ItemList;
import tpp.Log;
import tpp.MessageUtil;
import tpp.ProgressTaskFragment;
import tpp.SignupAccountFragment;
import tpp.SignupConfirmFragment;
import tpp.SignupManager;
import tpp.SignupParams;
import tpp.SignupResult;

/**
 * Guides the user through the sign-up pages and submits the sign-up
 */
public final class PxSPatSignupActivity extends PxSPatBaseActivity implements ViewPager.OnPageChangeListener, ActionListener {
    /**
     * One key serves for both the intent extra read on first launch and the saved-state entry
     * written in onSaveInstanceState.
     */
    public static final String SIGNUP_PARAMS_KEY = PxSPatSignupActivity.class.getName() + "_signupParams";
    /**
     * Holds the data gathered across pages; it is submitted by submitSignup and read back for the
     * result intent on success.
     */
    private SignupParams signupParams = null;
    /**
     * Restored only from saved state, not from the intent, and returned to the caller in the
     * result intent after a successful sign-up.
     */
    private Cipher fingerprintCipher = null;

    @Override
    public void onCreateContent(Bundle state) {

        ItemList<Class> pages = new ItemList<Class>();
        // First creation reads the params from the launching intent; a recreation reads the copy
        // serialised in onSaveInstanceState.
        if (state == null) {
            this.signupParams = (SignupParams) BundleStore.deserialize(SIGNUP_PARAMS_KEY, this.getIntent());
        } else {
            this.signupParams = (SignupParams)BundleStore.deserialize(SIGNUP_PARAMS_KEY, state);
        }
        // With nothing supplied, sign-up starts from empty params.
        if (this.signupParams == null) {

            this.signupParams = new SignupParams();
        }

        this.fingerprintCipher = (Cipher) BundleStore.getObject("px.mw.android.PxSPatSignupActivity.FINGERPRINT", state);

        // Insertion order fixes the page indices 0 to 3, so the confirmation page is last and its
        // index triggers the sign-up button label.
        pages.add(DemographicsFragment.class);
        pages.add(SignupAccountFragment.class);
        pages.add(PxSPatSignupAgreements.class);
        pages.add(SignupConfirmFragment.class);

        PxFragmentPagerAdapter pageAdapter = new PxFragmentPagerAdapter(getSupportFragmentManager(), pages);

        ViewPager pager = (ViewPager) findView(R.id.pxspatsignupactivity_viewpager);
        pager.setAdapter(pageAdapter);
        // The pager starts on page 0, which has no previous page, so the previous button starts
        // disabled.
        setPreviousButtonEnabled(false);
        updateNextButtonText();
        pager.a(this);

        // Set on every creation, after restoring; when the extra is absent getStringExtra returns
        // null and null is stored.
        String parentUsername = getIntent().getStringExtra("px.mw.android.PxSPatFamilyFragment.intent_create_account_patient");
        signupParams.setParentUsername(parentUsername);

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatsignupactivity;
    }


    @Override
    protected boolean isLoginRequired() {
        return false;
    }
    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }
    private void submitSignup() {
        PxEntryFragment currentPage = getCurrentPage();
        // Submission runs from the current page, which must pass validation and save its data into
        // the params before the background task reads them.
        if (!currentPage.validate()) {
            return;
        }
        currentPage.save();

        ProgressTaskFragment taskFragment = new ProgressTaskFragment(getString(R.string.pxspatloginactivity_signing_up), new BackgroundTask() {
            @Override
            public Object doInBackground() {
                return SignupManager.signUp(signupParams);
            }
        });
        // This tag is matched in onTaskFinished.
        startTask(taskFragment, getFragmentManager(), "SignupTask");
    }

    @Override
    public boolean onTaskFinished(Object result, String tag) {
        if (tag.equals("SignupTask")) {

            // A null result ends the task quietly, with no message.
            if (result == null) {
                return true;
            } else {
                SignupResult signupResult = (SignupResult) result;
                int resultCode = signupResult.getResultCode();
                // Result code 3 offers the suggested username, -1 means success, and any other
                // code shows SignupManager's message for that code; for example, code 2 shows
                // getErrorMessage(2).
                if (resultCode == 3) {
                    offerUsernameSuggestion(signupResult);
                } else if (resultCode != -1) {
                    MessageUtil.showError(SignupManager.getErrorMessage(resultCode));
                } else {
                    // Success
                    String successMessage = SignupManager.getSuccessMessage(signupResult);
                    MessageUtil.showMessage(this.getString(R.string.pxspatsignupactivity_successfulsignup), successMessage,
                            "px.mw.core.message_util.generic_dialog", new Runnable() {
                        @Override
                        public void run() {

                            // Credentials are read when the success dialog's callback runs and are
                            // returned to the caller with result code RESULT_FIRST_USER + 1, which
                            // is 2.
                            String email = signupParams.getEmail();
                            String password = signupParams.getPassword();
                            Intent i = new Intent();
                            i.putExtra("Email", email);
                            i.putExtra("Password", password);

                            BundleStore.putObject("px.mw.android.PxSPatSignupActivity.FINGERPRINT", fingerprintCipher, i);

                            setResult(Activity.RESULT_FIRST_USER + 1, i);
                            // The account-created flag is set before finishing, so it is already
                            // recorded when the caller handles the result.
                            FeatureFlags.getInstance().setAccountCreated(true);
                            finish();
                        }

                    });
                }
            }
            return true;
        } else if(tag.equalsIgnoreCase("SendEmailVerification")) {
            // The verification result is always passed to the confirmation page, and the pager
            // moves there only when the result is true; the cast expects a Boolean.
            PxFragmentPagerAdapter pageAdapter = (PxFragmentPagerAdapter)((ViewPager)findView(R.id.pxspatsignupactivity_viewpager)).getAdapter();
            pageAdapter.getPage(SignupConfirmFragment.class).onVerificationResult(result);
            if ((Boolean) result) {
                goToPage(pageAdapter.getPageIndex(SignupConfirmFragment.class));
            }
        } else {
            return false;
        }
        return true;
    }

    private void offerUsernameSuggestion(final SignupResult signupResult) {
        final String suggestion = signupResult.getSuggestedUsername();
        // With no suggestion nothing is shown, and the failed sign-up has no message.
        if (suggestion != null) {
            MessageUtil.showConfirmation(new ConfirmationListener() {
                @Override
                public void onConfirm() {
                    // Accepting replaces the username and submits again through the same
                    // validate-and-save path.
                    signupParams.setUsername(suggestion);
                    submitSignup();
                }

                @Override
                public void onCancel() {
                    // Nothing more to do.
                }
            },
                    this.getString(R.string.pxspatsignupactivity_username_suggestion),
                    ItemList.of(suggestion));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialised into a string under SIGNUP_PARAMS_KEY; onCreateContent deserialises it on
        // recreation.
        String serializedParams = BundleStore.serialize(this.signupParams);
        outState.putString(SIGNUP_PARAMS_KEY, serializedParams);

        View nextButton = findView(R.id.pxspatsignupactivity_next);
        outState.putBoolean("px.mw.android.PxSPatSignupActivity.NEXT_BUTTON_ENABLED", nextButton.isEnabled());

        BundleStore.putObject("px.mw.android.PxSPatSignupActivity.FINGERPRINT", this.fingerprintCipher, outState);
    }

    @Override
    public void actionPerformed(String actionCommand) {
        // Commands are matched by button label; the next button's label changes to the sign-up
        // text on the last page, which is how that button ends up calling submitSignup.
        if (actionCommand.equals(this.getString(R.string.pxspatsignupactivity_next))) {
            goToNextPage();
        } else if (actionCommand.equals(this.getString(R.string.pxspatsignupactivity_previous))) {
            goToPreviousPage();
        } else if (actionCommand.equals(this.getString(R.string.pxspatsignupactivity_signup))) {
            submitSignup();
        } else {
            Log.warn("Unexpected buttonPressed [" + actionCommand + "]");
        }
    }

    /**
     * Validates and saves the current page, then moves on to the next one.
     */
    public void goToNextPage() {
        PxEntryFragment currentPage = getCurrentPage();
        // An invalid page shows a validation error and stays where it is, without saving.
        if (!currentPage.validate()) {
            AttrReader.showValidationError(this);
            return;
        }

        currentPage.save();

        int newPageNumber = getCurrentPageIndex() + 1;

        PxFragmentPagerAdapter pageAdapter = (PxFragmentPagerAdapter)((ViewPager)findView(R.id.pxspatsignupactivity_viewpager)).getAdapter();
        PxEntryFragment nextPage = pageAdapter.getPageAt(newPageNumber);
        // The confirmation page opens straight away only if verification was already sent;
        // otherwise the page requests it, and the SendEmailVerification branch of onTaskFinished
        // moves to it when a true result arrives.
        if(nextPage instanceof  SignupConfirmFragment) {
            SignupConfirmFragment nextPageSignupConfirm = (SignupConfirmFragment) nextPage;
            if(getSignupParams().isVerificationSent()) {
                goToPage(newPageNumber);
            }
            else {
                nextPageSignupConfirm.requestVerification();
            }
        }
        else {
            goToPage(newPageNumber);
        }
    }

    /**
     * Smoothly scrolls the pager; the page change then reaches b_, which refreshes the buttons.
     */
    private void goToPage(int newPageNumber) {
        ((ViewPager)findView(R.id.pxspatsignupactivity_viewpager)).setCurrentItem(newPageNumber, true);
    }

    /**
     * Returns the adapter's page at the pager's current index.
     */
    private PxEntryFragment getCurrentPage() {
        ViewPager pager = (ViewPager) findView(R.id.pxspatsignupactivity_viewpager);
        int currentPageIndex = getCurrentPageIndex();
        PxFragmentPagerAdapter pageAdapter = (PxFragmentPagerAdapter) pager.getAdapter();
        return pageAdapter.getPageAt(currentPageIndex);
    }

    private int getCurrentPageIndex() {
        ViewPager pager = (ViewPager) findView(R.id.pxspatsignupactivity_viewpager);
        int currentPageIndex = pager.getCurrentItem();
        return currentPageIndex;
    }

    /**
     * @return true if we actually went back a page, false if there was no previous page to return to
     */
    private boolean goToPreviousPage() {
        // Returns false on page 0, so onBackPressed then falls back to the default back handling.
        int pageIndex = getCurrentPageIndex();
        if (pageIndex != 0) {
            goToPage(pageIndex - 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Not needed: this screen reacts only to the page change handled in b_.
     */
    @Override
    public void b(int i) {
        // do nothing
    }

    /**
     * Scroll progress is ignored; only the page change matters here.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {
        // do nothing
    }

    /**
     * Runs on each page change: previous is enabled on every page but 0, and the next button's
     * label is refreshed.
     */
    @Override
    public void b_(int position) {
        setPreviousButtonEnabled(position != 0);

        updateNextButtonText();

    }

    private void setPreviousButtonEnabled(boolean enabled) {
        PxButton previousButton = (PxButton) findView(R.id.pxspatsignupactivity_previous);
        previousButton.setEnabled(enabled);
    }

    private void updateNextButtonText() {
        ViewPager pager = (ViewPager) findView(R.id.pxspatsignupactivity_viewpager);
        int currentPageIndex = pager.getCurrentItem();
        PagerAdapter pageAdapter = pager.getAdapter();
        // With four pages the last index is 3, so only page 3 shows the sign-up label.
        int lastPageIndex = pageAdapter.getCount() - 1;

        int buttonTextId;
        if (currentPageIndex == lastPageIndex) {
            buttonTextId = R.string.pxspatsignupactivity_signup;
        } else {
            buttonTextId = R.string.pxspatsignupactivity_next;
        }

        PxButton nextButton = (PxButton) findView(R.id.pxspatsignupactivity_next);
        nextButton.setText(buttonTextId);
    }

    public SignupParams getSignupParams() {
        return signupParams;
    }

    public Cipher getFingerprintCipher() {
        return fingerprintCipher;
    }

    public void setFingerprintCipher(Cipher fingerprintCipher) {
        this.fingerprintCipher = fingerprintCipher;
    }

    @Override
    public void onBackPressed() {
        // Back first steps back one page; only on page 0 does it leave the activity.
        if(!goToPreviousPage()) {
            super.onBackPressed();
        }
    }
}
