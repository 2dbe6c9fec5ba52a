/*
 * Shows the details of one appointment. launch stores the Appointment in the new intent's extras
 * under a private key, and createFragment later reads it back from the same extras to build the
 * details fragment. Both methods must use the same key.
 */
package px.mw.android.pat.screen;

import android.content.Intent;

import px.mw.android.screen.PxActivity;
import px.mw.android.screen.PxEntryFragment;
import px.mw.android.util.BundleStore;

import tpp.Appointment;

public class PxSPatAppointmentDetails extends PxSPatFragmentActivity {

    @Override
    protected PxEntryFragment createFragment() {
        // The cast relies on launch having stored an Appointment under this key.
        Appointment appointment = (Appointment) BundleStore.get(
            BUNDLE_APPOINTMENT,
            getIntent().getExtras()
        );

        return new PxSPatAppointmentDetailsFragment(appointment);
    }

    public static void launch(PxActivity parent, Appointment appointment) {
        Intent intent = new Intent(parent, PxSPatAppointmentDetails.class);
        BundleStore.put(BUNDLE_APPOINTMENT, appointment, intent);
        parent.startPxActivity(intent);
    }

    /**
     * Bundle argument key for an Appointment
     */
    private static final String BUNDLE_APPOINTMENT = "px.mw.android.PxSPatAppointmentDetails.BUNDLE_APPOINTMENT";
}
