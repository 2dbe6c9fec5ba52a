/*
 * Builds a screen listing clinic search options and opens the platform map for the chosen search.
 * On activity creation it hides the place view and its current-location button, then fills the
 * options recycler with three entries: a clinic-type group, a specialty group and a free-text
 * entry. Each group holds one item per reference-data id, with an icon mapped from that id and
 * this fragment passed in. The text entry sends the typed text and getLocation() to the map call.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.messaging.PxPlatformBridgeAndroid;
import px.mw.android.screen.ListChoiceAdapter;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.widget.PxRecyclerView;
import px.mw.android.util.LocationProvider;

import app.clinical.ActionMenuItem;
import app.clinical.ListItem;
import app.clinical.Marker;
import app.clinical.Point2;
import app.clinical.ReferenceData;
import app.clinical.SmartList;

/**
 * Fragment for locating clinics by type or specialty.
 * 
 */
public final class ClinicLocatorFragment extends PxBaseFragment implements LocationProvider, Marker {
	@Override
	public int getIconId() {
		return R.drawable.patientrecord_clinic_locator;
	}

	@Override
	public int getTitleId() {
		return R.string.pxspatcliniclocatorfragment_title;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pxspatcliniclocatorfragment;
	}
	
	/**
	 * The tree is shown in this order: the type group, then the specialty group, then the
	 * free-text entry. The anonymous entry keeps a reference to the enclosing fragment, so
	 * getLocation() is asked each time text is entered, not once when the list is built.
	 */
	private SmartList<ListItem> buildOptionGroups(){
		SmartList<ListItem> tree = new SmartList<ListItem>();
		tree.add(buildClinicTypeGroup());
		tree.add(buildSpecialtyGroup());
		tree.add( new StringEntryNavigationItem(R.string.pxspatcliniclocatorfragment_custom,
				R.drawable.patientrecord_search, R.string.pxspatcliniclocatorfragment_custom_entry) {
			
			@Override
			protected void onTextEntered(String text) {
				PxPlatformBridgeAndroid.openMap(text, ClinicLocatorFragment.this.getLocation());
			}
		});
		
		return tree;
	}
	
	/**
	 * Walks the specialty ids in the order ReferenceData returns them and makes one item per id.
	 * Each item is labelled with that id's reference-data name and drawn with the icon
	 * specialtyIcon picks. An empty id list yields a group with no children.
	 */
	private ActionMenuItem buildSpecialtyGroup() {
		ArrayList<Integer> specialtyids = ReferenceData.getSpecialtyIds();
		SmartList<ListItem> clinicTypes = new SmartList<ListItem>();
		for (int i = 0; i < specialtyids.size(); i++) {
			int id = specialtyids.get(i);
			String name = ReferenceData.getSpecialtyName(id);
			
			int icon = specialtyIcon(id);
			// The third argument is this fragment, which implements LocationProvider and returns
			// getLocation() for the item.
			clinicTypes.add(new LocationMessageItem(name, icon, this));
		}
			
		return new ActionMenuItem(getString(R.string.specialty), R.drawable.patientrecord_specialty_type, clinicTypes);
	}

	/**
	 * Same shape as the specialty group, but driven by clinic-type ids, names and clinicTypeIcon.
	 * Items keep the order of getClinicTypeIds().
	 */
	private ActionMenuItem buildClinicTypeGroup() {
		ArrayList<Integer> clinicTypeIds = ReferenceData.getClinicTypeIds();
		SmartList<ListItem> clinicTypes = new SmartList<ListItem>();
		for (int i = 0; i < clinicTypeIds.size(); i++) {
			int id = clinicTypeIds.get(i);
			String name = ReferenceData.getClinicTypeName(id);
			
			int icon = clinicTypeIcon(id);
			clinicTypes.add(new LocationMessageItem(name, icon, this));
		}
			
		return new ActionMenuItem(getString(R.string.type), R.drawable.patientrecord_clinic_type, clinicTypes);
	}


