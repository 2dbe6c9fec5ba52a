/*
 * Shows one membership's details: its card image, description, unit, account type, dates, balance,
 * pricing adjustments and renewal state. newIntent packs the membership id and card drawable into
 * extras. initialise reads them back, finds the membership among the session task type's
 * memberships, and hands it to bindMembership. bindMembership fills the static fields, inflates
 * one row per pricing scheme through bindPricingScheme, and then decides whether the payment
 * status, renew button and purchase panel are shown. Each scheme row has an icon that toggles its
 * detail pane through setExpanded.
 */
package px.mw.android.pat.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxImageView;

import tpp.ActionListener;
import tpp.AttrReader;
import tpp.Decimal;
import tpp.EventDateTime;
import tpp.ItemList;
import tpp.Membership;
import tpp.MembershipFinder;
import tpp.MembershipRules;
import tpp.ObjectUtils;
import tpp.PatientSession;
import tpp.PricingItem;
import tpp.PricingScheme;
import tpp.TaskType;
import tpp.UnitDetails;

public class PxSPatMembershipDetailsActivity extends PxSPatBaseActivity implements ActionListener
{
    /**
     * Callers pass the drawable resource for the card so the details screen shows the same
     * background the caller used for this membership.
     */
    public static Intent newIntent( Activity a_calling_activity, String a_membership_id, int a_membership_card_resource )
    {
        Intent intent = new Intent( a_calling_activity, PxSPatMembershipDetailsActivity.class );
        intent.putExtra( MEMBERSHIP_DETAILS_ACCOUNT_ID_INTENT, a_membership_id );
        intent.putExtra( MEMBERSHIP_DETAILS_CARD_BACKGROUND_INTENT, a_membership_card_resource );
        return intent;
    }

    @Override public int getLayoutResourceId()
    {
        return R.layout.pxspatmembershipdetailsactivity;
    }

    @Override public void initialise( Bundle a_bundle )
    {
        // When the caller supplied no card background, membership_card_2 is used.
        int membership_background_resource_id = getIntent().getIntExtra( MEMBERSHIP_DETAILS_CARD_BACKGROUND_INTENT, R.drawable.membership_card_2 );
        ImageView membership_card_image = (ImageView) findViewById( R.id.pxspatmembershipdetailsactivity_membershipcard_image );
        Drawable membership_card_drawable = getApplicationContext().getDrawable( membership_background_resource_id );
        membership_card_image.setImageDrawable( membership_card_drawable );

        String membership_id = getIntent().getStringExtra( MEMBERSHIP_DETAILS_ACCOUNT_ID_INTENT );
        // The same TaskType is passed on to bindMembership, so the lookup here and all later unit,
        // scheme and membership lookups read one session snapshot.
        TaskType task_type = PatientSession.getTaskType();
        ItemList<Membership> my_memberships = task_type.getMemberships();
        Membership current_membership = MembershipFinder.findMembership( membership_id, my_memberships );

        bindMembership( current_membership, task_type );
    }

