/*
 * A date question read from and written to XML, keeping its Type attribute alongside the base
 * fields. Type decides whether the control it builds picks a date only or a date and time. Each
 * new response starts as a DateAnswer holding an empty value.
 */
package app.clinical;

public class DateQuestion extends Question {
    private String type = null;

    @Override
    public void loadFields(XmlTag xmlTag) {
        super.loadFields(xmlTag);
        this.type = xmlTag.getAttributeValue("Type");
    }

    @Override
    public void saveFields(XmlTag xmlTag) {
        super.saveFields(xmlTag);
        xmlTag.setAttribute("Type", this.type);
    }

    @Override
    public QuestionItem2 newResponse() {
        DateAnswer dateAnswer = new DateAnswer(this.type);
        dateAnswer.setQuestion(this);
        dateAnswer.setAnswerValue(DateTime.empty());
        return dateAnswer;
    }

    @Override
    public ViewItem createUnsupportedControl(Screen screen, QuestionItem2 questionItem2) {
        DatePicker2.PickerMode pickerMode = DatePicker2.PickerMode.DATE;
        if (isDateAndTime()) {
            pickerMode = DatePicker2.PickerMode.DATE_TIME;
        }
        DatePicker2 createDatePicker = screen.createDatePicker(pickerMode);
        createDatePicker.setSourceObject(questionItem2);
        createDatePicker.setSourceProperty("AnswerValue");
        createDatePicker.setMandatory(isMandatory());
        createDatePicker.setAllowFuture(true);
        return createDatePicker;
    }

    /**
     * A response counts as visible only while its answer value is empty. Once a date is set, this
     * returns false.
     */
    @Override
    public boolean isVisibleFor(QuestionItem2 questionItem2) {
        return DateTime.isEmptyValue(((DateAnswer) questionItem2).getAnswerValue());
    }

    public boolean isDateAndTime() {
        // The comparison is literal and case-sensitive, so a null or any other type gives a
        // date-only picker.
        return "DateAndTime".equals(this.type);
    }

    @Override
    public String getTagName() {
        return "Date";
    }
}
