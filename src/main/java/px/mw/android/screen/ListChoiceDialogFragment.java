/*
 * Bottom-anchored dialog that lists ListItem choices and closes when one is tapped. showListDialog
 * packs the items and a divider flag into the fragment arguments and shows the dialog on the
 * current activity. onCreateView reads the items back, taking them from saved state after
 * recreation, and builds the list. onActivityCreated then styles the window, which onCreateView
 * must already have stored. The items are saved again on every state save, so a recreated dialog
 * shows the same list.
 */
package px.mw.android.screen;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxListAdapter;
import px.mw.android.util.AppContextHelper;

import app.clinical.ListItem;
import app.clinical.Logger;
import app.clinical.SmartList;

public class ListChoiceDialogFragment extends DialogFragment {

	private PxListAdapter adapter = null;
	/**
	 * Set in onCreateView and used later in onActivityCreated and its layout listener.
	 */
	private Window window = null;
	
	private SmartList<ListItem> items = null;

	public static void showList(SmartList<ListItem> items) {
		showListDialog(items,false);
	}
	
	public static void showListDialog(SmartList<? extends ListItem> items, boolean addDivider) {
		BaseActivity baseActivity = PxApplication.getCurrentActivity();

		// When the current activity has been destroyed, the call only logs and returns without
		// showing anything.
		if (!baseActivity.getIsAlive()) {
			Logger.log("Not showing list choice dialog as the 'current' activity (" + baseActivity.getClass() + ") has been destroyed.");
			return;
		}

		Bundle bundle = new Bundle();
		AppContextHelper.putObjectInBundle("BUNDLE_LIST_ITEMS", items, bundle);
		bundle.putBoolean("BUNDLE_ADD_DIVIDER", addDivider);
		
		DialogFragment backgroundTaskProcessingDialog = new ListChoiceDialogFragment();
		backgroundTaskProcessingDialog.setArguments(bundle);
		backgroundTaskProcessingDialog.show(baseActivity.getFragmentManager(), "px.mw.android.background_task");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Has to come before super.onActivityCreated, which sets the dialog's content view; the
		// platform rejects feature requests once content has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		super.onActivityCreated(savedInstanceState);
		// Transparent background and full width, with the height following the content.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		Resources resources = getResources();
		final int maxHeight = resources.getDimensionPixelSize(R.dimen.listchoicedialog_maxheight);
		final View decorView = window.getDecorView();
		// Runs on every layout pass, so the height stays capped whenever the content grows. With a
		// 400 px cap, for example, a 600 px decor view is set to 400 px, while a 300 px one is
		// left alone.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (decorView.getHeight() > maxHeight){
			        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, maxHeight);
		        }
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseActivity baseActivity = PxApplication.getCurrentActivity();

		Dialog dialog = getDialog();
		// Tapping outside the dialog or pressing back cancels it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		window = dialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		// Pins the dialog to the bottom of the screen.
		lp.gravity = Gravity.BOTTOM;

		window.setAttributes(lp);

		View contentView = LayoutInflater.from( getActivity() ).inflate( R.layout.pxlistchoicedialog, null );
	        		
		Bundle arguments = getArguments();
		// After recreation the copy saved in onSaveInstanceState is used; on first show the
		// arguments from showListDialog are used.
		if (savedInstanceState != null) {
			items = (SmartList<ListItem>) AppContextHelper.getBundleValue("BUNDLE_LIST_ITEMS", savedInstanceState);
		} else {
			items = (SmartList<ListItem>) AppContextHelper.getBundleValue("BUNDLE_LIST_ITEMS", arguments);
		}
		// Passing the dialog lets the adapter dismiss it after an item's click has run.
		adapter = new ListChoiceAdapter(baseActivity,items,getDialog());
		RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.pxrecyclerview_recyclerview);
		recyclerView.setAdapter(adapter);
		// The divider flag is always read from the arguments, which persist across recreation, so
		// only the items need saving.
		if (arguments.getBoolean("BUNDLE_ADD_DIVIDER",false)) {
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
		}
		
		return contentView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppContextHelper.putObjectInBundle("BUNDLE_LIST_ITEMS", items, outState);
	}
}
