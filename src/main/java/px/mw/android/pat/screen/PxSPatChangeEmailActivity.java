/*
 * Hosts a two-page pager for changing an email address: the first page edits the address and the
 * second verifies it. The save menu item validates and saves whichever page is showing. Dialog
 * results tagged for the change or for the verification are routed back here, and a successful
 * verification result moves the pager to the verification page. The address held in emailAddress
 * is exposed through a setter and is passed to EmailChangeHelper when the change reply arrives;
 * the helper decides whether the activity finishes.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxActivity;
import px.mw.android.screen.PxEntryFragment;
import px.mw.android.screen.widget.PxFragmentPagerAdapter;

import tpp.EmailChangeHelper;
import tpp.ItemList;
import tpp.ServerReply;

/**
 * The activity for changing the email address
 */
public final class PxSPatChangeEmailActivity extends PxSPatBaseActivity {

	private String emailAddress = "";

	@Override
	public void initialise(Bundle savedInstanceState) {
		// The order of this list fixes the page positions that the pager and getCurrentFragment
		// work with.
		ItemList<Class<? extends PxEntryFragment>> pages = new ItemList<Class<? extends PxEntryFragment>>();
		pages.add(PxSPatChangeEmailFragment.class);
		pages.add(PxSPatVerifyEmailFragment.class);

		PxFragmentPagerAdapter adapter = new PxFragmentPagerAdapter(
				getSupportFragmentManager(), pages);

		ViewPager pager = (ViewPager) findView(R.id.pxspatchangeemailactivity_viewpager);
		pager.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is recognised by comparing its title with the save string, so the text added in
		// onCreateOptionsMenu must stay the same string.
		if (PxActivity.getMenuItemTitle(item).equals(
				getString(R.string.pxspatchangeemailfragment_save))) {
			PxEntryFragment currentFragment = getCurrentFragment();

			// A page that fails validation is not saved, but the selection is still reported as
			// handled.
			if (currentFragment.validate()) {
				currentFragment.save();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private PxEntryFragment getCurrentFragment() {
		ViewPager pager = (ViewPager) findView(R.id.pxspatchangeemailactivity_viewpager);
		int currentItem = pager.getCurrentItem();
		PxFragmentPagerAdapter adapter = (PxFragmentPagerAdapter) pager
				.getAdapter();
		return adapter.getFragmentAt(currentItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem itemSave = menu
				.add(R.string.pxspatchangeemailfragment_save);
		itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemSave.setVisible(true);
		return true;
	}

	public void sendVerification() {
		ViewPager pager = (ViewPager) findView(R.id.pxspatchangeemailactivity_viewpager);
		PxFragmentPagerAdapter adapter = (PxFragmentPagerAdapter) pager.getAdapter();
		PxSPatVerifyEmailFragment verifyEmailFragment = adapter
				.getFragment(PxSPatVerifyEmailFragment.class);
		verifyEmailFragment.sendVerification();
	}

	@Override
	public boolean onDialogResult(Object data, String tag) {
		if (tag.equals("ChangeEmailAddress")) {
			ServerReply reply = (ServerReply) data;
			handleEmailChangeResult(reply);
		} else if (tag.equalsIgnoreCase("SendEmailVerification")) {
			ViewPager pager = (ViewPager) findView(R.id.pxspatchangeemailactivity_viewpager);
			PxFragmentPagerAdapter adapter = (PxFragmentPagerAdapter) pager.getAdapter();
			PxSPatVerifyEmailFragment verifyEmailFragment = adapter.getFragment(PxSPatVerifyEmailFragment.class);
			verifyEmailFragment.onVerificationResult(data);
			if ((Boolean) data) {
				int itemPosition = adapter.getPosition(PxSPatVerifyEmailFragment.class);
				pager.setCurrentItem(itemPosition);
			}
		} else {
			// Other tags return false, which reports them as not handled here.
			return false;
		}
		return true;
	}

	private void handleEmailChangeResult(ServerReply reply) {
		// When the helper reports success the activity finishes; otherwise the user stays on the
		// current page.
		if (EmailChangeHelper.handleReply(reply, emailAddress)) {
			finish();
		}

	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pxspatchangeemailactivity;
	}
}
