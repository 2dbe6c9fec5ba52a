/*
 * Collects one pending vaccination: a patient record plus the vaccine part, batch number and
 * administration date. Static factories fill the record from a name record, a patient or a scanned
 * barcode, and most accessors forward to that record. Only the record and the three vaccination
 * fields go to and from XML; the certificate, parent and created flag exist only in memory.
 * ensureUniqueKey gives an unidentified record a generated national id. When a parent appointment
 * is set, a copy of it is saved as seen or finished.
 */
package app.clinical;

public class VaccinationPending extends BaseEntity
{
  private PatientRecord          record        = new PatientRecord();
  private String                 partId        = "";
  private String                 batchNumber   = "";
  private DateTime                dateAdministered = DateTime.blank();
  /**
   * Set only from a validated barcode certificate or by setCertificate, and never persisted.
   */
  private VaccinationCertificate certificate   = null;
  /**
   * While set, ensureUniqueKey leaves the id alone, and the update and clear methods save a copy
   * of this appointment.
   */
  private AppointmentEvent              parent        = null;
  /**
   * True only after ensureUniqueKey has generated the national id; isNewRecord reports it.
   */
  private boolean                created       = false;

  public static VaccinationPending create()
  {
    // Every factory starts here, so the entity is marked new before any field is filled.
    VaccinationPending pending = new VaccinationPending();
    pending.markNew();
    return pending;
  }

  public static VaccinationPending createFromRecord(PersonNameInfo record)
  {
    VaccinationPending pending = create();
    pending.record = PatientRecord.fromPersonNameInfo(record);
    return pending;
  }

  public static VaccinationPending createFromDetails(Patient patient)
  {
    VaccinationPending pending = create();
    // A null patient keeps the blank record from the field initialiser.
    if (patient != null)
    {
      pending.record = PatientRecord.fromPatient(patient);
    }
    return pending;
  }

  /**
   * The barcode is first tried as a JWT credential. If that parses, the certificate must validate,
   * or the user is told it is invalid and the record stays blank. Otherwise the text is parsed as
   * JSON patient data, and a parse failure shows a message and is logged. In every case a pending
   * entity is returned, possibly with an empty record.
   */
  public static VaccinationPending createFromBarcode(String barcodeData)
  {
    VaccinationPending pending = create();

    JwtCredential certificateContainer = JwtCredential.parse(barcodeData
                                        , false);
    if (certificateContainer != null)
    {
      VaccinationCertificate certificate = VaccinationCertificateScreen.
                                           validateCertificate(certificateContainer);
      if (certificate == null)
      {
        Dialogs.showLegacyShort("The vaccination certificate is not valid.");
      }
      else
      {
        pending.record = PatientRecord.fromVaccinationCertificate(certificate);
        pending.certificate = certificate;
      }
    }
    else
    {

      try
      {
        JsonObject value = JsonObject.parseString(barcodeData);
        pending.record = PatientRecord.fromJson(value);
      }
      catch (OperationException e)
      {
        Dialogs.showLegacyShort("Barcode not recognised.");
        Logger.log("Error parsing barcode - not in format we expect");
      }
    }
    return pending;
  }

  private String buildUniqueKey()
  {
    // Derives a check-digit id from the parsed first name and surname, the date of birth, the
    // device id with suffix and the current patient id. The leading empty string turns the result
    // into a String.
    PersonName name = PersonName.parse(record.getName());
    return "" + CheckDigits.generateUniqueId(
        name.getFirstName()
      , name.getSurname()
      , record.getDateOfBirth()
      , AppState.getDeviceIdWithSuffix()
      , AppState.getPatientId());
  }

  public void updateCurrentRecord()
  {
    if (parent != null)
    {
      // Saves a copy of the parent marked seen rather than marking the held parent. Nothing
      // happens without a parent.
      AppointmentEvent defrosted = (AppointmentEvent)parent.copyEntity();
      defrosted.markSeen();
      SaveEntityJob.save(defrosted);
    }
  }

  public void setParent(AppointmentEvent parentIn)
  {
    parent = parentIn;
  }

  public void setAddress(AddressDetails value)
  {
    record.setAddress(value);
  }

  public void setDateOfBirth(DateTime value)
  {
    record.setDateOfBirth(value);
  }

  @Override
  public void readFields(XmlTag tag)
  {
    // The record reads its own attributes from the same tag before the vaccination fields are
    // read; writeFields keeps the same order.
    record.readFields(tag);
    partId = tag.getAttribute("VaccPartId", "");
    batchNumber = tag.getAttribute("VaccBatchNumber", "");
    dateAdministered = tag.
                       getDateTimeOrAttr("VaccDtAdministered"
                                        , DateTime.blank());
  }

  public void setEmail(String data)
  {
    this.record.setEmail(data);
  }

  public void setEnrolmentCode(String data)
  {
    this.record.setEnrolmentCode(data);
  }

  public void setSex(String data)
  {
    this.record.setGender(data);
  }

  public void setIdType(long data)
  {
    this.record.setIdType(data);
  }

  public void setName(String data)
  {
    this.record.setName(data);
  }

  public void setNationalId(String data)
  {
    this.record.setNationalId(data);
  }

  public void setPhone(String data)
  {
    this.record.setTelephone(data);
  }

  public void setCertificate(VaccinationCertificate data)
  {
    this.certificate = data;
  }

