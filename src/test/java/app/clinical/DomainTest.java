package app.clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import px.mw.android.pat.AppSession;

/**
 * The clinical domain: a reading's validator, and a patient read from a retrieval reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DomainTest {

    @Before
    public void wire() {
        // The file store the Application sets at start; the record's entities read settings from it.
        AppSession.wireApplication();
    }

    private static NumberValidator validator(String attributes) {
        NumberValidator validator = new NumberValidator();
        validator.readFields(new CodeConverter().decode("<NumberValidator ReadCode=\"246..\" " + attributes + "/>"));
        return validator;
    }

    @Test
    public void validatorChecksItsBoundsAndFormatsWithItsDecimalPlaces() {
        NumberValidator bp = validator("Units=\"mmHg\" DecimalPlaces=\"1\" LowerBound=\"40\" UpperBound=\"300\"");
        assertTrue(bp.isInRange(40f));
        assertTrue(bp.isInRange(300f));
        assertFalse(bp.isInRange(39.9f));
        assertFalse(bp.isInRange(300.1f));
        assertEquals("72.5 mmHg", bp.formatValue(72.54f));
        assertEquals("40 - 300 mmHg", bp.getRangeText());

        // A bound that is not given does not limit the value.
        NumberValidator lowerOnly = validator("LowerBound=\"0\"");
        assertTrue(lowerOnly.isInRange(1e9f));
        assertFalse(lowerOnly.isInRange(-1f));
        assertEquals("3", lowerOnly.formatValue(3.4f));
    }

    /** A repeat issued twice: the template's last issue is the later one, on its own and along its chain. */
    @Test
    public void repeatTemplateGivesItsLatestIssue() {
        XmlTag record = new CodeConverter().decode("<Patient UniqueId=\"1001\">"
                + "<Event UniqueId=\"1202\" CarEpId=\"1101\" DtEvent=\"2023-02-14T11:10:00.0Z\" DtCreation=\"2023-02-14T11:10:00.0Z\" PrivacySetting=\"Public\">"
                + "<DrugTemplate UniqueId=\"1412\" DrDescId=\"2;1;0;Ramipril 5mg capsules\" DStart=\"2023-02-14T11:10:00.0Z\" DEnd=\"9999-12-31T00:00:00.0Z\" DOEnd=\"9999-12-31T00:00:00.0Z\" Type=\"1\"/>"
                + "<Drug UniqueId=\"1402\" DrugTempId=\"1412\" DrDescId=\"-1;-1;-1;Ramipril 5mg capsules\" DStart=\"2023-02-14T11:10:00.0Z\" DEnd=\"9999-12-31T00:00:00.0Z\" DOEnd=\"9999-12-31T00:00:00.0Z\" Type=\"1\"/>"
                + "<Drug UniqueId=\"1403\" DrugTempId=\"1412\" DrDescId=\"-1;-1;-1;Ramipril 5mg capsules\" DStart=\"2023-03-14T11:10:00.0Z\" DEnd=\"9999-12-31T00:00:00.0Z\" DOEnd=\"9999-12-31T00:00:00.0Z\" Type=\"1\"/>"
                + "</Event></Patient>");

        Patient patient = new Patient();
        patient.loadFromXml(record);
        DrugTemplate template = patient.getEntitiesOfType(DrugTemplate.class).first();
        assertEquals("14/03/2023", template.getLastIssued().formatUkDate());
        assertEquals("14/03/2023", template.findLatestEventDate(true).formatUkDate());
    }

    /** A patient's online access that the reply gives no cutoff dates has none, so no "(from ...)" date shows with its services. */
    @Test
    public void onlineAccessWithoutCutoffsIsReadWithNone() {
        OnlinePatientAccess access = new OnlinePatientAccess();
        access.readFields(new CodeConverter().decode("<OnlinePatientAccess UniqueId=\"1501\" patientId=\"1001\" PatientRepresentingId=\"1001\""
                + " OrganisationUid=\"1000\" ServicesAllowed=\"711\" EndedStaffUid=\"\" OrgFullRecordAccessEnabled=\"y\" OrgCodedRecordAccessEnabled=\"y\"/>"));
        assertTrue(access.hasService(1L));
        assertTrue(DateTime.isNullOrBlank(access.getFullCutoff()));
        assertTrue(DateTime.isNullOrBlank(access.getCodedCutoff()));
    }

    /** A relationship that the reply gives no end date has none: it is not shown or saved as ended today. */
    @Test
    public void relationshipWithoutEndDateIsReadWithNone() {
        PatientRelationship relationship = new PatientRelationship();
        relationship.readFields(new CodeConverter().decode("<Relationship UniqueId=\"1701\" Cat=\"1\" TypeId=\"3\" Carer=\"n\" NOKin=\"y\"/>"));
        assertTrue(DateTime.isNullOrBlank(relationship.getEndDate()));
    }

    /** A relationship's language is written back as its code, so reading it again finds the same language. */
    @Test
    public void relationshipWrittenBackKeepsItsLanguageCode() {
        // The language is looked up in the code store.
        DatabaseService.setInstance(new StorageTest.FrameworkSqliteStore());
        PatientRelationship relationship = new PatientRelationship();
        relationship.readFields(new CodeConverter().decode("<Relationship UniqueId=\"1701\" Cat=\"1\" TypeId=\"3\" Lang=\"XaKbx\"/>"));
        XmlTag written = new XmlTag("Relationship");
        relationship.writeFields(written, false);
        assertEquals("XaKbx", written.getAttributeValue("Lang"));
    }

    /** A pricing scheme read and written back keeps its charge category apart from that category's owner. */
    @Test
    public void pricingSchemeWrittenBackKeepsItsChargeCategory() {
        PricingScheme scheme = new PricingScheme();
        scheme.readFields(new CodeConverter().decode("<PricingScheme UniqueId=\"1801\" Org=\"1000\" ChargeCategoryUid=\"2001\" ChargeCategoryOwnerUid=\"1000\"/>"));
        XmlTag written = new XmlTag("PricingScheme");
        scheme.writeFields(written, false);
        assertEquals("2001", written.getAttributeValue("ChargeCategoryUid"));
        assertEquals("1000", written.getAttributeValue("ChargeCategoryOwnerUid"));
    }

    /** A reminder that the reply gives no expiry date is not shown as expired. */
    @Test
    public void reminderWithoutExpiryIsNotExpired() {
        Reminder reminder = new Reminder();
        reminder.readFields(new CodeConverter().decode("<Reminder UniqueId=\"1601\" Severity=\"1\"/>"));
        assertTrue(reminder.getNestedItems(null).isEmpty());
    }

    @Test
    public void patientIsReadFromAReplyAndWrittenBack() {
        XmlTag reply = new CodeConverter().decode("<PatientRetrievalReply Status=\"101\" UniqueId=\"1001\">"
                + "<Patient UniqueId=\"1001\" birthDate=\"1985-04-12\" Gender=\"M\" NhsNumber=\"9434765919\" Email=\"sam@example.com\">"
                + "<Name Title=\"Mr\" FirstName=\"Sam\" Surname=\"Taylor\"/>"
                + "<Event UniqueId=\"1203\" CarEpId=\"1101\" DtEvent=\"2024-01-22T15:30:00.0Z\" DtCreation=\"2024-01-22T15:30:00.0Z\" PrivacySetting=\"Public\"><CTV3 UniqueId=\"1303\" Code=\"246..\" Value=\"132\"/></Event>"
                + "</Patient></PatientRetrievalReply>");

        Patient patient = new Patient();
        patient.loadFromXml(reply.getSingleChildNamed("Patient"));
        assertEquals("1001", patient.getUniqueId());
        assertEquals("9434765919", patient.getNhsNumber());
        assertEquals("Taylor", patient.getPersonName().getSurname());

        XmlTag written = patient.toXmlElement();
        assertEquals("Patient", written.getName());
        assertEquals("1001", written.getAttributeValue("UniqueId"));
        assertEquals("9434765919", written.getAttributeValue("NhsNumber"));
        assertEquals("Sam", written.getSingleChildNamed("Name").getAttributeValue("FirstName"));
        XmlTag event = written.getSingleChildNamed("Event");
        assertEquals("1203", event.getAttributeValue("UniqueId"));
        assertEquals("246..", event.getSingleChildNamed("CTV3").getAttributeValue("Code"));

        Patient again = new Patient();
        again.loadFromXml(written);
        assertEquals("Taylor", again.getPersonName().getSurname());
    }

    /**
     * New records start live: neither deleted nor completed, nor once written and read back; a
     * status read with a deletion date is deleted.
     */
    @Test
    public void newRecordsAreNotDeleted() {
        assertFalse(new PatientScoringGroupItem().isDeleted());
        assertFalse(new PatientScoringGroupItemScore().isScoreDeleted());
        assertFalse(new ScoringGroupPerform().isStopped());
        assertFalse(new TaskNotificationSubscription().isMarkedDeleted());
        ScoringGroupOutcomeOverrideLink link = new ScoringGroupOutcomeOverrideLink();
        assertFalse(link.isDeleted());
        assertTrue(link.hasPendingChanges());

        ScheduledObsAction action = new ScheduledObsAction();
        action.setActionToPerform(new PxIdentifier("2101", "ScoringGroup"));
        XmlTag writtenAction = new XmlTag("ScheduledAction");
        action.writeFields(writtenAction, false);
        ScheduledObsAction actionAgain = new ScheduledObsAction();
        actionAgain.readFields(writtenAction);
        assertTrue(actionAgain.isOutstanding());

        EscalationStepStatus status = new EscalationStepStatus();
        XmlTag written = new XmlTag("EscalationStepStatus");
        status.writeFields(written, false);
        EscalationStepStatus again = new EscalationStepStatus();
        again.readFields(written);
        assertFalse(again.isDeleted());

        again.readFields(new CodeConverter().decode("<EscalationStepStatus Deleted_DateValue=\"2024-01-22T15:30:00.0Z\"/>"));
        assertTrue(again.isDeleted());
    }
}
