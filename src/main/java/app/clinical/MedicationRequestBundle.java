/*
 * Holds a patient's medication request data in five lists: drugs, drug templates, change requests,
 * request headers and prescriptions. parseBundle fills them from an XML bundle, filing each child
 * of an Event into a list by tag name and attaching each prescription to its organisation. load
 * fetches that bundle through an API request. addMedicationEvents then appends new headers and
 * change requests built from a user's request, and the find and filter methods search the lists by
 * unique id.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class MedicationRequestBundle
  implements LookupConstants {
  private SmartList<Drug> drugs;
  private SmartList<DrugTemplate> drugTemplates;
  private SmartList<MedicationChangeRequest> changeRequests;
  private SmartList<PrescriptionRequestHeader> headers;
  private SmartList<Prescription> prescriptions;

  public MedicationRequestBundle() {
    this.drugs = new SmartList<Drug>();
    this.drugTemplates = new SmartList<DrugTemplate>();
    this.changeRequests = new SmartList<MedicationChangeRequest>();
    this.headers = new SmartList<PrescriptionRequestHeader>();
    this.prescriptions = new SmartList<Prescription>();
  }

  /**
   * Points the header and every change request built from requests at the same event, then appends
   * the header after its change requests. An empty request list still adds the header.
   */
  private void addEventWithChildren(Event event, SmartList<PrescriptionRequestWrapper> requests, PrescriptionRequestHeader header) {
    int i = 0;
    header.setEvent(event);
    for (i = 0; i < requests.size(); ++i) {
      PrescriptionRequestWrapper request = requests.get(i);
      MedicationChangeRequest changeRequest = new MedicationChangeRequest(request, header);
      changeRequest.setEvent(event);
      this.changeRequests.add(changeRequest);
    }
    this.headers.add(header);
  }

  public static MedicationRequestBundle parseBundle(XmlTag bundleTag, Patient patient) {
    MedicationRequestBundle bundle = new MedicationRequestBundle();
    // Care episodes are indexed by unique id once, so each event is matched to its episode with a
    // single map lookup.
    HashMap<String, CareEpisode> episodesById = MultiValueMap.indexBy(patient.getCareEpisodes(), ClinicalEntity.uniqueIdExtractor);
    ArrayList<XmlTag> eventTags = bundleTag.getChildrenNamed("Event");
    for (int eventIndex = 0; eventIndex < eventTags.size(); ++eventIndex) {
      XmlTag eventTag = eventTags.get(eventIndex);
      Event event = new Event(patient);
      event.processXml(eventTag);
      CareEpisode episode = episodesById.get(event.getCarEpId());
      // An event whose care episode id matches none of the patient's episodes is dropped, together
      // with all of its child entities.
      if (episode != null) {
        event.setCareEpisode(episode);
        ArrayList children = eventTag.getChildren();
        for (int childIndex = 0; childIndex < children.size(); ++childIndex) {
          bundle.addEntity(event, (XmlTag) children.get(childIndex));
        }
      }
    }
    // Organisations are collected before the prescription loop so each prescription can be given
    // its organisation by id.
    MultiValueMap<String, Organisation> organisations = MedicationRequestBundle.buildOrganisationMap(bundleTag);
    SmartList prescriptionList = new SmartList<Prescription>();
    ArrayList<XmlTag> prescriptionTags = bundleTag.getChildrenNamed("Prescription");
    for (int i = 0; i < prescriptionTags.size(); ++i) {
      XmlTag prescriptionTag = prescriptionTags.get(i);
      Prescription prescription = new Prescription();
      prescription.processXml(prescriptionTag);
      prescriptionList.add(prescription);
      prescription.setOrganisation(organisations.get(prescription.getOrgUniqueId()));
      // With i modulo 3, index 0 gets a uuid, pharmacy name and address, index 1 gets only the
      // uuid, and index 2 keeps what its XML gave.
      if (AppState.isDemoEnvironment()) {
        // Demo data: vary the pharmacy details across prescriptions
        switch (i % 3) {
          case 0:
            prescription.setEtpUuid("83C40E-A23856-00123W");
            prescription.setPharmacyName("Example Pharmacy");
            prescription.setPharmacyAddress("1 Example Road, Sampleton, AB1 2CD");
            break;
          case 1:
            prescription.setEtpUuid("83C40E-A23856-00123W");
            break;
        }
      }
    }
    // The parsed list replaces the empty one the constructor made; it is not appended to it.
    bundle.prescriptions = prescriptionList;
    return bundle;
  }

  /**
   * Recognises four tag names. Any other child tag is reported through AppLogger and skipped, so
   * parsing carries on. A recognised entity is read from its tag and given the event before it is
   * added to its list.
   */
  private void addEntity(Event event, XmlTag tag) {
    SmartList target = null;
    AbstractEventLink entity = null;
    String name = tag.getName();
    if (name.equals("Drug")) {
      entity = new Drug();
      target = this.drugs;
    } else if (name.equals("DrugTemplate")) {
      entity = new DrugTemplate();
      target = this.drugTemplates;
    } else if (name.equals("MedicationChangeRequest")) {
      entity = new MedicationChangeRequest();
      target = this.changeRequests;
    } else if (name.equals("PrescriptionRequestHeader")) {
      entity = new PrescriptionRequestHeader();
      target = this.headers;
    } else {
      AppLogger.reportMessage("Got an entity of type " + name + " in the medication request bundle");
    }
    if (entity != null) {
      entity.processXml(tag);
      entity.setEvent(event);
      target.add(entity);
    }
  }

  /**
   * Collects every Organisation child of the bundle, keyed by its unique id.
   */
  private static MultiValueMap<String, Organisation> buildOrganisationMap(XmlTag bundleTag) {
    MultiValueMap<String, Organisation> organisations = new MultiValueMap<String, Organisation>();
    ArrayList<XmlTag> organisationTags = bundleTag.getChildrenNamed("Organisation");
    for (int i = 0; i < organisationTags.size(); ++i) {
      XmlTag organisationTag = organisationTags.get(i);
      Organisation organisation = new Organisation();
      organisation.processXml(organisationTag);
      organisations.put(organisation.getUniqueId(), organisation);
    }
    return organisations;
  }

  /**
   * Sends a data request and returns the reply it holds on success; an unsuccessful response gives
   * null, so callers must check.
   */
  public static MedicationRequestBundle load() {
    MedicationRequestDataRequest request = new MedicationRequestDataRequest();
    if (ServerResponse.isSuccessful(ApiClient.send(request))) {
      return request.getReply();
    }
    return null;
  }

  /**
   * Splits requests into template and non-template groups. Each non-empty group gets its own
   * header carrying requestText, all under one new event on the care episode found for
   * organisation. With no requests at all, one header with no change requests is still added.
   * Example: two template requests and one plain request give two headers and three change
   * requests.
   */
  public void addMedicationEvents(String requestText, SmartList<PrescriptionRequestWrapper> requests, Organisation organisation) {
    Patient patient = Session.getBackgroundPatient();
    CareEpisode episode = patient.findCareEpisodeFor(organisation);
    // The episode is used without a null check, so findCareEpisodeFor must return one for
    // organisation.
    String episodeId = episode.getUniqueId();
    Event event = Event.createForEpisode(patient, null);
    event.setCareEpisode(episode);
    event.setCarEpId(episodeId);
    SmartList templateRequests = SmartList.filterEquals(requests, Boolean.TRUE, PrescriptionRequestWrapper.IS_TEMPLATE);
    SmartList otherRequests = SmartList.minus(requests, templateRequests);
    if (!otherRequests.isEmpty()) {
      this.addEventWithChildren(event, otherRequests, new PrescriptionRequestHeader(requestText));
    }
    if (!templateRequests.isEmpty()) {
      this.addEventWithChildren(event, templateRequests, new PrescriptionRequestHeader(requestText));
    }
    if (requests.isEmpty()) {
      this.addEventWithChildren(event, new SmartList<PrescriptionRequestWrapper>(), new PrescriptionRequestHeader(requestText));
    }
  }

  public SmartList<DrugTemplate> getDrugTemplates() {
    return this.drugTemplates;
  }

  public SmartList<Drug> getDrugs() {
    return this.drugs;
  }

  public SmartList<Prescription> getPrescriptions() {
    return this.prescriptions;
  }

  /**
   * Returns the first prescription whose unique id equals uniqueId, or null for a null, empty or
   * unknown id; findHeader does the same over the headers.
   */
  public Prescription findPrescription(String uniqueId) {
    Prescription prescription = null;
    if (StringUtils.isNullOrEmpty(uniqueId)) {
      return null;
    }
    for (int i = 0; i < this.prescriptions.size(); ++i) {
      prescription = this.prescriptions.get(i);
      if (!prescription.getUniqueId().equals(uniqueId)) {
        continue;
      }
      return prescription;
    }
    return null;
  }

  public PrescriptionRequestHeader findHeader(String uniqueId) {
    PrescriptionRequestHeader header = null;
    if (StringUtils.isNullOrEmpty(uniqueId)) {
      return null;
    }
    for (int i = 0; i < this.headers.size(); ++i) {
      header = this.headers.get(i);
      if (!header.getUniqueId().equals(uniqueId)) {
        continue;
      }
      return header;
    }
    return null;
  }

  /**
   * Keeps the change requests whose requestNameExtractor value equals this header's unique id.
   */
  public SmartList<MedicationChangeRequest> getChangeRequestsFor(PrescriptionRequestHeader header) {
    String headerId = header.getUniqueId();
    return SmartList.filterEquals(this.changeRequests, headerId, MedicationChangeRequest.requestNameExtractor);
  }

  public SmartList<MedicationChangeRequest> getChangeRequests() {
    return this.changeRequests;
  }

  public SmartList<PrescriptionRequestHeader> getHeaders() {
    return this.headers;
  }
}