  @Override
  public void writeFields(XmlTag target, boolean persisting)
  {
    record.writeFields(target);
    target.setAttribute("VaccPartId", partId);
    target.setAttribute("VaccBatchNumber", batchNumber);
    target.setDateTimeAttr("VaccDtAdministered",
                          dateAdministered);
  }

  public void setBatchNumber(String value)
  {
    batchNumber = value;
  }

  @Override
  public RecordSource getQuery()
  {
    // Saving goes through a SaveMassVaccRequest built around this entity.
    return new SaveMassVaccRequest(this);
  }

  public void setDateAdministered(DateTime value)
  {
    dateAdministered = value;
  }

  public void setPartId(String value)
  {
    partId = value;
  }

  @Override
  public SmartList<String> getSearchFields()
  {
    return new SmartList<String>();
  }

  @Override
  public VaccinationPending newEmptyInstance()
  {
    return new VaccinationPending();
  }

  public String getDescription()
  {
    return buildDescription(true);
  }

  public String getPatientUniqueId()
  {
    return record.getUniqueId();
  }

  public void ensureUniqueKey()
  {
    long nationalIdIdType = record.getIdType();
    String nationalId = record.getNationalId();

    // Only a record with id type -1 and no parent appointment gets a key: id type 29 and a
    // national id from buildUniqueKey. created is set so isNewRecord reports it. A second call
    // does nothing, because the id type is no longer -1.
    if ((nationalIdIdType == -1) && (parent == null))
    {
      String uniqueKey = buildUniqueKey();
      record.setIdType(29);
      record.setNationalId(uniqueKey);
      created = true;
    }
  }

  public String buildDescription(boolean showName)
  {
    // Builds multi-line text. The part title (with the patient name when showName is true),
    // national id, date of birth and sex always appear. Address, email and telephone appear only
    // when non-empty. The administration date follows after a blank line.
    StringBuilder template = StringBuilders.newBuilder();

    String partText = getPartTitle();
    if (showName)
    {
      template
          .append(Localizer.formatTwoObjects("Administration of {0} to {1}"
                             , partText
                             , record.getName()));
    }
    else
    {
      template
          .append(Localizer.formatObject("Administration of {0}", partText));
    }

    template.append("\n");
    template.append(Localizer.
                    formatObject("National ID: {0}", record.getNationalId()
                                ));
    template.append("\n");
    template.append(Localizer.
                    formatObject("Date of birth: {0}"
                                ,
                                record.getDateOfBirth()));
    template.append("\n");
    template.append(Localizer.formatObject("Sex: {0}", record.getGender()));
    String address = record.getAddress().getCommaSeparated();
    if (!StringUtils.isEmpty(address))
    {
      template.append("\n");
      template.append(Localizer.formatObject("Address: {0}", address));
    }
    if (!StringUtils.isEmpty(record.getEmail()))
    {
      template.append("\n");
      template.append(Localizer.
                      formatObject("Email Address: {0}"
                                  , record.getEmail()));
    }
    if (!StringUtils.isEmpty(record.getTelephone()))
    {
      template.append("\n");
      template.append(Localizer.
                      formatObject("Telephone: {0}", record.getTelephone()));
    }

    template.append("\n\n");
    template.append(Localizer.formatObject("Administered at {0}",
                                          dateAdministered));

    return StringBuilders.toStringAndWipe(template);
  }

  public boolean isNewRecord()
  {
    return created;
  }

  public AddressDetails getAddress()
  {
    return record.getAddress();
  }

  public PatientRecord getRecord()
  {
    return record;
  }

  public DateTime getDateOfBirth()
  {
    return record.getDateOfBirth();
  }

  public String getDateOfBirthText()
  {
    return record.getDateOfBirth().toDateString();
  }

  public String getEmail()
  {
    return record.getEmail();
  }

  public String getSex()
  {
    return record.getGender();
  }

  public String getSexDisplay()
  {
    return GenderCodes.describeGender(record.getGender());
  }

  public long getIdType()
  {
    return record.getIdType();
  }

  public String getName()
  {
    return record.getName();
  }

  public String getNationalId()
  {
    return record.getNationalId();
  }

  public String getPhone()
  {
    return record.getTelephone();
  }

  public VaccinationCertificate getCertificate()
  {
    return certificate;
  }

  public String getPartTitle()
  {
    // Looks up the part by partId and formats the vaccine name from its vaccine name id together
    // with the part name, as "{vaccine} part {part}".
    VaccPartLookup part = getPart();
    return Localizer
           .formatTwoObjects("{0} part {1}"
                            , VaccineLookup.getNameByVaccName(part
                                                             .getVaccNameId())
                    , part.getPartName());
  }

  public VaccPartLookup getPart()
  {
    return VaccPartLookup.findPartByKey(partId);
  }

  public boolean hasPatientId()
  {
    return !StringUtils.isEmpty(record.getUniqueId());
  }

  public void clearCurrentRecord()
  {
    if (parent != null)
    {
      AppointmentEvent defrosted = (AppointmentEvent)parent.copyEntity();
      // Works like updateCurrentRecord, but the saved copy is marked finished instead of seen.
      defrosted.markFinished();
      SaveEntityJob.save(defrosted);
    }
  }

  @Override
  public String getTagName()
  {
    return "MassVaccPending";
  }

  @Override
  public int getRevision()
  {
    return 113;
  }
}
