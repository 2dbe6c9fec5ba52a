/*
 * A patient note entry recording a vaccination consent or refusal, identified by a vaccine name
 * id, a vaccine content id, and optionally the id of the event that ended it. readFields and
 * writeFields carry these ids and the consent flag as XML attributes. getItems builds one HTML
 * string: a bold consent or refusal heading, then the content description (or, failing that, the
 * vaccine name), then a grey ended note when an ending event id exists. Looked-up text is
 * HTML-encoded, and a translated placeholder stands in when a lookup finds nothing.
 */
package app.clinical;

public final class VaccinationConsent extends AbstractEventLink implements NoteContent {
    private boolean consent;
    private String vaccNameUniqueId;
    private String vaccContentUniqueId;
    private String endedEventUniqueId;

    /**
     * A mid-grey with equal red, green and blue of 150, used for the ended note.
     */
    public static final String GREY_COLOR = StringUtils.rgbString(150, 150, 150);


    public VaccinationConsent() {
        consent = false;
        vaccNameUniqueId = null;
        vaccContentUniqueId = null;
        endedEventUniqueId = null;
    }

    private String getVaccineName() {
        // appendConsentHeading only calls this after checking the name id is not blank; a blank id
        // here reports a message and gives empty text.
        if (StringUtils.isBlank(vaccNameUniqueId)) {
            AppLogger.reportMessage("Should not be trying to lookup the vacc name");
            return "";
        }
        VaccineLookup vl = VaccineLookup.findFirstByVaccName(vaccNameUniqueId);
        String noData = Localizer.translateSimple("<< Vaccination data has not finished downloading >>");
        // When no lookup entry exists, the translated download-pending text is shown instead;
        // either text is encoded afterwards.
        String vaccineName = ((vl != null)
            ? vl.getName()
            : noData);
        return HtmlEntities.encodeHtml(vaccineName);
    }

    private String getContentText() {
        // Only reached from appendConsentHeading after the content id is known not to be blank; a
        // blank id here reports a message and gives empty text.
        if (StringUtils.isBlank(vaccContentUniqueId)) {
            AppLogger.reportMessage("Should not be trying to lookup the vacc content");
            return "";
        }
        String text = VaccineLookup.getContentDescTextByVaccName(vaccContentUniqueId);
        String noData = Localizer.translateSimple("<< Vaccination data has not finished downloading >>");
        text = ((text != null) ? text : noData);
        String vaccinationContent = HtmlEntities.encodeHtml(text);
        return vaccinationContent;
    }

    private void appendConsentHeading(Patient patient, StringBuilder result) {
        if (this.consent) {
            // The heading word is appended in bold; the vaccine text follows it directly, since
            // the translated word ends with a space.
            StringUtils.appendText(result, Localizer.translateSimple("Vaccination consent "), true /* bold */);
        } else {
            StringUtils.appendText(result, Localizer.translateSimple("Vaccination refusal "), true /* bold */);
        }

        // The content description takes precedence over the vaccine name when both ids are set.
        if (!StringUtils.isBlank(vaccContentUniqueId)) {
            String contentText = getContentText();
            result.append(contentText);
        } else if (!StringUtils.isBlank(vaccNameUniqueId)) {
            String vaccineName = getVaccineName();
            result.append(vaccineName);
        } else {
            AppLogger.reportMessage("Unset name and content " + getUniqueId());
        }
    }

    private void appendEndedInfo(Patient patient, StringBuilder result) {
        // The note starts as plain "Ended". If the ending event is found in the patient record, it
        // becomes "Ended on" with the date, and adds "by" with the name when the encoded name is
        // not blank.
        if (hasEnded()) {
            StringUtils.appendBreak(result);

            String note = Localizer.translateInContext("Ended", "Ended Vaccination");
            Event endingEvent = patient.findEvent(endedEventUniqueId);
            if (endingEvent != null) {
                DateTime when = endingEvent.getDEvent();
                // The person's name is encoded before it is placed into the HTML note.
                String byWho = HtmlEntities.encodeHtml(endingEvent.getDoneByName());

                note = Localizer.formatObjectInContext("Ended on {0}", "Ended Vaccination", DateTime.formatDate(when));
                if (!StringUtils.isBlank(byWho)) {
                    note = Localizer.formatTwoObjectsInContext("Ended on {0} by {1}", "Ended Vaccination", DateTime.formatDate(when), byWho);
                }
            }

            StringUtils.appendStyled(result, note, false, GREY_COLOR);
        }
    }

    @Override
    public void readFields(XmlTag vaccTag) {
        consent = vaccTag.getBooleanAttr("Consent");
        vaccNameUniqueId = vaccTag.getAttributeValue("VaccNameUniqueId");
        vaccContentUniqueId = vaccTag.getAttributeValue("VaccContentUniqueId");
        endedEventUniqueId = vaccTag.getAttributeValue("EndedEventUniqueId");
    }

    @Override
    public void writeFields(XmlTag record, boolean saving) {
        // Null ids are left out of the record, while Consent is always written.
        record.setStringIfNotNull("VaccNameUniqueId", vaccNameUniqueId);
        record.setStringIfNotNull("VaccContentUniqueId", vaccContentUniqueId);
        record.setYesFlag("Consent", consent);
        record.setStringIfNotNull("EndedEventUniqueId", endedEventUniqueId);
    }

    @Override
    public String getTagName() {
        return "VaccConsent";
    }

    @Override
    public SmartList<String> getItems(Patient context) {
        StringBuilder result = new StringBuilder();
        SmartList<String> items = new SmartList<String>();
        // When both ids are null, an explanatory label is returned instead of the HTML entry.
        if (vaccContentUniqueId == null && vaccNameUniqueId == null) {
            items.addLabel("This vaccination consent or refusal cannot be shown until the patient record"
                + " has been updated.");
            return items;
        }
        result.append("<HTML>");
        appendConsentHeading(context, result);
        appendEndedInfo(context, result);
        result.append("</HTML>");
        items.add(result.toString());
        return items;
    }

    @Override
    public short getIcon() {
        // Consent and refusal each get their own icon number.
        if (consent) {
            return 22;
        }
        return 23;
    }

    public boolean isConsent() {
        return consent;
    }

    public boolean hasEnded() {
        // Counts as ended whenever an ending event id is present, even if that event cannot be
        // found in the patient record.
        return !StringUtils.isBlank(endedEventUniqueId);
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient context) {
        String noteText = getNoteText();
        // Gives one nested list holding just the note text, or null when that text is blank.
        if (!StringUtils.isBlank(noteText)) {
            return SmartList.singleton(SmartList.singleton(noteText));
        }
        return null;
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new VaccinationConsent();
    }
}
