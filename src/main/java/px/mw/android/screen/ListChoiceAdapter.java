/*
 * Shows ListItem choices as rows, each with an optional icon and a name. A tap runs the item's own
 * click action and then dismisses the dialog hosting the list, if one was given.
 */
package px.mw.android.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.screen.widget.PxListAdapter;
import px.mw.android.screen.widget.ViewCacheHolder;

import app.clinical.AppLogger;
import app.clinical.ListItem;
import app.clinical.SmartList;

public class ListChoiceAdapter extends PxListAdapter<ListItem> {

	/**
	 * Null when the list is not shown in a dialog, in which case a click leaves nothing to
	 * dismiss.
	 */
	private Dialog dialog = null;

	public ListChoiceAdapter(Context context, SmartList<ListItem> items) {
		this(context, items, null);
	}

	public ListChoiceAdapter(Context context, SmartList<ListItem> items,Dialog dialog) {
		super(context, items, R.layout.pxclickablelistitem);
		this.dialog = dialog;
	}

	@Override
	public void bindItem(ViewCacheHolder holder, final int position, final ListItem item) {

		PxImageView icon = (PxImageView) holder.findViewById(R.id.pxclickablelistitem_icon);
		int iconRes = item.getIconRes();
		if (iconRes != 0) {
			try {
				//noinspection ResourceType
				icon.setImageResource(iconRes);
			} catch (Resources.NotFoundException ex) {
				// A bad resource id is logged rather than thrown; the view stays visible and keeps
				// whatever image the reused holder already showed.
				AppLogger.logInfo("Icon: "+item.getName()+" not found.");
				AppLogger.logThrowable(ex);
			}
		}
		ViewUtils.setVisibility(icon, iconRes != 0);

		TextView itemName = (TextView) holder.findViewById(R.id.pxclickablelistitem_text);
		itemName.setText(item.getName());
	}

	@Override
	protected void onItemClick(View view, int position, ListItem item) {
		item.onClick(view);
		// The item's click action runs first, so it still sees the dialog open.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
