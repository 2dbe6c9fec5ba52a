/*
 * Turns the fields of one consultation, loaded from XML attributes, into HTML lines, each a bold
 * heading followed by escaped text. buildEntries walks every DurationFormat in order, fieldText
 * picks the field for each format's code, and addEntry drops blank fields. toHtml then joins the
 * resulting lines with line breaks. Whether headings are abbreviated, and whether the text goes on
 * its own line, both depend on whether this is the patient app.
 */
package app.clinical;

import java.util.ArrayList;

public class ConsultationSummary implements LookupConstants {
  /**
   * Every field starts as an empty string, so a null journal tag passed to load leaves all of them
   * empty rather than null.
   */
  private String history = "";
  private String examination = "";
  private String diagnoses = "";
  private String plans = "";
  private String chiefComplaint = "";
  private String pastHistory = "";
  private String medication = "";
  private String tcmAnalysis = "";

  public ConsultationSummary(XmlTag jourTag) {
    super();
    load(jourTag);
  }

  private void addEntry(SmartList<String> entries,
                        String heading,
                        String text) {
    if (!StringUtils.isBlank(text)) {
      // Heading and text are escaped separately, while the tags added here are left as markup.
      String tgt = "<b>" + escapeHtml(heading) + "</b> ";
      // In the patient app, the text goes on the line below its heading.
      if (AppState.isPatientApp()) {
        tgt += "<br>";
      }
      tgt += escapeHtml(text);
      entries.add(tgt);
    }
  }

  /**
   * Escapes the five HTML special characters. For example, "a<b & c" becomes "a&lt;b &amp; c".
   * Null gives null.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Maps a format code to a field: for example, code 3 gives the diagnoses and code 15 gives
   * tcmAnalysis. Any other code gives null, which buildEntries treats as no field, so no entry is
   * made.
   */
  private String fieldText(DurationFormat fmt) {
    switch (fmt.getCode()) {
      case 1:
        return getHistory();
      case 2:
        return getExamination();
      case 3:
        return getDiagnoses();
      case 4:
        return getPlans();
      case 5:
        return getChiefComplaint();
      case 6:
        return getPastHistory();
      case 7:
        return getMedication();
      case 15:
        return getTcmAnalysis();
    }
    return null;
  }

  public String getChiefComplaint() {
    return chiefComplaint;
  }

  public String getDiagnoses() {
    return diagnoses;
  }

  public String getExamination() {
    return examination;
  }

  public String toHtml() {
    StringBuilder html = new StringBuilder("<HTML>");
    SmartList<String> es = buildEntries();
    for (int i = 0; i < es.size(); ++i) {
      // The break goes only between entries, so two entries give "<HTML>a<br>b</HTML>", or with
      // extra spacing "<HTML>a<br><br>b</HTML>".
      if (i > 0) {
        html.append("<br>");

        if (AppState.getDeviceSettings().isExtraSpacing()) {
          html.append("<br>");
        }
      }
      html.append(es.get(i));
    }
    html.append("</HTML>");
    return html.toString();
  }

  public String getHistory() {
      return history;
  }

  public String getMedication() {
      return medication;
  }

  public String getPastHistory() {
      return pastHistory;
  }

  public String getPlans() {
    return plans;
  }

  public String getTcmAnalysis() {
    return tcmAnalysis;
  }

  public SmartList<String> buildEntries() {
    SmartList<String> entries = new SmartList<String>();
    // Headings are abbreviated except in the patient app.
    boolean abbreviate = !AppState.isPatientApp();

    ArrayList<DurationFormat> durFmts = DurationFormat.getAll();
    int dfcount = durFmts.size();

    for (int i = 0; i < dfcount; ++i) {
      DurationFormat df = durFmts.get(i);
      String fieldText = fieldText(df);
      // A null field means the format has no matching field; an empty field is still passed on and
      // is dropped in addEntry.
      if (fieldText != null) {
        // The heading is the format's name, abbreviated or not, followed by a colon through the
        // localised "{0}:" pattern.
        String heading = Localizer.formatObjectInContext("{0}:",
                                                         "Consultation field journal prefix, e.g. 'Diagnosis:' or 'D:'",
                                                         df.format(abbreviate, 0L));

        addEntry(entries, heading, fieldText);
      }
    }
    return entries;
  }

  public void load(XmlTag jourTag) {
    if(jourTag != null) {
      history = jourTag.getAttributeValue("History");
      examination = jourTag.getAttributeValue("Examination");
      diagnoses = jourTag.getAttributeValue("Diagnoses");
      plans = jourTag.getAttributeValue("Plans");
      chiefComplaint = jourTag.getAttributeValue("ChiefComplaint");
      pastHistory = jourTag.getAttributeValue("PastHistory");
      // Unlike the fields above, these two are read with an explicit empty default.
      medication = jourTag.getAttribute("Medication", "");
      tcmAnalysis = jourTag.getAttribute("TcmAnalysis", "");
    }
  }
}
