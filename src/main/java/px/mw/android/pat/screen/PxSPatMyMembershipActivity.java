/*
 * Lists the session's account memberships as a flat recycler list, with pull-to-refresh disabled.
 * buildItems turns each membership into a run of items: description, balance, an optional end
 * date, and an optional list of pricing scheme names. The adapter shows these in order, or an
 * empty message when there are none.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxRecyclerView;

import tpp.ItemList;
import tpp.ItemMap;
import tpp.Membership;
import tpp.PatientSession;
import tpp.PricingScheme;
import tpp.TaskType;

public final class PxSPatMyMembershipActivity extends PxSPatBaseActivity
{

    @Override public int getLayoutResourceId()
    {
        return R.layout.pxrecyclerview;
    }

    @Override public void initialise( Bundle a_bundle )
    {
        TaskType task_type = PatientSession.getTaskType();
        ItemList<Membership> memberships = task_type.getAccountMemberships();
        ItemMap<Membership, ItemList<PricingScheme>> overrides_hash = task_type.getPricingSchemes();
        ItemList<MembershipListItem> items = buildItems( memberships, overrides_hash );

        SwipeRefreshLayout recyclerview_swiperefreshlayout = findView( R.id.pxswiperefreshlayout );
        // The shared recycler layout includes a swipe container, but this list is built once from
        // the session, so refreshing is switched off.
        recyclerview_swiperefreshlayout.setEnabled( false );

        MembershipListAdapter adapter = new MembershipListAdapter( this,items );
        PxRecyclerView recyclerview = findView( R.id.pxrecyclerview_recyclerview );
        recyclerview.setAdapter( adapter );
        recyclerview.setUp();
        recyclerview.setEmptyMessage( this,R.string.account_memberships_empty );
    }

    /**
     * Output order per membership is description, balance, end date if non-empty, then scheme
     * names if the map has an entry. Two memberships, one with an end date and no schemes, give
     * five items in total.
     */
    private ItemList<MembershipListItem> buildItems( ItemList<Membership> a_membership_list, ItemMap<Membership,ItemList<PricingScheme>> overrides_hash )
    {
        ItemList<MembershipListItem> items = new ItemList<>();
        int membership_count = a_membership_list.size();
        for ( int membership_counter = 0; membership_counter < membership_count; ++membership_counter)
        {
            Membership current_membership = a_membership_list.get( membership_counter );

            String item_string = current_membership.getDescription();
            items.add( MembershipListItem.description( item_string ));

            items.add( MembershipListItem.balance( current_membership.getBalance() ));

            item_string = current_membership.getEndDate();
            // getEndDate is dereferenced directly, so it must return a non-null string here.
            if ( !item_string.isEmpty() )
            {
                items.add( MembershipListItem.endDate( item_string ));
            }

            ItemList<PricingScheme> schemes = overrides_hash.get( current_membership );
            // A present but empty scheme list still adds a scheme-names item with no names; only a
            // missing map entry skips it.
            if ( null != schemes )
            {
                int scheme_count = schemes.size();
                ItemList<String> scheme_names = new ItemList<>();
                for ( int scheme_counter = 0; scheme_counter < scheme_count; ++scheme_counter )
                {
                    PricingScheme current_scheme = schemes.get( scheme_counter );
                    scheme_names.add( current_scheme.getName() );
                }
                items.add( MembershipListItem.schemeNames( scheme_names ));
            }
        }

        return items;
    }
}