    /**
     * Fills the views top to bottom. needs_renew starts false and becomes true only when the
     * membership has a resolvable pricing item and no payment is pending. It is then cleared again
     * by the duplicate check over all memberships.
     */
    private void bindMembership( Membership a_membership, TaskType a_task_type )
    {
        String membership_desc = a_membership.getDescription();
        PxTextView.showText( this, R.id.pxspatmembershipdetailsactivity_desc, membership_desc,false );

        // The unit text is only set when the unit id resolves; otherwise the view keeps its layout
        // default.
        UnitDetails unit_details = a_task_type.findUnit( a_membership.getUnitId() );
        if ( unit_details != null )
        {
            PxTextView.showText( this, R.id.membshipdetails_unitdetails, unit_details.getDescription(),false );
        }

        String account_type = a_membership.getAccountType();
        // An empty account type shows the personal label, and any non-empty value shows the group
        // label.
        if ( ObjectUtils.isEmpty( account_type ))
        {
            PxTextView membership_account_type = (PxTextView) findViewById( R.id.membshipdetails_accounttype );
            membership_account_type.setText( R.string.pxspatmembrshipsfragment_type_personal );
        }
        else
        {
            PxTextView membership_account_type = (PxTextView) findViewById( R.id.membshipdetails_accounttype );
            membership_account_type.setText( R.string.pxspatmembrshipsfragment_type_group );
        }

        PxTextView.showText( this, R.id.membshipdetails_startdate, a_membership.getStartDate(),false );


        String end_date = a_membership.getEndDate();
        // The end date label is hidden when there is no end date, so an open-ended membership
        // shows no dangling label.
        boolean show_end_date = !ObjectUtils.isEmpty( end_date );
        setViewShown(R.id.membshipdetails_enddate_label, show_end_date, true );
        PxTextView.showText( this, R.id.membshipdetails_enddate, end_date,true );

        PxTextView.showText( this, R.id.membshipdetails_balance, a_membership.getBalance(),false );

        // Account kind 4 hides the whole balance panel, and only kind 1 offers the top-up button;
        // other kinds show the balance without top-up.
        boolean show_balance_panel = a_membership.getAccountKind() != 4;
        setViewShown(R.id.membshipdetails_topup_button,a_membership.getAccountKind() == 1, true );

        setViewShown(R.id.membshipdetails_balance_panel, show_balance_panel, true );

        boolean needs_renew = false;
        boolean already_submitted_request = false;

        // Schemes are looked up with the membership itself as the map key. A null or empty result
        // hides the pricing adjustments section and skips the inflation loop.
        ItemList<PricingScheme> pricing_schemes = a_task_type.getPricingSchemes().get( a_membership );
        setViewShown(R.id.membshipdetails_pricing_adjustments, !ItemList.isNullOrEmpty( pricing_schemes ), true );

        if ( !ItemList.isNullOrEmpty( pricing_schemes ))
        {
            LinearLayout pricing_schemes_list = (LinearLayout) findViewById( R.id.membshipdetails_discountslist );

            // One row is inflated and appended per scheme in list order, then bound, so the rows
            // keep the scheme list's order.
            for ( int counter = 0; counter < pricing_schemes.size(); ++counter )
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View item_layout = inflater.inflate( R.layout.pxpatmembership_pricingschemes, null );
                pricing_schemes_list.addView( item_layout );
                bindPricingScheme( item_layout, pricing_schemes.get( counter ), a_membership );
            }
        }
        // A pending payment shows the payment status and suppresses the renew button, but still
        // keeps the purchase panel visible.
        already_submitted_request = MembershipRules.isPaymentPending( a_membership.getPaymentState() );

        PricingItem item_pricing_scheme = null;
        String pricing_scheme_id = a_membership.getPricingItemId();
        // An empty pricing item id skips the lookup, leaving item_pricing_scheme null, so no cost
        // is shown and renewal stays off.
        if ( !ObjectUtils.isEmpty( pricing_scheme_id ))
        {
            item_pricing_scheme = PricingItem.find( pricing_scheme_id );
        }

        if ( item_pricing_scheme != null )
        {
            PxTextView.showText( this, R.id.membshipdetails_cost, item_pricing_scheme.getCostText(),false );
            needs_renew = !already_submitted_request;
        }

        // No renewal is offered when a membership with the same pricing item and start already exists
        ItemList<Membership> my_memberships = a_task_type.getMemberships();
        // Every listed membership is checked. A match needs a non-empty pricing item id equal to
        // this one and a period start on the same date, and any single match turns renewal off.
        for ( int i = 0; i < my_memberships.size(); ++i )
        {
            Membership membership = my_memberships.get( i );
            String membership_pricing_scheme_id = membership.getPricingItemId();
            boolean is_same_owner = membership.getPeriod().getStart().isSameDate( a_membership.getPeriod().getStart() );
            if ( !ObjectUtils.isEmpty( membership_pricing_scheme_id ) && membership_pricing_scheme_id.equals( pricing_scheme_id ) && is_same_owner )
            {
                needs_renew = false;
            }
        }

