/*
 * Lists the membership templates as a list that can be refreshed by pulling down. loadMemberships
 * runs a background request through TaskRunner under a fixed tag. onTaskResult matches that tag
 * and lets handleRefreshResult store any templates that came back successfully on the EventBus.
 * showMemberships then reads the templates for the same id back from the EventBus and turns the
 * active ones into list items. Because the display reads from the EventBus and not from the reply,
 * a failed or offline refresh still shows whatever templates the EventBus already held.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxRecyclerView;
import px.mw.android.util.BundleStore;

import tpp.Benefit;
import tpp.BackgroundCall;
import tpp.DataRequest;
import tpp.EventBus;
import tpp.ItemList;
import tpp.Log;
import tpp.MembershipTemplate;
import tpp.MessageSender;
import tpp.RefreshTask;
import tpp.ServerReply;
import tpp.TaskRunner;
import tpp.TemplateListResult;
import tpp.Toaster;

public class PxSPatBuyAMembershipActivity extends PxSPatBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout refreshLayout = null;

	@Override
	public void initialise(Bundle savedInstanceState) {
		refreshLayout = (SwipeRefreshLayout)findView(R.id.pxswiperefreshlayout);
		refreshLayout.setOnRefreshListener(this);
		loadMemberships();
	}

	private void loadMemberships() {
		// The task is tied to the swipe refresh layout id, and the same path serves both the first
		// load and each pull-down refresh.
		RefreshTask task = new RefreshTask(R.id.pxswiperefreshlayout,new BackgroundCall() {
			@Override
			public Object call() {
				return fetchTemplates();
			}

			public ServerReply fetchTemplates(){
			return MessageSender.send(new DataRequest(87, true, "CacheMembershipTemplates"));
			}
		});
		// This tag must match the one checked in onTaskResult, or the result is logged as
		// unexpected and never shown.
		TaskRunner.run(task, this, "px.mw.android.PxSPatBuyAMembershipActivityTASK_POPULATE");
	}

	private void showMemberships() {
		ItemList<PxMembershipItem> memberships = toMembershipItems(EventBus.getInstance().getTemplates(87));
		PxMembershipAdapter adapter = new PxMembershipAdapter(this, memberships);
		PxRecyclerView memberships_list_view = (PxRecyclerView) findView(R.id.pxrecyclerview_recyclerview);
		memberships_list_view.setAdapter(adapter);
		memberships_list_view.applyDefaults();
		memberships_list_view.setEmptyMessage(this, R.string.account_memberships_empty);
	}

	/**
	 * Each active template becomes a header, then a description, then an optional dob range item
	 * and an optional benefits item, in that order. For example, an active template with a
	 * non-empty range and two benefits yields four items, and an inactive template yields none.
	 */
	private ItemList<PxMembershipItem> toMembershipItems(ItemList<MembershipTemplate> templates) {
		ItemList<PxMembershipItem> list=new ItemList<PxMembershipItem>();
		for(int i=0,size=templates.size();i<size;i++){
				MembershipTemplate template= templates.get(i);
				if(template.getStatus().isInactive()) {
					continue;
				}
				list.add(PxMembershipItem.header(template.getName()));
				list.add(PxMembershipItem.description(template.getDescription()));
				final String dobRange = template.getDobRange();
				if (!dobRange.isEmpty()){
					list.add(PxMembershipItem.dobRange(dobRange));
				}
				ItemList<Benefit> benefits = template.getBenefits();
				// A null benefits list adds no benefits item, while an empty list still adds one
				// with no text in it.
				if (benefits != null) {
					ItemList<String> benefitsString = new ItemList<String>();
					for (int j=0, size2=benefits.size();j<size2;j++){
						benefitsString.add(benefits.get(j).getText());
					}
					list.add(PxMembershipItem.benefits(benefitsString));
				}
				
		}
		return list;
	}

	@Override
	public void onTaskResult(Object data, String tag) {
		if(tag.equals("px.mw.android.PxSPatBuyAMembershipActivityTASK_POPULATE")){
			handleRefreshResult((ServerReply) data);
			showMemberships();
		}else {
			Log.error("Unexpected tag: "+tag);
		}
	}

	private void handleRefreshResult(ServerReply reply) {
		if (reply == null) {
			Toaster.showError(BundleStore.getString(R.string.memberships_refresh_error));
		}
		else {
            // 1 means offline, 0 means success
            if(reply.getReturnValue() == 1) {
                Toaster.showMessage(BundleStore.getString(R.string.memberships_refresh_offline));
            }
			else if (reply.getReturnValue() != 0) {
				Toaster.showError(BundleStore.getString(R.string.memberships_refresh_error));
			}
			else {
				// Only a zero return value reaches this branch, so the result is treated as a
				// template list and its templates are handed to the EventBus for showMemberships
				// to read.
				TemplateListResult aEp_messageResult = (TemplateListResult) reply.getResult();
				ItemList<MembershipTemplate> memberships = aEp_messageResult.getTemplates();
				EventBus.getInstance().setTemplates(memberships);
			}
		}
	}
	
	/**
	 * When pull down to refresh calls loadMemberships again.
	 */
	@Override
	public void onRefresh() {
		loadMemberships();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pxrecyclerview;
	}
}
