package app.clinical;

/**
 * A patient record as stored on the device (entity type 0) and opened in the session. The record
 * itself is held by ClinicalNode.
 */
public class Patient extends ClinicalNode implements LabelledCode
{
    /** Build an unsaved patient from the identity entered or scanned for them. */
    public static Patient fromRecord(PatientRecord record)
    {
        Patient patient = new Patient();
        patient.markNew();
        patient.setPatientName(PersonName2.fromParts(PersonName.parse(record.getName())));
        patient.setDateOfBirth(record.getDateOfBirth());
        patient.setGender(record.getGender());
        patient.setAddress(record.getAddress());
        patient.setEmail(record.getEmail());
        patient.setSearchValue(record.getTelephone());

        // Type -2 is the primary national identifier, which is the NHS number.
        long idType = record.getIdType();
        if (idType == -2L)
        {
            patient.setNhsNumber(record.getNationalId());
        }
        else if (idType != -1L)
        {
            patient.setIdentifier(record.getNationalId(), (short) idType);
        }
        return patient;
    }

    /** Stores a record just downloaded from the server in place of the local copy. */
    public static void refreshPatient(Patient patient)
    {
        patient.setDtCached(DateTime.now());
        DatabaseService.getInstance().saveStorable(patient);
        PatientDetailsCache.cachePatients(SmartList.singleton(patient));
    }

    /** Queues a refresh of every patient stored on the device. */
    public static void resyncAll()
    {
        SmartList<String> patientIds = DatabaseService.getInstance().getIdsForType(0);
        Session.cachePatientIds(patientIds, true);
    }

    /** A filter that loads only the demographics of stored patients, for searching them. */
    public static RecordFilter createQuery()
    {
        RecordFilter filter = new RecordFilter("Patient");
        filter.allowName("Name");
        filter.allowName("Address");
        return filter;
    }

    /**
     * The hospital admission of a stored patient, read without opening the patient in the
     * session; null if the patient or the admission is not on the device.
     */
    public static HospitalAdmission2 findUnlinkedByUid(String patientUniqueId)
    {
        Patient patient = loadByUidNoCache(patientUniqueId);
        if (patient == null)
        {
            return null;
        }
        HospitalAdmission2 admission = patient.getUnlinkedValues().first();
        patient.doUnlink();
        return admission;
    }

    /** As a task recipient a patient is picked out by its unique id. */
    @Override
    public String getDisplayName()
    {
        return getUniqueId();
    }

    @Override
    public String getCodeValue()
    {
        return getNameValue();
    }

    @Override
    public String getAlternateCode()
    {
        return getNameValue();
    }

    @Override
    public String getShortCode()
    {
        return null;
    }

    /** A flag of the patient is a bit of the flags on the current care episode; false with no episode. */
    public boolean hasFlag(int flag)
    {
        CareEpisode episode = getCareEpisode();
        return episode != null && episode.hasFlag(flag);
    }

    /** The alerts that are no longer current. */
    public SmartList<DrugSensitivity> getPastAlerts()
    {
        SmartList<DrugSensitivity> alerts = getAlerts();
        SmartList<DrugSensitivity> past = new SmartList<DrugSensitivity>();
        for (int i = 0; i < alerts.size(); i++)
        {
            if (!alerts.get(i).isCurrent())
            {
                past.add(alerts.get(i));
            }
        }
        return past;
    }
}