        setViewShown(R.id.membshipdetails_paymentstatus, already_submitted_request,true );
        setViewShown(R.id.membshipdetails_renew_button, needs_renew,true );
        setViewShown(R.id.membshipdetails_buy_button, false,true );
        // The purchase panel shows if either child is shown. The buy button is always hidden here.
        setViewShown(R.id.membshipdetails_purchase_panel, already_submitted_request || needs_renew ,true );
    }

    /**
     * Builds the discount chip text and the validity dates for one scheme row. The row starts
     * collapsed, and clicking the icon toggles it.
     */
    private void bindPricingScheme( View a_pricing_scheme, PricingScheme a_actual_scheme, Membership a_membership )
    {
        String scheme_name = a_actual_scheme.getName();
        PxTextView scheme_name_text = (PxTextView) a_pricing_scheme.findViewById( R.id.pxpatmembership_pricingschemes_name );
        scheme_name_text.setTextOrHide( scheme_name );

        Decimal scheme_value_points = a_actual_scheme.getPointsValue();
        Decimal scheme_value_percent = a_actual_scheme.getPercentValue();
        String discount_chip_value;
        // A zero points value means the discount is a percentage. For example, percent 10 and
        // points 0 give the two-decimal percent text followed by "%". Any non-zero points value is
        // shown as an amount instead, and either form is then followed by a space and the unit
        // description.
        if ( scheme_value_points.isZero() )
        {
            discount_chip_value = scheme_value_percent.formatDecimal( 2,false ) + "%";
        }
        else
        {
            discount_chip_value = scheme_value_points.formatAmount( 2 );
        }
        discount_chip_value = discount_chip_value + " " + MembershipRules.describeUnit( a_actual_scheme.getUnitType() );
        PxTextView.showText( a_pricing_scheme, R.id.pxpatmembership_pricingschemes_discount_details, discount_chip_value ,true );

        long scheme_validity_number = a_actual_scheme.getValidityLength();
        long scheme_validity_period_specifier = a_actual_scheme.getValidityOffset();

        EventDateTime scheme_valid_from = a_actual_scheme.getValidFrom();
        EventDateTime scheme_valid_to = a_actual_scheme.getValidTo();

        // Validity given relative to the start of the membership
        if ( MembershipRules.isRelativeValidity( scheme_validity_number, scheme_validity_period_specifier ))
        {
            // For relative schemes the stored valid-from and valid-to are replaced. The start
            // becomes the membership start shifted by the offset, and the end is measured from
            // that new start.
            scheme_valid_from = EventDateTime.offset( a_membership.getPeriod().getStart(), scheme_validity_period_specifier );
            // A validity length of Long.MIN_VALUE means the scheme has no end, so an unbounded
            // date is shown instead of an offset.
            scheme_valid_to = Long.MIN_VALUE == scheme_validity_number ? EventDateTime.unbounded() : EventDateTime.offset( scheme_valid_from, scheme_validity_number );
        }

        PxTextView.showText( a_pricing_scheme, R.id.pxpatmembership_pricingschemes_startdate, scheme_valid_from.toDisplayString(), true );
        PxTextView.showText( a_pricing_scheme, R.id.pxpatmembership_pricingschemes_enddate, scheme_valid_to.toDisplayString(), true );

        PxImageView expand_icon = (PxImageView) a_pricing_scheme.findViewById( R.id.pxpatmembership_pricingschemes_expandicon );
        final View collapsable_pane = a_pricing_scheme.findViewById( R.id.pxpatmembership_pricingschemes_collapsable );
        // Passing true hides the pane and shows the expand icon, so every row starts collapsed.
        setExpanded( expand_icon, collapsable_pane, true );
        expand_icon.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View a_expand_icon )
            {
                // A hidden pane gives is_expanded true, so setExpanded gets false, which shows the
                // pane and switches to the contract icon. The next click reverses it.
                boolean is_expanded = collapsable_pane.getVisibility() == View.GONE;
                setExpanded( expand_icon, collapsable_pane, !is_expanded );
            }
        } );
    }

    /**
     * true hides the panel with the expand icon, and false shows it with the contract icon; the
     * flag names the action the icon offers next.
     */
    private void setExpanded( PxImageView a_icon, View a_panel, boolean an_expand )
    {
        if ( an_expand )
        {
            a_icon.setImageResource( R.drawable.phoenix_expand );
            a_panel.setVisibility( View.GONE );
        }
        else
        {
            a_icon.setImageResource( R.drawable.phoenix_contract );
            a_panel.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Every action id only logs a warning; no button triggers behaviour through this listener.
     */
    @Override public void onAction( String a_button_id )
    {
        AttrReader.warn( "Button not implemented: " + a_button_id );
    }

    /**
     * Extra keys shared by newIntent and initialise; both sides must use the same constants.
     */
    private final static String MEMBERSHIP_DETAILS_ACCOUNT_ID_INTENT = "px.mw.android.membership_details_account_id_intent";
    private final static String MEMBERSHIP_DETAILS_CARD_BACKGROUND_INTENT = "px.mw.android.membership_details_card_background_intent";
}
