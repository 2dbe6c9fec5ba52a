package app.clinical;

import java.util.Calendar;
import java.util.HashMap;

public final class RelationshipTypesCacheJob extends DownloadTask
{
    @Override
    public int execute()
    {
        // Returns 0 without downloading when the saved refresh date is after the computed
        // threshold. With no saved date, the download always runs.
        Preference2 relTypesLastUpdatedDateSetting = AppState.findItemByType(8L);
        if(relTypesLastUpdatedDateSetting != null)
        {
            DateTime lastRefreshed = relTypesLastUpdatedDateSetting.getDate();
            if(lastRefreshed != null)
            {
                DateTime twoWeeksAgo = DateTime.now();
                twoWeeksAgo.add(-2, Calendar.WEEK_OF_YEAR);
                if(lastRefreshed.isAfter(twoWeeksAgo))
                    return 0;
            }
        }
        ServerResponse response = ApiClient.sendDiagnostics();
        // A failed request returns 1 and leaves all saved settings untouched.
        if (!ServerResponse.isSuccessful(response))
            return 1;
        RelationshipTypesReply reply = (RelationshipTypesReply)response.getPayload();
        HashMap<String, String> typeMap = reply.getTypeNames();
        HashMap<String, String> genderMap = reply.getTypeGenders();
        Preference2 relTypesSetting = AppState.findOrCreateItem(7L);
        Preference2 relGendersSetting = AppState.findOrCreateItem(9L);
        // Looked up again with create, since the lookup above may have returned null.
        relTypesLastUpdatedDateSetting = AppState.findOrCreateItem(8L);
        relTypesSetting.setMap(typeMap);
        relGendersSetting.setMap(genderMap);
        relTypesLastUpdatedDateSetting.setDate(DateTime.now());
        AppState.saveItem(relTypesSetting);
        AppState.saveItem(relGendersSetting);
        AppState.saveItem(relTypesLastUpdatedDateSetting);
        return 0;
    }

    @Override
    public boolean shouldRun()
    {
        // When false, the queue processor removes the job without running it. The types are read
        // only by the patient app's family screens; a clinician's mobile-working device skips it.
        return !AppState.isMobileWorking();
    }

    @Override
    public String getDescription()
    {
        return Localizer.translateSimple("Downloading relationship types");
    }

    @Override
    public String getUniqueId()
    {
        return "CacheRelationshipTypes";
    }


    @Override
    public int getPriority()
    {
        return 222;
    }
}
