/*
 * Job that, only in the patient app, sends a group check request and refreshes all refreshable
 * screens when the reply asks for caches to be reset.
 */
package app.clinical;

public class PatientAppGroupsCheck extends BaseJob
{
    public PatientAppGroupsCheck()
    {
    }

    @Override
    public int run()
    {
        if (Session.getBackgroundPatientRaw() == null)
        {
            // Returns 1 without contacting the server when no background patient is loaded; 0 is
            // returned only after a successful reply.
            return 1;
        }

        CheckPatientAppGroupsRequest request = new CheckPatientAppGroupsRequest();
        ServerResponse respond = ApiClient.send(request);

        if (ServerResponse.isSuccessful(respond))
        {
            // The payload is cast back to the request type, so the reply is read from the same
            // class that was sent.
            CheckPatientAppGroupsRequest result = (CheckPatientAppGroupsRequest)respond.getPayload();
            if (result.shouldResetCaches())
            {
                RefreshableScreen.refreshAll();
            }
            return 0;
        }

        return 1;
    }

    @Override
    public boolean isAvailable()
    {
        // This job runs only in the patient app.
        return AppState.isPatientApp();
    }

    @Override
    public String getTitle()
    {
        return "Checking patient app groups";
    }

    @Override
    public int getOrder()
    {
        return 278;
    }

    @Override
    public boolean isEnabledByDefault()
    {
        return true;
    }

}
