/*
 * A compound widget that shows a value label, optional title, info and expand icons, two captions
 * and a chart over value types X and Y. createLayout builds the widget tree and keeps its parts in
 * fields, which the setters then change. onButtonPressed routes icon actions by their action code.
 * The static helpers toFloat and convertFloat map dates and numbers to chart floats and back,
 * storing dates as seconds relative to epochOffset.
 */
package app.clinical;

public class LabelledValueField<X, Y> extends AbstractCompoundWidget {
    /**
     * Computed once when the class loads: the current time in seconds minus 16,000,000. A date at
     * load time maps to about 16,000,000 rather than the full epoch-second count, where a float's
     * resolution is coarser. The offset changes with each launch, so floats from different runs
     * are not comparable.
     */
    static public final long epochOffset = System.currentTimeMillis()/1000-16000000;

    private Class<X> valueType = null;
    private Class<Y> unitType = null;
    private String infoText = "";

    private StyledText valueLabel = null;
    private StyledText firstCaption = null;
    private StyledText secondCaption = null;
    private ChartView<X, Y> valueWidget = null;
    private IconWidget expandIcon = null;
    private IconWidget titleIcon = null;
    private IconWidget infoIcon = null;
    private LayoutContainer detailsRow = null;

    public LabelledValueField(Screen screen, final Class<X> valueType, final Class<Y> unitType) {
        super(screen);
        this.valueType = valueType;
        this.unitType = unitType;
        initLayout();
    }

    private void showInfo() {
        Dialogs.showLegacyDefaultKeyed(infoText);
    }

    private void toggleExpand() {
        GraphViewerScreen.openGraphViewer(this);
    }

    static public float toFloat(final Object value) {
        // Example: a DateTime exactly at class load maps to 16,000,000.0, with milliseconds
        // dropped by the integer division. A Number gives floatValue(), and any other type logs a
        // warning and gives 0.
        if (value instanceof DateTime)
            return (float) (((DateTime) value).getTimeMillis()/1000 - epochOffset);
        else if(value instanceof Number)
            return ((Number) value).floatValue();
        Logger.logWarning("Unexpected type: " + value.getClass());
        return 0;
    }

    static public <T> T convertFloat(final float value, final Class<T> clazz) {
        // Inverse of toFloat: the fraction is dropped, the offset is added back and the result is
        // scaled to milliseconds. So 16,000,000f maps back to the load time rounded down to a
        // whole second. An unsupported class gives null.
        if (clazz.equals(DateTime.class))
            return (T) DateTime.fromTimeMillis(((long) value + epochOffset)*1000);
        else if (clazz.equals(Float.class))
            return (T) (new Float(value));
        else if (clazz.equals(Integer.class))
            return (T) (new Integer((int) value));
        Logger.logWarning("Unexpected type: " + clazz);
        return null;
    }

    public CharSequence getValueText() {
        return valueLabel.getText();
    }

    public void setDimensions(final int width, final int height) {
        valueWidget.setPadding(width, height);
    }

    public void setInfo(final String text) {
        // The info icon is visible only for non-empty text, and showInfo shows whatever text was
        // last set.
        infoIcon.setVisible(!StringUtils.isNullOrEmpty(text));
        infoText = text;
    }

    public void setExpandVisible(final boolean b) {
        expandIcon.setVisible(b);
    }

    public void setDetailsVisible(final boolean b) {
        detailsRow.setVisible(b);
    }

    public void setFirstCaption(final CharSequence text) {
        firstCaption.setTextOrHide(text);
    }

    public void setSecondCaption(final CharSequence text) {
        secondCaption.setTextOrHide(text);
    }

    public void setValueText(final CharSequence text) {
        valueLabel.setTextOrHide(text);
    }

    @Override
    public boolean onButtonPressed( final String actionCode ) {
        // Returns true when the code is "expand", "TitleIcon" or "info" and false for any other
        // code.
        if( actionCode.equals( "expand" ) )
            toggleExpand();
        else if( actionCode.equals( "TitleIcon" ) )
            handleTitleIconClick();
        else if( actionCode.equals( "info" ) )
            showInfo();
        else
            return false;
        return true;
    }

