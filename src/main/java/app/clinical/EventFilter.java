/*
 * Holds record-filter checks for event links, and each check returns true when its filter is
 * switched off. prepareEntries sorts entries by event date before filtering. Diagnosis matching
 * only narrows Drug entries: it needs one of the drug's linked diagnoses to match the filter code.
 * The care-setting, privacy and staff-role checks read numeric settings from the base filter and
 * test them against the entry's Event; the date check hands the event date to the base time
 * window.
 */
package app.clinical;

import java.util.ArrayList;

public abstract class EventFilter<E extends AbstractEventLink> extends BaseRecordFilter<E> {

	protected void prepareEntries(SmartList<E> entries) {
		entries.sortBy(AbstractEventLink.DT_EVENT_SORT_KEY);
	}

	protected boolean matchesDiagnosis(E wrapper) {
		// Only drugs are filtered by diagnosis
		if(!(wrapper instanceof Drug)) {
			return true;
		}

		// If the diagnosis filter code does not resolve to a known code, the drug passes.
		ReadCode filterCode = ReadCode.findByCode(getDiagnosisFilter());

		if(filterCode.isMissing()) {
			return true;
		}

		Drug drug = (Drug)wrapper;
		boolean matchFound = false;

		// Linked items are cast to Diagnosis. A drug with no linked items never matches once a
		// real filter code is set.
		ArrayList promises = drug.getLinkedItems();
		int count = promises.size();

		for(int i = 0; i < count; i++) {
			Diagnosis promise = (Diagnosis)promises.get(i);

			boolean matches = Ctv3ItemFilter.matchesCode(getDiagChildCodes(), filterCode, promise);

			if(matches) {
				matchFound = true;
				break;
			}
		}
		return matchFound;
	}

	protected boolean matchesCareSetting(E wrapper) {
		long locationFilter = getLocation();

		// Match everything in this case
		if(locationFilter < 0) {
			return true;
		}

		Event event = wrapper.getEvent();
		boolean editable = event.isEditableByUser();

		// 0 keeps only events the user can edit and 1 keeps only those they cannot. Any other
		// non-negative value is logged and lets everything through.
		if(locationFilter == 0) {
			return editable;
		} else if (locationFilter == 1) {
			return !editable;
		} else {
			// Additional location filters not yet supported
			AppLogger.reportMessage("Unexpected locationFilter " + locationFilter);
			return true;
		}
	}

	protected boolean matchesEpisode(E wrapper) {
		long privacyFilter = getPrivacy();

		// Match everything in this case
		if(privacyFilter < 0) {
			return true;
		}

		boolean matchOwner = false;
		boolean matchPrivacy = false;
		Event event = wrapper.getEvent();
		boolean owner = event.isOwnedByCurrentUser();
		boolean privacy = event.hasPrivacySetting();

		// 0 keeps the current user's non-private events, 1 other users' non-private events, 2 any
		// owner's non-private events, and 3 any owner's private events.
		if(privacyFilter == 0) {
			matchOwner = owner;
			matchPrivacy = !privacy;
		} else if(privacyFilter == 1) {
			matchOwner = !owner;
			matchPrivacy = !privacy;
		} else if (privacyFilter == 2) {
			matchOwner = true;
			matchPrivacy = !privacy;
		} else if (privacyFilter == 3) {
			matchOwner = true;
			matchPrivacy = privacy;
		} else {
			// No additional filters at the moment
			AppLogger.reportMessage("Unexpected privacySetting " + privacyFilter);
			return true;
		}

		return matchOwner && matchPrivacy;
	}

	protected boolean matchesActive(E wrapper) {
		long roleFilter = getRoles();

		if(roleFilter <= 0) {
			return true;
		}

		long roles = wrapper.getEvent().getStaffRoles();

		// Bitwise overlap test: a filter of 6 (binary 110) with roles 2 gives 2 and matches, while
		// roles 1 gives 0 and does not. A filter of 0 or below matches everything.
		return (roleFilter & roles) > 0;
	}

	protected boolean matchesDateRange(E wrapper) {
		return matchesTimeWindow(wrapper.getDtEvent());
	}

}
