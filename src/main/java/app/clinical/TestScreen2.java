/*
 * A developer test screen that lays out a long vertical list of sample buttons, text styles, form
 * controls, spacing panels and a rendered clinical summary, then routes each action string through
 * handleUnknownAction to a helper routine. The actions open other screens, provoke failures (an
 * exception on a background thread, an 11 second block of the calling thread), run patient
 * registry experiments through DatabaseService, ApiClient and SaveEntityJob, time date-time
 * operations, and flip the enabled state of the form controls. The form controls bind by property
 * name ("TestBoolean", "TestDate", "TestText", "Bp"), and those names match the getter/setter
 * pairs on this class. The control fields start null and are assigned only in createLayout, so
 * "Toggle enabled" depends on the layout having been built first.
 */
package app.clinical;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class TestScreen2 extends Screen {

    /**
     * Backing value for the date picker bound to "TestDate". It starts as an empty DateTime rather
     * than null.
     */
    private DateTime testDate = DateTime.empty();
    /**
     * Shared by the switch, the checkbox and the panel switches, which are all bound to
     * "TestBoolean", so changing one changes the value the others read.
     */
    private boolean testBoolean = false;
    /**
     * Backing text for both the single-line and the multi-line field, which are bound to
     * "TestText".
     */
    private String testText = "";
    /**
     * Value edited by the BloodPressureEntry widget that createLayout binds to "Bp".
     */
    private BloodPressure2 bp = new BloodPressure2();
    /**
     * References kept so that "Toggle enabled" can reach these controls. They stay null until
     * createLayout assigns them.
     */
    private LabelledView switchControl = null;
    private LabelledView checkboxControl = null;
    private DatePicker2 dateTimeControl = null;
    private TextInputField singleLineText = null;
    private TextInputField multiLineText = null;
    private RowWrapper clickablePanel = null;
    private RowWrapper testPanel = null;

    public TestScreen2() {
        // The same string is used as the surname-style prefix in the test messages and requests
        // below.
        setTitle("RM");
    }

    /**
     * Looks up patients by one fixed NHS number and deletes every match whose getInsertMode() is
     * true, passing no completion callback to deleteAndRun. An empty result deletes nothing.
     */
    private void deleteUnassignedPatients() {
        String nhs = "9512442159";
        DatabaseService service = DatabaseService.getInstance();
        ArrayList<Patient> r = service.findPatients(0, nhs);

        // The index loop walks the list returned by findPatients and deletes entries one by one.
        // Because it only reads from that list and never removes from it, the indices stay valid.
        for (int i=0; i<r.size(); i++) {
            Patient pat = r.get(i);
            if (pat.getInsertMode()) {
                Logger.log("Found patient with unassigned key for NHS# 9512112159 : "+ pat.getUniqueId());
                pat.deleteAndRun(null);
            }
        }
    }

    /**
     * Sends an asynchronous registration search with fixed demographics: first name "R", surname
     * "M", a fixed date of birth and gender "M". The NHS number is left empty and test patients
     * are excluded. The result arrives only in the callback, after this method has returned.
     */
    private void searchPatients() {
        RegistrationSearchRequest r = new RegistrationSearchRequest();
        r.setFirstName("R");
        r.setSurname("M");
        r.setDateOfBirth(DateTime.of(1980,1,1));
        r.setGender("M");
        r.setNhsNumber("");
        r.setIncludeTestPatients(false);
        ApiClient.sendAsync(r, new Consumer<ServerResponse>() {
            @Override
            public void accept(ServerResponse r) {
                // A status of 0 is treated as success. Any other status makes the dialog report
                // false.
                boolean ok = r.getStatus()==0;
                Dialogs.showLegacyDirect("Server call worked? " + ok);
            }
        },"Searching");
    }

    /**
     * Builds a brand-new patient with a fixed NHS number, gender, name, date of birth and address,
     * attaches one current care episode, and hands the patient to SaveEntityJob. The instance
     * Random object is not read.
     */
    private void registerPatient() {
        Random random = new Random();

        Patient newPatient = new Patient();
        // markNew is called before any fields are set, so the entity starts out as a new record
        // rather than an update.
        newPatient.markNew();
        newPatient.setNhsNumber("9512882159");
        newPatient.setGender("M");
        PersonName2 name = newPatient.getPoObject();
        name.setFirstName("Sam");
        // Adding System.currentTimeMillis() to the surname gives each registration a different
        // surname, as long as two runs do not fall in the same millisecond.
        name.setSurname("Regtest " + System.currentTimeMillis());
        newPatient.setDateOfBirth(DateTime.parse("01/07/2009"));
        newPatient.setAddress(AddressDetails.fromString("Example House, 1 Sample Street, Testtown, AB1 2CD"));

        CareEpisode careEpisode = new CareEpisode();
        // The episode gets its own unique id before it is attached, so the patient can reference
        // it when it is saved.
        careEpisode.generateUniqueId();
        careEpisode.setStart(DateTime.now());
        careEpisode.setCurrent(true);
        // The current user name serves as both the owning and the transferred-to organisation id,
        // so those two fields hold the same value.
        String organisationId = AppState.getUserName();
        careEpisode.setOrganisationId(organisationId);
        careEpisode.setTransferredToOrgId(organisationId);
        careEpisode.setRegistrationType(4096L);
        newPatient.addCareEpisode(careEpisode);

        // The same CareEpisode instance is added to the consents list as well, so both lists hold
        // one shared object.
        newPatient.getConsentsList().add(careEpisode);

        // Ensures the patient has a current event before the save job runs. The returned event is
        // not used here.
        newPatient.getCurrentEventOrCreate();

        SaveEntityJob.save(newPatient);
    }

    /**
     * Logs the search fields of every stored patient. It then finds the patients with a fixed NHS
     * number and loads the insert-mode one as the background patient in Session.
     */
    private void retrievePatient() {
        ArrayList<Patient> r = Patient.loadAll();
        for (int i = 0; i < r.size(); i++) {
            Patient pat = r.get(i);
            Logger.log(pat.getUniqueId() + " search tokens : " + pat.getSearchFields());
        }

        String uniqueId = null;
        ArrayList<Patient> matches = DatabaseService.getInstance().findPatients(0, "9512442159");
        // When several matches are in insert mode, each one overwrites uniqueId, so the last one
        // in list order is the one loaded.
        for (int i = 0; i < matches.size(); i++) {
            Patient pat = matches.get(i);
            if (pat.getInsertMode()) {
                uniqueId = pat.getUniqueId();
                Logger.log("Found patient with unassigned key for NHS# 9512112159 : " + uniqueId);
            }
        }
        // If no match is in insert mode, uniqueId stays null and no patient is loaded.
        if (uniqueId != null) {
            Session.loadBackgroundPatient(uniqueId);
        }
    }

    /**
     * Target of the "FAB" action, which matches the title given to showSnackbarTitle in
     * createLayout.
     */
    private void onFabPressed() {
        Dialogs.showLegacyMessage("FAB pressed");
    }

    /**
     * Static entry point that creates a fresh instance and hands it to ScreenRouter. Each call
     * opens a new screen object.
     */
    public static void launch() {
        Screen r = new TestScreen2();
        ScreenRouter.openScreen(r);
    }

    /**
     * Runs nine named timing loops through DebugScreen.benchmark, each with a count of 100000.
     * Every Runnable adds its result to the shared list al, so the created objects stay referenced
     * until the final size is logged.
     */
    private void runDateTimeBenchmarks() {
        // One list is shared by every benchmark, so its size keeps growing across all nine runs
        // rather than being reset between them.
        final SmartList al = new SmartList(1000000);

        DebugScreen.benchmark("Parsing date times from long", 100000, new Runnable() {
            @Override
            public void run() {
                al.add(DateTime.fromMillis(1641310876000L));
            }
        });

        // dt is built once, outside the timed Runnable, so the "Copying date times" loop measures
        // only copy().
        final DateTime dt = DateTime.fromMillis(1641310876000L);
        DebugScreen.benchmark("Copying date times", 100000, new Runnable() {
            @Override
            public void run() {
                al.add(dt.copy());
            }
        });

        // The same millisecond constant goes through fromMillisLocal here, unlike fromMillis
        // above. The copy benchmark that follows therefore works on a value built the local way.
        final DateTime d = DateTime.fromMillisLocal(1641310876000L);
        DebugScreen.benchmark("Copying dates", 100000, new Runnable() {
            @Override
            public void run() {
                al.add(d.copy());
            }
        });

        // javaDate carries d's millisecond value. The next two benchmarks build a DateTime from it
        // with the constructor and with the fromDate factory, both passing the byte 1, so the two
        // routes can be compared.
        final Date javaDate = new Date(d.getMillis());
        DebugScreen.benchmark("Copying dates - notify", 100000, new Runnable() {
            @Override
            public void run() {
                al.add(new DateTime((byte) 1,javaDate));
            }
        });

        DebugScreen.benchmark("Copying dates - no notify", 100000, new Runnable() {
            @Override
            public void run() {
                al.add(DateTime.fromDate((byte) 1,javaDate));
            }
        });

        // A time-only value parsed from "1100" is built once outside the loop, so only copy() is
        // timed.
        final DateTime time = DateTime.parseTime("1100");
        DebugScreen.benchmark("Copying times", 100000, new Runnable() {
            @Override
            public void run() {
                al.add(time.copy());
            }
        });

        DebugScreen.benchmark("copyAddMillis", 100000, new Runnable() {
            @Override
            public void run() {
                // plusMillis with -1000000 ms gives a value 1,000,000 ms, about 16.7 minutes,
                // before dt. dt itself is passed in unchanged.
                al.add(DateTime.plusMillis(dt,-1000000L));
            }
        });

        DebugScreen.benchmark("PxXmlDateUtil datetimes", 100000, new Runnable() {
            @Override
            public void run() {
                // The same ISO-style string is parsed here with the byte 0 and, in the next
                // benchmark, with the byte 1, so the two modes are timed on identical input.
                al.add(ClinicalDateFormat.parse("2022-01-04T15:41:16.0Z", (byte) 0));
            }
        });

        DebugScreen.benchmark("PxXmlDateUtil dates", 100000, new Runnable() {
            @Override
            public void run() {
                al.add(ClinicalDateFormat.parse("2022-01-04T15:41:16.0Z", (byte) 1));
            }
        });

        // Logs the total number of values added across all nine benchmarks.
        Logger.log("PxSAppTestScreenPJM v size " + al.size());

        DateTime a = DateTime.now();
        // 60000 ms is one minute, so the two logged values should differ by exactly 60 seconds.
        DateTime b = DateTime.plusMillis(a,60000L);
        Logger.log("" + a);
        Logger.log("" + b);
    }

    /**
     * The getters and setters below back the bound property names "Bp", "TestBoolean", "TestDate"
     * and "TestText" used in createLayout.
     */
    public BloodPressure2 getBp() {
        return bp;
    }

    public boolean getTestBoolean() {
        return testBoolean;
    }

    public DateTime getTestDate() {
        return testDate;
    }

    public String getTestText() {
        return testText;
    }

    /**
     * Supplies one toolbar entry, shown only in the overflow menu. Its name "Test" is the action
     * string that handleUnknownAction maps to runDateTimeBenchmarks.
     */
    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        SmartList<MenuEntry> r = new SmartList<MenuEntry>();
        r.add(MenuEntry.createFromName("", "Test", MenuEntry.Visibility.OVERFLOW_ONLY, false));

        return r;
    }

    /**
     * Dispatches an action string by exact, case-sensitive comparison. Recognised actions return
     * true: most of them fall through to the final return, while "Toggle enabled" returns early.
     * Any other string returns false, including the emphasis-name and panel-press commands set in
     * createLayout.
     */
    @Override
    public boolean handleUnknownAction(String action) {

        if (action.equals("Test")) {
            runDateTimeBenchmarks();
        }

        else if (action.equals("Dialog Tester")) {
            DialogTesterScreen c = new DialogTesterScreen();
            ScreenRouter.openScreen(c);
        }

        else if (action.equals("Tabs")) {
            ScreenRouter.openScreen(new TabsDemoScreen());
        }

        else if (action.equals("Uncaught")) {
            // The exception is thrown on a new thread, so it escapes on that thread rather than
            // through this handler, and the handler still returns true.
            new Thread(){
                public void run() {
                    throw new RuntimeException("RM TEST");
                }
            }.start();
        }

        else if (action.equals("Client Frozen")) {
            // Blocks the thread that called the handler for 11000 ms, which is 11 seconds. If it
            // is interrupted, the exception is logged and the branch still returns true.
            try {
                Thread.sleep(11000);
            } catch (InterruptedException e) {
                Logger.logError(e);
            }
        }

        else if (action.equals("BP")) {
            AddBloodPressureScreen.open();
        }

        else if (action.equals("Fluid Targets")) {
            FluidBalanceTargetsScreen.open();
        }

        else if (action.equals("Patient Reg Search")) {
            searchPatients();
        }

        else if (action.equals("Register Pat")) {
            registerPatient();
        }

        else if (action.equals("Delete Pat")) {
            deleteUnassignedPatients();
        }

        else if (action.equals("Retrieve Pat")) {
            retrievePatient();
        }

        else if (action.equals("HTML")) {
            // Uses the current background patient in Session, for example one loaded by "Retrieve
            // Pat". The file name is that patient's correspondence name followed by " - GP
            // Summary.htm".
            Patient currentPatient = Session.getBackgroundPatient();
            String path = currentPatient.getCorrespondenceName() + " - GP Summary.htm";

            File f = new File(path);
            // copyFile is called on f before writeTextFile writes the markup to path, and the
            // launched URL points at the file returned by copyFile, not at path.
            File copy = FileStore2.getInstance().copyFile(f);

            String html = "<html xmlns=\"xhtml:NPfIT:PresentationText\">\n" +
                    "\t<body>\n" +
                    "\t\t<h2 id=\"Title\">General Practice Summary</h2>\n" +
                    "\t\t<h3 id=\"Disclaimer\">Sourced from the patient's General Practice record. This summary may not include all the information pertinent to this patient.</h3>" +
                    "<p id=\"CreateTime\">Summary created: 26 Mar 2020 09:39</p><p id=\"Author\">Created by: DOE, Alex (Mr)</p><p id=\"Practice\">Spine Testing, The Practice, 2 Example Road, Sampletown AB3 4EF</p>\n" +
                    "\t\t<h2 id=\"AllergiesHeader\">Allergies and Adverse Reactions</h2>\n" +
                    "\t\t<table id=\"Allergies\" summary=\"This table includes information about this patient's allergies and adverse reactions\">\n" +
                    "\t\t\t<thead>\n" +
                    "\t\t\t\t<tr>\n" +
                    "\t\t\t\t\t<th>Date</th>\n" +
                    "\t\t\t\t\t<th>Description</th>\n" +
                    "\t\t\t\t\t<th>Certainty</th>\n" +
                    "\t\t\t\t\t<th>Severity</th>\n" +
                    "\t\t\t\t\t<th>Supporting Information</th>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t</thead>\n" +
                    "\t\t\t<tbody>\n" +
                    "\t\t\t\t<tr class=\"oddRow\">\n" +
                    "\t\t\t\t\t<td>26 Oct 2016</td>\n" +
                    "\t\t\t\t\t<td>Allergic reaction NOS</td>\n" +
                    "\t\t\t\t\t<td/>\n" +
                    "\t\t\t\t\t<td/>\n" +
                    "\t\t\t\t\t<td>This patient is only mildly allergic</td>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t\t<tr class=\"evenRow\">\n" +
                    "\t\t\t\t\t<td>23 Nov 2015</td>\n" +
                    "\t\t\t\t\t<td>Lentil Allergy</td>\n" +
                    "\t\t\t\t\t<td/>\n" +
                    "\t\t\t\t\t<td/>\n" +
                    "\t\t\t\t\t<td/>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t</tbody>\n" +
                    "\t\t</table>\n" +
                    "\t\t<h2 id=\"AcuteMedsHeader\">Acute Medications (For the 12 month period 27 Mar 2019 to 26 Mar 2020)</h2>\n" +
                    "\t\t<table id=\"AcuteMeds\" summary=\"This table includes information about this patient's acute medications.\">\n" +
                    "\t\t\t<thead>\n" +
                    "\t\t\t\t<tr>\n" +
                    "\t\t\t\t\t<th>Type</th>\n" +
                    "\t\t\t\t\t<th>Date</th>\n" +
                    "\t\t\t\t\t<th>Medication Item</th>\n" +
                    "\t\t\t\t\t<th>Dosage Instructions</th>\n" +
                    "\t\t\t\t\t<th>Quantity</th>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t</thead>\n" +
                    "\t\t\t<tbody>\n" +
                    "\t\t\t\t<tr class=\"oddRow\">\n" +
                    "\t\t\t\t\t<td>Acute Medication</td>\n" +
                    "\t\t\t\t\t<td>Prescribed: 26 Mar 2020</td>\n" +
                    "\t\t\t\t\t<td>Paracetamol 500mg capsules</td>\n" +
                    "\t\t\t\t\t<td>take two 4 times/day</td>\n" +
                    "\t\t\t\t\t<td>32 capsule</td>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t\t<tr class=\"evenRow\">\n" +
                    "\t\t\t\t\t<td>Acute Medication</td>\n" +
                    "\t\t\t\t\t<td>Prescribed: 26 Mar 2020</td>\n" +
                    "\t\t\t\t\t<td>Paracetamol 60mg suppositories</td>\n" +
                    "\t\t\t\t\t<td>use as directed</td>\n" +
                    "\t\t\t\t\t<td>10 suppository</td>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t\t<tr class=\"evenRow\">\n" +
                    "\t\t\t\t\t<td/>\n" +
                    "\t\t\t\t\t<td colspan=\"4\">***Date Cancelled: 26 Mar 2020, Reason: Prescribing error***</td>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t\t<tr class=\"oddRow\">\n" +
                    "\t\t\t\t\t<td>Acute Medication</td>\n" +
                    "\t\t\t\t\t<td>Prescribed: 25 Mar 2020</td>\n" +
                    "\t\t\t\t\t<td>'55' male urinal LM756200 (DBT Medical Ltd)</td>\n" +
                    "\t\t\t\t\t<td>use as directed</td>\n" +
                    "\t\t\t\t\t<td>1 device</td>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t\t<tr class=\"evenRow\">\n" +
                    "\t\t\t\t\t<td>Acute Medication</td>\n" +
                    "\t\t\t\t\t<td>Prescribed: 25 Mar 2020</td>\n" +
                    "\t\t\t\t\t<td>Aspirin 300mg tablets</td>\n" +
                    "\t\t\t\t\t<td>take 1 or 2 3 times/day</td>\n" +
                    "\t\t\t\t\t<td>60 tablet</td>\n" +
                    "\t\t\t\t</tr>\n" +
                    "\t\t\t</tbody>\n" +
                    "\t\t</table>\n" +
                    "\t</body>\n" +
                    "</html>";

            // Writes the fixed summary markup to path, passing false as the third argument.
            FileUtils2.writeTextFile(html,path,false);

            String url = "file:///" + copy.getAbsolutePath();
            AppFacade.getController().launchApp(url,null,false);
        }

        else if (action.equals("Test FHIR")) {
            // Logs how DateTimes.format renders an empty DateTime.
            Logger.log(DateTimes.format(DateTime.empty()));
        }

        else if (action.equals("Test Notification")) {
            // Produces two notifications. The first goes through saveUserError. The second is
            // created, given type 1 and a message, and saved through DatabaseService.
            Notification2.saveUserError("RM test error");
            Notification2 n2 = Notification2.createNew();
            n2.setType(1);
            n2.setMessage("RM TEST info");

            DatabaseService s = DatabaseService.getInstance();
            s.saveStorable(n2);
        }

        else if (action.equals("FAB")) {
            onFabPressed();
        }

        else if (action.equals("Toggle enabled")) {
            // Each control's enabled flag is flipped on its own, so their states go on differing
            // if they differed before. All of these fields are null until createLayout has run.
            switchControl.setPxEnabled(!switchControl.getPxEnabled());
            checkboxControl.setPxEnabled(!checkboxControl.getPxEnabled());
            dateTimeControl.setPxEnabled(!dateTimeControl.getPxEnabled());
            singleLineText.setPxEnabled(!singleLineText.getPxEnabled());
            multiLineText.setPxEnabled(!multiLineText.getPxEnabled());
            clickablePanel.setPxEnabled(!clickablePanel.getPxEnabled());
            testPanel.setPxEnabled(!testPanel.getPxEnabled());
            return true;
        }

        else {
            return false;
        }

        return true;
    }


    public void setBp(BloodPressure2 bp) {
        this.bp = bp;
    }

    public void setTestBoolean(boolean testBoolean) {
        this.testBoolean = testBoolean;
    }

    public void setTestDate(DateTime testDate) {
        this.testDate = testDate;
    }

    public void setTestText(String testText) {
        this.testText = testText;
    }

    /**
     * Builds the whole screen as one vertical container. In order, it adds the action buttons, an
     * HTML widget, the text-style samples, buttons for every emphasis, the bound form, one panel
     * per Spacing value, and a display of the parsed clinical summary.
     */
    @Override
    public ViewItem createLayout() {

        LayoutContainer content = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        // High Emphasis
        content.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Dialog Tester"));
        // Each label in these two button groups is one of the action strings matched in
        // handleUnknownAction.
        content.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Uncaught"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Tabs"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Client Frozen"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "BP"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Fluid Targets"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Test"));

        // Medium Emphasis
        content.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Patient Reg Search"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Register Pat"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Retrieve Pat"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Delete Pat"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "HTML"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Test FHIR"));
        content.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Test Notification"));

        content.addChild(createHtmlWidgetTx(HtmlText.ofEscaped("<html><b>Sam</b> <i>test</i><br><br>line<br><br></html>")));

        // Groups the text-style samples. Each style appears with short and long text so that line
        // wrapping can be compared.
        RowWrapper text = content.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));

        StyledText heading = text.addChild(createTextLines("Heading",0));
        heading.setStyle(StyledText.TextStyle.HEADING);

        heading = text.addChild(createTextLines("Heading - a few more words.", 0));
        heading.setStyle(StyledText.TextStyle.HEADING);

        StyledText title = text.addChild(createBodyLabel("Title"));
        title.setStyle(StyledText.TextStyle.TITLE);

        title = text.addChild(createTextLines("Title - a few more words.",0));
        title.setStyle(StyledText.TextStyle.TITLE);

        StyledText body = text.addChild(createTextLines("Body - Short test.",0));
        body.setStyle(StyledText.TextStyle.BODY);

        body = text.addChild(createTextLines("Body - Long test: Lorem ipsum dolor sit amet consectetur adipiscing elit In a justo eu nisl vestibulum dapibus Maecenas vulputate bibendum.",0));
        body.setStyle(StyledText.TextStyle.BODY);

        StyledText caption = text.addChild(createTextLines("Caption - this is a short caption",0));
        caption.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);

        caption = text.addChild(createTextLines("Caption - this is a long caption, Lorem ipsum dolor sit amet consectetur adipiscing elit In a justo eu nisl vestibulum.",0));
        caption.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);

        StyledText boldText;
        // Adds one bold sample line for every TextStyle value, labelled with the enum constant's
        // name.
        for (StyledText.TextStyle c : StyledText.TextStyle.values()) {
            boldText = text.addChild(createTextLines(c.name() + " - bold test", 0));
            boldText.setStyle(c);
            boldText.setBold(true);
        }

        // The disabled samples mirror the four styles above, so the enabled and disabled
        // renderings can be compared.
        heading = text.addChild(createBodyLabel("Heading - disabled"));
        heading.setStyle(StyledText.TextStyle.HEADING);
        heading.setPxEnabled(false);

        title = text.addChild(createBodyLabel("Title - disabled"));
        title.setStyle(StyledText.TextStyle.TITLE);
        title.setPxEnabled(false);

        body = text.addChild(createBodyLabel("Body - disabled"));
        body.setStyle(StyledText.TextStyle.BODY);
        body.setPxEnabled(false);

        caption = text.addChild(createBodyLabel("Caption - disabled"));
        caption.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        caption.setPxEnabled(false);

        RowWrapper buttons = content.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));
        // The action string passed here is the emphasis name, and none of the Emphasis names
        // appear in handleUnknownAction. Pressing one of these buttons therefore ends in its final
        // else branch, which returns false.
        for (TextDisplayable.Emphasis c : TextDisplayable.Emphasis.values()) {
            buttons.addChild(createButton(c, c.name(),c.name()));
        }

        for (TextDisplayable.Emphasis c : TextDisplayable.Emphasis.values()) {
            // Repeats each emphasis with a " - disabled" label and disables the button straight
            // after adding it.
            buttons.addChild(createButton(c, c.name()+ " - disabled",c.name())).setPxEnabled(false);
        }

        LayoutContainer extra = buttons.addChild(createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));
        for (TextDisplayable.Emphasis c : TextDisplayable.Emphasis.values()) {
            // Each long-label button is placed with insertChild at index 1 instead of being
            // appended, and 4 is passed to setMaxLineNumber on it.
            extra.insertChild(createButton(c, c.name() + " this si a long button name that should wrap",c.name()),1).setMaxLineNumber(4);
        }

        RowWrapper form = content.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));

        StyledText fieldTitle = form.addChild(createBodyLabel("Enabled/Disabled test"));
        fieldTitle.setStyle(StyledText.TextStyle.TITLE);

        // The switch and the checkbox both bind to "TestBoolean", so flipping one changes the same
        // field the other reads.
        switchControl = form.addChild(createRawLabel("Switch test"));
        switchControl.setSourceProperty("TestBoolean");
        checkboxControl = form.addChild(createLabel("Checkbox test"));
        checkboxControl.setSourceProperty("TestBoolean");
        // The date-time picker reads and writes testDate through the "TestDate" accessor pair.
        dateTimeControl = form.addChild(createDatePicker(DatePicker2.PickerMode.DATE_TIME));
        dateTimeControl.setSourceProperty("TestDate");
        // The single-line and multi-line fields share "TestText", so text typed into one is the
        // same value the other displays.
        singleLineText = form.addChild(createToggleWithHint(false, "single line"));
        singleLineText.setSourceProperty("TestText");
        multiLineText = form.addChild(createToggleWithHint(true, "multi line"));
        multiLineText.setSourceProperty("TestText");
        clickablePanel = form.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));
        clickablePanel.setBackgroundColour(Colour.LIGHT_GREY);
        clickablePanel.addChild(createBodyLabel("clickable panel"));
        // "panel pressed" and "panel long pressed" are not matched in handleUnknownAction, so both
        // reach its final else branch and return false.
        clickablePanel.setActionCommand("panel pressed");
        clickablePanel.setLongPressActionCommand("panel long pressed");

        // A grey container whose own enabled flag is flipped by "Toggle enabled". The controls
        // inside it are not stored in fields, so they are not flipped one by one.
        testPanel = form.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));
        testPanel.setBackgroundColour(Colour.LIGHT_GREY);
        testPanel.addChild(createButton(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Test Button A", "Test Button A"));
        testPanel.addChild(createRawLabel("Test switch")).setSourceProperty("TestBoolean");
        testPanel.addChild(createLabel("Test switch")).setSourceProperty("TestBoolean");
        testPanel.addChild(createInputWithHint("Test chip","test chip"));
        testPanel.addChild(createDatePicker(DatePicker2.PickerMode.DATE_TIME)).setSourceProperty("TestDate");
        // The blood pressure widget is given this screen and bound to "Bp". Its details button is
        // shown but disabled.
        BloodPressureEntry bpWidget = testPanel.addChild(new BloodPressureEntry(this));
        bpWidget.setShowDetailsButton(true);
        bpWidget.setDetailsButtonEnabled(false);
        bpWidget.setSourceProperty("Bp");

        // Triggers the "Toggle enabled" branch, which flips every control stored in a field above.
        form.addChild(createButton(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Toggle enabled","Toggle enabled"));

        RowWrapper spacing;
        RoundedCardView card;

        // One panel for each value from Spacing.getAll(). Every panel holds the same labels,
        // inputs, cards and emphasis buttons and differs only in its item gap.
        for (Spacing c : Spacing.getAll()) {
            spacing = content.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));
            spacing.setItemGap(c);
            spacing.addChild(createBodyLabel(c.toDpString()));
            spacing.addChild(createBodyLabel("2nd label"));
            spacing.addChild(createInputWithHint("Test",""));
            spacing.addChild(createInputWithHint("Test",""));
            card = spacing.addChild(createCard());
            card.setBackgroundColour(Colour.PINK_RED);
            card = spacing.addChild(createCard());
            card.setBackgroundColour(Colour.PINK_RED);
            for (TextDisplayable.Emphasis e : TextDisplayable.Emphasis.values()) {
                spacing.addChild(createButton(e, e.name(), e.name()));
            }
            card = spacing.addChild(createCard());
            card.setBackgroundColour(Colour.PINK_RED);
            card = spacing.addChild(createCard());
            card.setBackgroundColour(Colour.PINK_RED);
        }

        // Container for the rendered summary. It is added before it is filled, so its children
        // appear as the loop below creates them.
        LayoutContainer displayPanel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        content.addChild(displayPanel);

        // Parses the same summary markup used by the "HTML" action and keeps only the direct
        // children of the first body tag.
        ArrayList children = XmlElement.parse("<html xmlns=\"xhtml:NPfIT:PresentationText\">\n" +
                "\t<body>\n" +
                "\t\t<h2 id=\"Title\">General Practice Summary</h2>\n" +
                "\t\t<h3 id=\"Disclaimer\">Sourced from the patient's General Practice record. This summary may not include all the information pertinent to this patient.</h3>" +
                "<p id=\"CreateTime\">Summary created: 26 Mar 2020 09:39</p><p id=\"Author\">Created by: DOE, Alex (Mr)</p><p id=\"Practice\">Spine Testing, The Practice, 2 Example Road, Sampletown AB3 4EF</p>\n" +
                "\t\t<h2 id=\"AllergiesHeader\">Allergies and Adverse Reactions</h2>\n" +
                "\t\t<table id=\"Allergies\" summary=\"This table includes information about this patient's allergies and adverse reactions\">\n" +
                "\t\t\t<thead>\n" +
                "\t\t\t\t<tr>\n" +
                "\t\t\t\t\t<th>Date</th>\n" +
                "\t\t\t\t\t<th>Description</th>\n" +
                "\t\t\t\t\t<th>Certainty</th>\n" +
                "\t\t\t\t\t<th>Severity</th>\n" +
                "\t\t\t\t\t<th>Supporting Information</th>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t</thead>\n" +
                "\t\t\t<tbody>\n" +
                "\t\t\t\t<tr class=\"oddRow\">\n" +
                "\t\t\t\t\t<td>26 Oct 2016</td>\n" +
                "\t\t\t\t\t<td>Allergic reaction NOS</td>\n" +
                "\t\t\t\t\t<td/>\n" +
                "\t\t\t\t\t<td/>\n" +
                "\t\t\t\t\t<td>This patient is only mildly allergic</td>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t\t<tr class=\"evenRow\">\n" +
                "\t\t\t\t\t<td>23 Nov 2015</td>\n" +
                "\t\t\t\t\t<td>Lentil Allergy</td>\n" +
                "\t\t\t\t\t<td/>\n" +
                "\t\t\t\t\t<td/>\n" +
                "\t\t\t\t\t<td/>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t</tbody>\n" +
                "\t\t</table>\n" +
                "\t\t<h2 id=\"AcuteMedsHeader\">Acute Medications (For the 12 month period 27 Mar 2019 to 26 Mar 2020)</h2>\n" +
                "\t\t<table id=\"AcuteMeds\" summary=\"This table includes information about this patient's acute medications.\">\n" +
                "\t\t\t<thead>\n" +
                "\t\t\t\t<tr>\n" +
                "\t\t\t\t\t<th>Type</th>\n" +
                "\t\t\t\t\t<th>Date</th>\n" +
                "\t\t\t\t\t<th>Medication Item</th>\n" +
                "\t\t\t\t\t<th>Dosage Instructions</th>\n" +
                "\t\t\t\t\t<th>Quantity</th>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t</thead>\n" +
                "\t\t\t<tbody>\n" +
                "\t\t\t\t<tr class=\"oddRow\">\n" +
                "\t\t\t\t\t<td>Acute Medication</td>\n" +
                "\t\t\t\t\t<td>Prescribed: 26 Mar 2020</td>\n" +
                "\t\t\t\t\t<td>Paracetamol 500mg capsules</td>\n" +
                "\t\t\t\t\t<td>take two 4 times/day</td>\n" +
                "\t\t\t\t\t<td>32 capsule</td>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t\t<tr class=\"evenRow\">\n" +
                "\t\t\t\t\t<td>Acute Medication</td>\n" +
                "\t\t\t\t\t<td>Prescribed: 26 Mar 2020</td>\n" +
                "\t\t\t\t\t<td>Paracetamol 60mg suppositories</td>\n" +
                "\t\t\t\t\t<td>use as directed</td>\n" +
                "\t\t\t\t\t<td>10 suppository</td>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t\t<tr class=\"evenRow\">\n" +
                "\t\t\t\t\t<td/>\n" +
                "\t\t\t\t\t<td colspan=\"4\">***Date Cancelled: 26 Mar 2020, Reason: Prescribing error***</td>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t\t<tr class=\"oddRow\">\n" +
                "\t\t\t\t\t<td>Acute Medication</td>\n" +
                "\t\t\t\t\t<td>Prescribed: 25 Mar 2020</td>\n" +
                "\t\t\t\t\t<td>'55' male urinal LM756200 (DBT Medical Ltd)</td>\n" +
                "\t\t\t\t\t<td>use as directed</td>\n" +
                "\t\t\t\t\t<td>1 device</td>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t\t<tr class=\"evenRow\">\n" +
                "\t\t\t\t\t<td>Acute Medication</td>\n" +
                "\t\t\t\t\t<td>Prescribed: 25 Mar 2020</td>\n" +
                "\t\t\t\t\t<td>Aspirin 300mg tablets</td>\n" +
                "\t\t\t\t\t<td>take 1 or 2 3 times/day</td>\n" +
                "\t\t\t\t\t<td>60 tablet</td>\n" +
                "\t\t\t\t</tr>\n" +
                "\t\t\t</tbody>\n" +
                "\t\t</table>\n" +
                "\t</body>\n" +
                "</html>").findFirstTag("body").getChildren();

        SmartList displayedText = new SmartList();
        // Each top-level element becomes display content: an h2 becomes a HeadingWidget, a table
        // becomes one card per row or per merged run of rows, and any other element becomes a card
        // showing its value.
        for (int i = 0; i < children.size(); i++) {
            XmlElement element = (XmlElement) children.get(i);
            String name = element.getName();
            if (name.equals("h2")) {
                String value = element.getValue();
                displayedText.add(value);
                HeadingWidget header = new HeadingWidget(this);
                header.setHeading(value);
                displayPanel.addChild(header);
            } else if (name.equals("table")) {
                // Column left out of each row's text
                int skippedColumn = -1;
                // skippedColumn becomes the index of the header whose text equals "Supporting
                // Information", ignoring case, or stays -1 if no header matches. For the allergies
                // headers Date, Description, Certainty, Severity and Supporting Information it
                // becomes 4. The medications table has no such header, so none of its columns is
                // skipped.
                ArrayList headings = element.findFirstTag("thead").findFirstTag("tr").getChildren();
                for (int j = 0; j < headings.size(); j++) {
                    if (((XmlElement) headings.get(j)).getValue().equalsIgnoreCase("Supporting Information")) {
                        skippedColumn = j;
                    }
                }
                ArrayList rows = element.findFirstTag("tbody").getChildren();
                String previousRowClass = "";
                for (int j = 0; j < rows.size(); j++) {
                    XmlElement row = (XmlElement) rows.get(j);
                    ArrayList cellValues = new SmartList();
                    ArrayList cells = row.getChildren();
                    for (int k = 0; k < cells.size(); k++) {
                        if (k != skippedColumn) {
                            String value = ((XmlElement) cells.get(k)).getValue();
                            // Empty cells are left out. A self-closing cell adds nothing, so the
                            // first allergy row joins only its date and description, two lines.
                            // Its supporting text sits in skipped column 4.
                            if (!StringUtils.isEmpty(value)) {
                                cellValues.add(value);
                            }
                        }
                    }
                    String rowText = SmartList.join(cellValues, "\n");
                    // A row without a class attribute gets "" as its class, and such rows are
                    // never merged.
                    String rowClass = row.getAttribute("class", "");
                    // A row with the same class as the one before it is appended to that row's card
                    if (rowClass.equals(previousRowClass) && !StringUtils.isEmpty(rowClass)) {
                        // In the medications table, the cancellation row has the same "evenRow"
                        // class as the suppository row before it. Its text is appended to that
                        // card instead of starting a new one. This relies on the previous card
                        // being the last child of displayPanel, with its text as the card's first
                        // child.
                        String combined = displayedText.pollLast() + "\n" + rowText;
                        displayedText.add(combined);
                        ((StyledText) ((RoundedCardView) displayPanel.getChildren().peekLast()).getChildren().first()).setText(combined);
                    } else {
                        displayedText.add(rowText);
                        RoundedCardView rowCard = createCard();
                        rowCard.setContent(createTextLines(rowText, 0));
                        displayPanel.addChild(rowCard);
                    }
                    // The previous class is updated after every row, so a run of three or more
                    // rows with the same class all merges into the first card of the run.
                    previousRowClass = rowClass;
                }
            } else {
                String value = element.getValue();
                displayedText.add(value);
                RoundedCardView textCard = createCard();
                textCard.setContent(createTextLines(value, 0));
                displayPanel.addChild(textCard);
            }
        }
        // displayedText only mirrors the card texts while the cards are built and is dumped to the log once
        // the loop ends.
        SmartList.dumpVector(displayedText);

        // The "FAB" title matches the action string that handleUnknownAction sends to
        // onFabPressed.
        showSnackbarTitle("FAB", "fab_plus_no_padding");

        return content;
    }

    @Override
    public Object fetchRefreshData() {
        return null;
    }

    /**
     * This screen declares itself not refreshable. fetchRefreshData returns null and
     * onRefreshResult does nothing.
     */
    @Override
    public boolean getRefreshable() {
        return false;
    }

    @Override
    public void onRefreshResult(Object result) {

    }
}