    protected void setTitleIcon( final String iconId ) {
        if( StringUtils.isNullOrEmpty( iconId ) ) titleIcon.setVisible( false );
        else
        {
            titleIcon.setVisible( true );
            titleIcon.setImage( iconId );
        }
    }

    protected void handleTitleIconClick() { throw null; }

    @Override
    protected ActionContainer createLayout( final Screen screen ) {
        // The root column holds detailsRow, both captions and the chart. detailsRow holds valueRow
        // and the info and expand icons.
        final LayoutContainer root = screen.createPanel( LayoutContainer.Orientation.VERTICAL );

        detailsRow = screen.createHorizontalPanel( LayoutContainer.Orientation.HORIZONTAL );
        detailsRow.setStretchColumn(1);
        root.addChild( detailsRow );

        final LayoutContainer valueRow = screen.createHorizontalPanel( LayoutContainer.Orientation.HORIZONTAL );
        valueRow.setStretchColumn( 3 );
        detailsRow.addChild( valueRow );

        valueRow.addChild( valueLabel = screen.createBodyText() );
        valueRow.addChild( titleIcon = screen.createImageButton( "info", IconWidget.IconSize.SMALL, IconWidget.IconColour.PRIMARY ) );
        // The action code must match the "TitleIcon" branch in onButtonPressed. The icon stays
        // hidden until setTitleIcon receives a non-empty id.
        titleIcon.setOnAction( "TitleIcon", this );
        titleIcon.setVisible( false );
        valueRow.addChild( screen.createBodyText() );

        infoIcon = screen.createImage( 20, 20, "info_circle" );
        infoIcon.setOnAction( "info", this );
        detailsRow.addChild( infoIcon );
        // Kept hidden until setInfo receives non-empty text.
        infoIcon.setVisible( false );

        expandIcon = screen.createImage( 20, 20, "expand" );
        expandIcon.setOnAction( "expand", this );
        detailsRow.addChild( expandIcon );

        (firstCaption = screen.createBodyText()).setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        root.addChild( firstCaption );

        (secondCaption = screen.createBodyText()).setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        root.addChild( secondCaption );


        // The chart is stored in valueWidget, which setDimensions, setPxEnabled, copyTo and
        // fillWidth all use, so none of them may run before the layout is built.
        root.addChild( valueWidget = screen.createChart(valueType, unitType) );

        return root;
    }

    @Override
    public void setPxEnabled(final boolean b) {
        super.setPxEnabled(b);
        // The enabled state is also passed to the chart, since the superclass call alone does not
        // reach it.
        valueWidget.setPxEnabled(b);
    }

    /**
     * Copies the value text, both captions, expand visibility and the chart contents. Info text
     * and the title icon are not copied.
     */
    protected void copyTo(final LabelledValueField w) {
        w.setValueText(getValueText());
        w.setFirstCaption(getFirstCaption());
        w.setSecondCaption(getSecondCaption());
        w.setExpandVisible(isExpandVisible());
        valueWidget.copyTo(w.valueWidget);
    }

    public LabelledValueField<X, Y> createCopy(final Screen s) {
        throw null;
    }

    public void fillWidth() {
        ((LayoutContainer) this.getLayout()).setStretchColumn(4);
        valueWidget.setPadding(-1, -1);
    }

    public ChartView getValueWidget() {
        return valueWidget;
    }

    public boolean isExpandVisible() {
        return expandIcon.getVisible();
    }

    public CharSequence getFirstCaption() {
        return firstCaption.getText();
    }

    public CharSequence getSecondCaption() {
        return secondCaption.getText();
    }

    static public float divide(final float value1, final float value2) {
        // Plain float division, so a zero divisor gives infinity or NaN rather than an exception.
        return value1/value2;
    }
}
