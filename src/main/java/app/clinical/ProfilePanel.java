package app.clinical;

import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * The first row of the drawer: the signed-in patient's name. Clicking it opens the profile.
 */
public final class ProfilePanel extends ListItem
{
    public ProfilePanel()
    {
        super(Session.getBackgroundPatient().getPoObject().getFullName(), 0, -1, -1, R.layout.pxpatactivity_list_item, R.layout.pxpatactivity_list_item_child);
    }

    @Override
    protected void onItemClick(View view)
    {
        ActionRegistry.PROFILE.performAction();
    }
}
