/*
 * Builds the XML parameters and the headers for a request made from a patient record model.
 * getParams builds the parameters once and caches them, and buildHeaders reads the tag name and
 * DeviceID from that cache. getParams must therefore return a non-null tag before buildHeaders is
 * called. release removes the source from its queue when the source is an XmlMessage.
 */
package app.clinical;

import java.util.regex.Pattern;

/**
 * Used for constructing params for requests
 *
 */
public final class RequestParamsProvider implements LookupConstants
{
    private XmlTag cachedParams = null;
    private PatientRecordModel source = null;

    static
    {
        // matches UserName="..." with any content
        Pattern.compile("UserName=\"[^\"]+\"");
        // matches Password="..." with any content
        Pattern.compile("Password=\"[^\"]+\"");
    }
    
    public RequestParamsProvider(PatientRecordModel source)
    {
        this.source = source;
    }
    
    private static XmlTag buildParams(PatientRecordModel r)
    {
        XmlTag kl = r.getRecord();
        // When device settings are enabled, the record tag is returned without any of the
        // attributes set below.
        if(AppState.getDeviceSettings().isEnabled())
        {
            return kl;
        }
        kl.setAttribute("api-version", "9");

        // if this is an active message then include the Device ID
        if(r.isActive())
        {
            final String deviceIdWithSuffix = AppState.getDeviceIdWithSuffix();
            kl.setAttribute("DeviceID", deviceIdWithSuffix);
        }
        if(r.isSaved())
        {
            kl.setAttribute("UnitID", AppState.getPatientId());
        }
        if (r.isLocked())
        {
            kl.setAttribute("UserUniqueID", AppState.getOrCreateUniqueId());
        }
        String s = AppState.getSettings().getSessionId();
        if (!StringUtils.isBlank(s))
        {
          kl.setAttribute("SessionId",s);
        }
        // A new record needs its timestamp as ApiMessageId; a timestamp of -1 makes the whole
        // build return null, which getParams treats as needing authentication.
        if (r.isNew())
        {
            long l = r.getTimestamp();
            if (l == -1)
            {
                return null;
            }
            kl.setLong("ApiMessageId", l);
        }
        kl.setLong("TPPVid", AppState.getSoftwareVersionId());
        if(r.isDirty())
        {
            kl.setStringIfNotNull("RefSeqNo", NameSuffix.getKeysJoined());
            kl.setStringIfNotNull("RefTcIndexes", SmartList.join(SelectableItem.getSelectableValues(), ";"));
        }
        return kl;

    }
    
    public MultiValueMap<String, String> buildHeaders()
    {
        MultiValueMap zi = new MultiValueMap();
        zi.put("Tag", cachedParams.getName());
        zi.put("UID", AppState.getKeyStore().getDeviceUid());
        zi.put("api-version", "9");
        if(source.isActive())
        {
            zi.put("DeviceID", AppState.getDeviceIdWithSuffix());
        }
        if(AppState.getDeviceSettings().isEnabled())
        {
            // When device settings are enabled and the params carry a DeviceID, that value
            // replaces any value set above.
            String paramsDeviceId = cachedParams.getAttributeValue("DeviceID");
            if (paramsDeviceId != null)
            {
                zi.put("DeviceID", paramsDeviceId);
            }
        }
        zi.put("TPPVid", "" + AppState.getSoftwareVersionId());
        zi.put("TPPSt", "" + AppState.getClock().getStatus());
        zi.put("DeviceLanguage", Localization.getLanguage());
        zi.put("scm", "2");
        return zi;

    }
    
    public XmlTag getParams()
    {
        // A null result is not cached, so every later call rebuilds the parameters and queues
        // another authentication task until a build succeeds.
        if(cachedParams == null)
        {
            cachedParams = buildParams(source);
        }
        if(cachedParams == null)
        {
            // Queue up a new authentication request
            JobQueue.getInstance().requeue(new AuthenticationTask());
        }
        return cachedParams;
    }

    public void release()
    {
        if (source instanceof XmlMessage)
        {
            ((XmlMessage)source).removeFromQueue();
        }
    }
}
