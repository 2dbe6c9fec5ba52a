/*
 * Builds a demonstration form of text inputs, date and time pickers, numeric inputs and a password
 * field, all in one vertical container. createLayout runs createTextBox twice, once single-line
 * and once multi-line, and keeps the first field of each so that onFilterChanged and isValid can
 * recognise them. Controls name a source property that matches a getter/setter pair on this page,
 * which holds their values. The Save action validates and then logs every held value, which relies
 * on createLayout having already assigned the fields it reads.
 */
package app.clinical;

/**
 * Demonstrates the basic input fields
 */
public final class  TextFieldsPage extends FormPage implements FilterChangeListener {

    public TextFieldsPage() {
        setTitleFormatted("Text Fields");
    }


    /**
     * Adds the demo text fields to t and returns the first one, the only one that registers this
     * page as a data listener. Field4 and Field6 are added only in single-line mode, so
     * single-line mode adds six fields and multi-line mode adds four.
     */
    private TextInputField createTextBox(LayoutContainer t, boolean multiLine) {
        TextInputField firstField = createToggleWithHint(multiLine, "Enabled, suffix");
        firstField.setSourceProperty("Field1");
        firstField.setSuffix("PJMs");
        firstField.addDataListener(this);
        t.addChild(firstField);

        TextInputField textInputField = createToggleWithHint(multiLine, "Disabled");
        textInputField.setSourceProperty("Field2");
        textInputField.setPxEnabled(false);
        t.addChild(textInputField);

        textInputField = createToggleWithHint(multiLine, "Numbers with punctuation, helper text, mandatory");
        textInputField.setSourceProperty("Field3");
        textInputField.setKeyboard(KeyboardLayout.NUMBERS_WITH_PUNCTUATION);
        textInputField.setMandatory(true);
        textInputField.setHelperText("Helper text");
        t.addChild(textInputField);

        if (!multiLine) {
            textInputField = createToggleWithHint(multiLine, "Enabled, A-E only, no word suggestions");
            textInputField.setSourceProperty("Field4");
            // The pattern allows only the letters A to E in any count, so "ABE" and the empty
            // string match but "ABF" does not.
            textInputField.setValidRegexp("[A-E]*");
            t.addChild(textInputField);
        }

        textInputField = createToggleWithHint(multiLine, "Action on click");
        textInputField.setSourceProperty("Field5");
        textInputField.setActionCommand("Text box tapped");
        t.addChild(textInputField);

        if (!multiLine) {
            textInputField = createToggleWithHint(multiLine, "Action on enter");
            textInputField.setSourceProperty("Field6");
            textInputField.setEnterKeyCommand("Text box entered", ImeAction.SEARCH);
            t.addChild(textInputField);
        }

        return firstField;
    }



    /**
     * Starts at Long.MAX_VALUE, outside the 1 to 6 range that the long input in createLayout
     * enforces.
     */
    private long numberLong = Long.MAX_VALUE;
    private double numberDouble = Double.MAX_VALUE;
    private TextInputField textBox1 = null;
    private TextInputField textBox2 = null;
    private PasswordField passwordField = null;


    /**
     * passwordField is assigned only in createLayout, so this must not run before the layout is
     * built. The password text is never logged: a non-empty password is shown as eight asterisks
     * and an empty one as an empty string.
     */
    private void logValues() {
        Logger.log("field1 - " + field1);
        Logger.log("field2 - " + field2);
        Logger.log("field3 - " + field3);
        Logger.log("field4 - " + field4);
        Logger.log("field5 - " + field5);
        Logger.log("field6 - " + field6);
        Logger.log("date - " + date);
        Logger.log("time - " + time);
        Logger.log("dateTime - " + dateTime);
        Logger.log("numberLong - " + numberLong);
        Logger.log("numberDouble - " + numberDouble);
        Logger.log("password - " + (passwordField.getPassword().length > 0 ? "********" : ""));
    }


    @Override
    public void onFilterChanged(DataConnectComponent source) {
        // Only the first field of each createTextBox call registers this listener, and those are
        // the two fields kept in textBox1 and textBox2. Any other source goes to logUnrecognised.
        if (source == textBox1) {
            Logger.log("TextBox1 changed");
        } else if (source == textBox2) {
            Logger.log("TextBox2 changed");
        } else {
            SourcePropertyBinder.logUnrecognised(source);
        }
    }


    private String field1 = ""; private String field2 = ""; private String field3 = "";
    private String field4 = ""; private String field5 = ""; private String field6 = "";

