/*
 * Answer to a numeric reading question, holding an optional Float stored in the numericReading
 * attribute. appendExtra renders it as HTML: the code's description, then the value. When a
 * NumberValidator exists for the code, its decimal places and units are applied. getAnswers turns
 * the reading into one coded QuestionAnswer and also stores that list on the question.
 */
package app.clinical;

public class NumericAnswer extends QuestionItem2 {
    private Float numericAnswer = null;

    @Override
    public void appendExtra(StringBuilder sb) {
        String numericCode = ((NumericReadingQuestion) getQuestion()).getNumericCode();
        NumberValidator validator = NumberValidator.forCode(numericCode);
        String descriptionText = ReadCode.findByCode(numericCode).getDescriptionText();
        sb.append("<b>");
        sb.append(HtmlEntities.encodeHtml(descriptionText));
        sb.append("</b>: ");
        if (validator != null) {
            String formatNumber = Diagnosis.formatNumber(Long.valueOf(validator.getDecimalPlaces()), this.numericAnswer);
            sb.append(HtmlEntities.encodeHtml(formatNumber));
            sb.append(" ");
            sb.append(HtmlEntities.encodeHtml(validator.getUnits()));
            return;
        }
        sb.append(this.numericAnswer);
    }

    @Override
    public void readSubclassFields(XmlTag xmlTag) {
        // A missing attribute defaults to NaN, which is stored as null, so an absent reading stays
        // absent instead of becoming zero.
        float reading = xmlTag.getFloatOr("numericReading", Float.NaN);
        this.numericAnswer = Float.isNaN(reading) ? null : Float.valueOf(reading);
    }

    @Override
    public SmartList<QuestionAnswer> getAnswers() {
        NumericReadingQuestion numericReadingQuestion = (NumericReadingQuestion) getQuestion();
        // With no question or no reading, an empty list is returned and the question's stored
        // answers are left as they were.
        if (numericReadingQuestion == null || this.numericAnswer == null) {
            return new SmartList<>();
        }
        QuestionAnswer questionAnswer = new QuestionAnswer();
        String numericCode = numericReadingQuestion.getNumericCode();
        ReadCode findByCode = ReadCode.findByCode(numericCode);
        AddableItem item = new AddableItem(findByCode, this.numericAnswer.floatValue());
        questionAnswer.setCtv3Codes(new SmartList<>(item));
        NumberValidator validator = NumberValidator.forCode(numericCode);
        if (validator != null) {
            questionAnswer.setAnswerText(this.numericAnswer + " " + validator.getUnits());
        } else {
            questionAnswer.setAnswerText("" + this.numericAnswer);
        }
        SmartList<QuestionAnswer> smartList = new SmartList<>(questionAnswer);
        // Side effect: every call replaces the question's answers with this new list.
        numericReadingQuestion.setAnswers(smartList);
        return smartList;
    }

    public Float getNumericAnswer() {
        return this.numericAnswer;
    }

    /**
     * Double.MAX_VALUE stands for no reading, and setNumericAnswerAsDouble maps it back to null.
     * Going through the decimal string keeps the printed value, so 0.1f becomes 0.1 rather than
     * 0.10000000149011612.
     */
    public double getNumericAnswerAsDouble() {
        Float f = this.numericAnswer;
        if (f == null) {
            return Double.MAX_VALUE;
        }
        return Double.parseDouble(f.toString());
    }

    @Override
    public void writeSubclassFields(XmlTag xmlTag) {
        xmlTag.setFloatObject("numericReading", this.numericAnswer);
    }

    public void setNumericAnswer(Float f) {
        this.numericAnswer = f;
    }

    public void setNumericAnswerAsDouble(double d) {
        this.numericAnswer = d == Double.MAX_VALUE ? null : Float.valueOf(Float.parseFloat(Double.toString(d)));
    }

    @Override
    public String getTagName() {
        return "AnswerNumericReading";
    }
}