	@Override
	public void onFragmentActivityCreated(Bundle savedInstanceState) {
		// Hide the place view and the current location button.
		View placeView = findView(R.id.pxspatcliniclocatorfragment_place);
		// The list is built here rather than at construction because buildOptionGroups calls
		// getString and getContext, which need the fragment attached.
		placeView.setVisibility(View.GONE);
		// The button is looked up inside placeView, so the layout must nest it under the place
		// view; otherwise findViewById returns null and setVisibility throws.
		placeView.findViewById(R.id.pxspatcliniclocatorfragment_currentlocationbutton).setVisibility(View.GONE);
		SmartList<ListItem> items = buildOptionGroups();
		ListChoiceAdapter adapter = new ListChoiceAdapter(getContext(), items);
		PxRecyclerView view = (PxRecyclerView) findView(R.id.pxspatcliniclocatorfragment_options_list);
		view.setAdapter(adapter);
	}


	/**
	 * Returns the point (0, 0) on every call, so each map opened from this fragment receives that
	 * same point.
	 */
	@Override
	public Point2 getLocation() {
		return new Point2(0, 0);
	}
	
	
	/**
	 * Maps clinic-type ids 1 to 8 to drawables by plain comparison, and ids 2 and 8 share the same
	 * home icon. Any other id, such as 0 or 9, falls through to -1, which the caller passes to the
	 * list item unchanged.
	 */
	private int clinicTypeIcon(int clinicType){
		if ( clinicType == 1)
			return R.drawable.patientrecord_hospital;
		else if ( clinicType == 2)
			return R.drawable.pat_home;
		else if ( clinicType == 3)
			return R.drawable.patientrecord_health_centre;
		else if ( clinicType == 4)
			return R.drawable.patientrecord_physiotherapist;
		else if ( clinicType == 5)
			return R.drawable.patientrecord_pharmacy;
		else if ( clinicType == 6)
			return R.drawable.patientrecord_dentist;
		else if ( clinicType == 7)
			return R.drawable.patientrecord_ambulance;
		else if ( clinicType == 8)
			return R.drawable.pat_home;
		
		return -1;
	}
	
	/**
	 * Maps specialty ids 1 to 18 to one drawable each. Any id outside that range, for example 19,
	 * returns -1.
	 */
	private int specialtyIcon(int specialty){
		if ( specialty == 1)
			return R.drawable.patientrecord_cardiology ;
		else if ( specialty == 2)
			return R.drawable.patientrecord_clinical_genetics;
		else if ( specialty == 3)
			return R.drawable.patientrecord_dermatology;
		else if ( specialty == 4)
			return R.drawable.patientrecord_specialty_endocrinology;
		else if ( specialty == 5)
			return R.drawable.patientrecord_specialty_ent;
		else if ( specialty == 6)
			return R.drawable.patientrecord_specialty_gastroenterology;
		else if ( specialty == 7)
			return R.drawable.patientrecord_specialty_haemotalogy;
		else if ( specialty == 8)
			return R.drawable.patientrecord_specialty_nephrology;
		else if ( specialty == 9)
			return R.drawable.patientrecord_specialty_gynaecology;
		else if ( specialty == 10)
			return R.drawable.patientrecord_specialty_occupationdiseases;
		else if ( specialty == 11)
			return R.drawable.patientrecord_specialty_tumours;
		else if ( specialty == 12)
			return R.drawable.patientrecord_specialty_opthalmology;
		else if ( specialty == 13)
			return R.drawable.patientrecord_specialty_paediatrics;
		else if ( specialty == 14)
			return R.drawable.patientrecord_specialty_plasticsurgery;
		else if ( specialty == 15)
			return R.drawable.patientrecord_specialty_mentalhealth;
		else if ( specialty == 16)
			return R.drawable.patientrecord_specialty_rheumatology;
		else if ( specialty == 17)
			return R.drawable.patientrecord_specialty_sexualhealth;
		else if ( specialty == 18)
			return R.drawable.patientrecord_specialty_urology;
		return -1;
	}


	
}
