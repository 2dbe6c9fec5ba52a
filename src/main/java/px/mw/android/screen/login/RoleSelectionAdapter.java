/*
 * Fills a mixed list of header rows (type 0) and role rows (type 1). createLayoutMap gives each
 * type its own layout, getItemViewType reports each item's type, and bindItem dispatches on the
 * same value. A role row finds its organisation in orgLookup by the role's org id and shows a
 * warning icon when LogonManager reports that the organisation and role pair is not enabled.
 * Clicking a role row passes the role and organisation to the hosting RoleSelectionActivity, and
 * clicks on headers are ignored.
 */
package px.mw.android.screen.login;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import app.clinical.LogonManager;
import app.clinical.Logger;
import app.clinical.MultiValueMap;
import app.clinical.Organisation;
import app.clinical.SmartList;
import app.clinical.StaffRole;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.screen.widget.PxListAdapter;
import px.mw.android.screen.widget.ViewCacheHolder;
import px.mw.android.util.AppContextHelper;

/**
 * This Adapter is used to populate the PxSRoleSelectionActivity. The organisation names and staff roles are contained in a list. this list has two
 * types. Checks are made in bindItem to see which type we're about to bind.
 */

public final class RoleSelectionAdapter extends PxListAdapter<RoleListItem>
{
	/**
	 * Organisations used to resolve each role's org id, both when binding a row and when it is
	 * clicked.
	 */
	private SmartList<Organisation> orgLookup = null;

	public RoleSelectionAdapter(final Context context, final SmartList<RoleListItem> roleList, final SmartList<Organisation> orgLookup)
	{
		super(context, roleList, createLayoutMap());
		this.orgLookup = orgLookup;
	}

	private void bindHeaderItem(final ViewCacheHolder holder, final RoleListItem item)
	{
		setCardColor(holder, R.id.pxheadercardview, R.color.transparent);
		setItemText(holder, R.id.pxheadertext, AppContextHelper.getStringById(R.string.staffRolesHeaderOtherRoles));
		// The text defaults to the other-roles heading and is replaced by the previous-roles
		// heading when the header item is marked primary.
		if (item.isPrimary())
			setItemText(holder, R.id.pxheadertext, AppContextHelper.getStringById(R.string.staffRolesHeaderPreviousRoles));
	}

	/** Maps item type (0 = header, 1 = role) to its layout. */
	private static MultiValueMap<Integer, Integer> createLayoutMap()
	{
		final MultiValueMap<Integer, Integer> result = new MultiValueMap<>();
		result.put(0, R.layout.pxheaderitem);
		result.put(1, R.layout.pxsroleselectionactivity_roleslist);

		return result;
	}

	@Override
	public int getItemViewType(final int position)
	{
		// The values returned here must match the keys in createLayoutMap for a row to get the
		// right layout.
		return getItem(position).getType();
	}

	@Override
	public void bindItem(final ViewCacheHolder holder, final int position, final RoleListItem listItem)
	{
		final int itemType = listItem.getType();
		if (itemType == 0)
			bindHeaderItem(holder, listItem);
		else if (itemType == 1)
			bindRoleItem(holder, listItem);
		else
			Logger.logWarning("Unexpected PxSRoleSelectionListItem type [" + itemType + "]");
	}

	public void bindRoleItem(final ViewCacheHolder holder, final RoleListItem item)
	{
		final StaffRole staffRole = item.getRole();
		final String staffRoleText = staffRole.getDescription();
		// The organisation must be present in orgLookup, because its name is read on the next line
		// without a null check.
		final Organisation org = Organisation.findByOdsId(staffRole.getOrgId(), orgLookup);
		final String organisationName = org.getName();

		final PxTextView orgTextView = (PxTextView) holder.findViewById(R.id.pxsroleselectionactivity_roleslist_org_name);
		final PxTextView roleTextView = (PxTextView) holder.findViewById(R.id.pxsroleselectionactivity_roleslist_role_desc);
		final ImageView warningImageView = (PxImageView) holder.findViewById(R.id.pxsroleselectionactivity_roleslist_image);
		// The icon visibility is set in both branches, so a recycled row never keeps a warning
		// from an earlier role.
		if (!LogonManager.isOrgRoleEnabled(org, staffRole))
			warningImageView.setVisibility(View.VISIBLE);
		else
			warningImageView.setVisibility(View.GONE);
		orgTextView.setText(organisationName);
		roleTextView.setText(staffRoleText);
	}

	@Override
	protected void onItemClick(final View view, final int position, final RoleListItem item)
	{
		// Header rows do nothing when clicked.
		if (item.getType() != 1)
			return;

		final StaffRole staffRole = item.getRole();
		// Repeats bindRoleItem's lookup to get the organisation. The context must be a
		// RoleSelectionActivity for the cast on the next line to succeed.
		final Organisation org = Organisation.findByOdsId(staffRole.getOrgId(), orgLookup);

		((RoleSelectionActivity) getContext()).authenticateRole(staffRole, org);
	}
}
