package app.clinical;

import java.io.File;
import java.io.IOException;

/**
 * Saves one or more HTML records to file.
 */
public class RecordExporter
{
    /**
     * These colours are inserted into the CSS built in buildHtml.
     */
    private static String borderColor = "#474747";
    private static String headingColor = "#335891";

    private static void appendSummary(StringBuilder builder, Describable records)
    {
        String title = records.getTitle();
        // The date shown is the time of export, not a date taken from the record.
        DateTime essDate = DateTime.now();
        String dateFormatted = essDate.formatDateTime();

        builder.append("<table width=100% class=\"innertable\"><td><center><h1>");
        builder.append(SessionManager.getVersion());
        builder.append(" - ");
        builder.append(title);
        builder.append("</h1>");

        String subTitle = Localizer.formatObjectInContext(
            "Produced on {0}", "Parameter is a date", dateFormatted);

        builder.append(subTitle);
        builder.append("</center></td></table><br>");

        builder.append("<table width=100%><td><table class=\"innertable\">");

        // The foreground patient must be present. The summary always describes that patient,
        // whatever record is passed.
        Patient patient = Session.getForegroundPatient();
        PersonName2 pxPerson = patient.getPoObject();
        String name = pxPerson.getFullName();
        String phone = patient.getCoreValue();
        String dob = patient.getDobFormatted();
        String gender = patient.getGenderDisplay();
        String address = patient.getAddressHtml();
        // The name label is translated with a patient context. The other labels are translated
        // through appendField.
        appendRow(builder, Localizer.translateInContext("Name", "Patient Name"), name);
        appendField(builder, "Date of birth", dob);
        appendField(builder, "Gender", gender);
        appendField(builder, "Telephone", phone);
        appendField(builder, "Address", address);

        builder.append("</table></td></table>");
    }

    private static void appendRow(
        StringBuilder builder, String name, String value)
    {
        // A 1% width with nowrap keeps the label column as narrow as its text.
        builder.append("<tr><td style=\"width:1%\" nowrap><b>");
        builder.append(name);
        builder.append(": </b></td><td>");
        // Values are appended as they are, so any HTML they hold, such as the address, is rendered
        // rather than shown as text.
        builder.append(value);
        builder.append("</td></tr>");
    }

    private static void appendField(
        StringBuilder builder, String name, String value)
    {
        appendRow(builder, Localizer.translateSimple(name), value);
    }

    /**
     * Writes the given text to a file in the background.
     *
     * @param onCallback called with the exported file once the export has finished
     */
    public static void exportToFile(String name, String contents, final Consumer<File> onCallback)
    {
        // The full contents are written to the log.
        Logger.logAll("Exporting to file [", contents, "]");

        Provider<File> activity = new Provider<File>()
        {
            @Override
            public File get()
            {
                // Runs on a background task. The returned file, possibly null, is handed to
                // onCallback.
                FileStore2 fileStore = FileStore2.getInstance();
                return fileStore.resolveFile(name, contents);
            }
        };

        BackgroundTasks.executeWithTag(activity, onCallback, Localizer.translateSimple("Exporting..."),
                "Exporting file");
    }

    /**
     * Exports the record as an HTML document to a file in the background.
     *
     * @param record the record to export
     * @param onCallback called with the exported file once the export has finished
     */
    public static void exportRecord(final Describable record, final Consumer<File> onCallback)
    {
        // The HTML is built on the calling thread, before the background task starts.
        final String name = buildHtml(record);
        final String description = record.getDescription();

        Logger.logAll("Exporting to file [", description, "]");

        Provider<File> activity = new Provider<File>()
        {
            @Override
            public File get()
            {
                FileStore2 fileStore = FileStore2.getInstance();
                return fileStore.resolveFile(name, description);
            }
        };

        BackgroundTasks.executeWithTag(activity, onCallback, Localizer.translateSimple("Exporting..."),
                "Exporting file");
    }

    /**
     * Exports the text to a file and saves the file's bytes, showing the error
     * message if that fails.
     *
     * @param errorMessage the message shown if the file could not be saved
     */
    public static void saveFileToRecords(
        String name, String contents, final String errorMessage)
    {
        exportToFile(name, contents, new Consumer<File>()
        {
            @Override
            public void accept(File file)
            {
                boolean saved = false;

                // A null file and an IOException end the same way: the error message is shown.
                if (file != null)
                {
                    try
                    {
                        byte[] data = FileStore.readFile(file);
                        AppFacade.getController().saveBytes(file.getName(), data);
                        saved = true;
                    }
                    catch (IOException e)
                    {
                        Logger.logError(e);
                    }
                }

                if (!saved)
                {
                    Dialogs.showLegacyDefault(errorMessage);
                }
            }
        });
    }

    /**
     * Exports the record as an HTML file and saves the file's bytes, showing
     * the error message if that fails.
     *
     * @param record the record to export
     * @param errorMessage the message shown if the file could not be saved
     */
    public static void saveRecord(final Describable record, final String errorMessage)
    {
        exportRecord(record, new Consumer<File>()
        {
            @Override
            public void accept(File file)
            {
                boolean saved = false;

                if (file != null)
                {
                    try
                    {
                        byte[] data = FileStore.readFile(file);
                        AppFacade.getController().saveBytes(file.getName(), data);
                        saved = true;
                    }
                    catch (IOException e)
                    {
                        Logger.logError(e);
                    }
                }

                if (!saved)
                {
                    Dialogs.showLegacyDefault(errorMessage);
                }
            }
        });
    }

    /**
     * Retrieve the HTML that represents the specified record.
     *
     * @param record the record to be exported
     *
     * @return the HTML for the record
     */
    public static String buildHtml(Describable record)
    {
        StringBuilder builder = new StringBuilder("<HTML>");

        // The innertable class removes borders, so the header tables print without grid lines.
        builder.append("<style type=\"text/css\">html * {font-family: sans-serif;font-size: 9pt;}" +
                "table {border-collapse: collapse;}table, th, td {border: 1px solid " + borderColor + " }" +
                "th, td {vertical-align: top; padding: 3px;}.innertable, .innertable  th, .innertable td {border: none; }" +
                "h1 {color: " + headingColor + "; font-size: 14pt;}" + "h2 {color: " + headingColor + "; font-size: 10pt;}</style>");

        // The patient summary always comes before the record's own content.
        appendSummary(builder, record);
        record.appendTo(builder);

        return builder.toString();
    }

    /**
     * Returns the localised label of an exported record.
     */
    public static String getFileLabel()
    {
        // The context text tells translators where this word is used.
        String fileLabel = Localizer.translateInContext("Record", "Name of HTML record when exported by email");

        return fileLabel;
    }
}