    private DateTime date = DateTime.empty();
    private DateTime time = DateTime.empty();
    private DateTime dateTime = DateTime.empty();

    public DateTime getDate() { return date; }
    public DateTime getDateTime() { return dateTime; }
    public String getField1() { return field1; }
    public String getField2() { return field2; }
    public String getField3() { return field3; }
    public String getField4() { return field4; }
    public String getField5() { return field5; }
    public String getField6() { return field6; }
    public double getNumberDouble() { return numberDouble; }
    public long getNumberLong() { return numberLong; }
    public DateTime getTime() { return time; }

    /**
     * Runs the base validation but ignores its result, then puts the same long error text on both
     * text boxes and returns false in every case. Both boxes must already exist, so it also
     * depends on createLayout.
     */
    @Override
    protected boolean isValid() {
        super.isValid();
        textBox1.setErrorText("This is a really long error so that we can check that it wraps onto multiple lines");
        textBox2.setErrorText("This is a really long error so that we can check that it wraps onto multiple lines");
        return false;
    }


    @Override
    public boolean handleUnknownAction(String action) {

        // "Save" matches the floating action button label set in createLayout. Other actions, such
        // as "Text box tapped" from Field5 or "Text box entered" from Field6, are shown in a
        // message, and every action returns true.
        if (action.equals("Save")) {
            isValid();
            logValues();
        } else {
            Dialogs.showLongMessage(action);
        }
        return true;
    }


    public void setDate(DateTime date) { this.date = date; }
    public void setDateTime(DateTime dateTime) { this.dateTime = dateTime; }
    public void setField1(String field1) { this.field1 = field1; }
    public void setField2(String field2) { this.field2 = field2; }
    public void setField3(String field3) { this.field3 = field3; }
    public void setField4(String field4) { this.field4 = field4; }
    public void setField5(String field5) { this.field5 = field5; }
    public void setField6(String field6) { this.field6 = field6; }
    public void setNumberDouble(double numberDouble) { this.numberDouble = numberDouble; }
    public void setNumberLong(long numberLong) { this.numberLong = numberLong; }
    public void setTime(DateTime time) { this.time = time; }


    @Override
    protected ViewItem createLayout() {
        // The button label is the action string that handleUnknownAction compares against "Save".
        setFloatingActionButtonTx("Save");
        LayoutContainer t = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        // Text boxes
        t.addChild(createBodyLabel("Single line"));
        // Kept so that onFilterChanged and isValid can tell this field apart from the multi-line
        // one.
        textBox1 = createTextBox(t, false);

        t.addChild(createBodyLabel("Multi line"));
        textBox2 = createTextBox(t, true);

        // Other widgets
        t.addChild(createBodyLabel("Other widgets"));
        DatePicker2 datePicker2 = createDatePickerWithHint(DatePicker2.PickerMode.DATE, "Date Picker");
        datePicker2.setSourceProperty("Date");
        datePicker2.setMandatory(true);
        t.addChild(datePicker2);

        datePicker2 = createDatePickerWithHint(DatePicker2.PickerMode.TIME, "Time Picker");
        datePicker2.setSourceProperty("Time");
        datePicker2.setMandatory(true);
        t.addChild(datePicker2);

        datePicker2 = createDatePickerWithHint(DatePicker2.PickerMode.DATE_TIME, "Date Time Picker");
        datePicker2.setSourceProperty("DateTime");
        datePicker2.setMandatory(true);
        t.addChild(datePicker2);

        LongEditApi longEdit = createIntegerInputWithHint("Number Long between 1 and 6");
        longEdit.setSourceProperty("NumberLong");
        longEdit.setMandatory(true);
        // Bounds are inclusive ranges of 1 to 6 here and 4.0 to 12.0 for the double input below,
        // matching their hint texts.
        longEdit.setMinimum(1L);
        longEdit.setMaximum(6L);
        t.addChild(longEdit);


        NumberField numberEdit = createNumberInputWithHint("Number Double between 4 and 12, 3dp");
        numberEdit.setSourceProperty("NumberDouble");
        numberEdit.setMandatory(true);
        numberEdit.setDecimalPlaces(3);
        numberEdit.setSuffix("Kg");
        numberEdit.setMinimum(4.0);
        numberEdit.setMaximum(12.0);
        t.addChild(numberEdit);

        // Password
        passwordField = createPasswordField("Password");
        t.addChild(passwordField);

        return t;
    }
}
