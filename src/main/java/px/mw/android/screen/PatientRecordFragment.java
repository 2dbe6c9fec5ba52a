package px.mw.android.screen;

/**
 * A fragment that shows part of a patient's record. BaseActivity.getPatientRecordFragment returns
 * the one an activity shows, or null.
 */
public abstract class PatientRecordFragment extends PxBaseFragment {
}
