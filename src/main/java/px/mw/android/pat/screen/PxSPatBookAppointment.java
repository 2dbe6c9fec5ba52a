/*
 * Hosts the appointment booking screen, building a new booking fragment whenever one is requested.
 */
package px.mw.android.pat.screen;

import px.mw.android.screen.PxEntryFragment;

/**
 * Book an appointment
 */
public class PxSPatBookAppointment extends PxSPatFragmentActivity {

    @Override
    protected PxEntryFragment createFragment() {
        return new PxSPatBookAppointmentFragment();
    }

}
