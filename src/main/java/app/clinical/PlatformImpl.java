package app.clinical;

/**
 * The platform view that shows one screen. The screen builds its layout from the widgets created
 * here, and sets its title, floating action button and refresh state through it. The platform
 * attaches itself with Screen.setPlatformImpl.
 */
public interface PlatformImpl
{
    void setTitle(String title);

    Object getDrawerButton();

    Object getFloatingActionButton();

    /**
     * Sets the floating action button's title and icon, and the command its press sends.
     */
    void showSnackbar(String title, String iconName, String actionCommand);

    void setFabVisible(boolean visible);

    /**
     * Shows the refresh indicator; refreshView hides it again.
     */
    void reload();

    void refreshView();

    /**
     * Reloads every widget's value from its source.
     */
    void refresh();

    void resume();

    void finish();

    void close();

    /**
     * Scrolls to the widget.
     */
    void addWidget(ViewItem widget);

    int getWidgetWidth(ViewItem widget);

    boolean hasNativeFeature();

    TextDisplayable createTextDisplayable(TextDisplayable.Emphasis emphasis);

    StyledText createStyledText();

    LabelledView createLabelledView();

    LabelledView createRawLabelledView();

    RoundedCardView createRoundedCard();

    LayoutContainer createLayoutContainer();

    IconWidget createIconWidget(boolean circular);

    FormField createFormField(boolean dropDown);

    BarcodeControl createBarcodeControl();

    DatePicker2 createDatePicker(DatePicker2.PickerMode mode);

    PlaceholderView createPlaceholderView();

    DateRangePicker createDateRangePicker();

    PasswordField createPasswordField();

    <X, Y> ChartView<X, Y> createChartView(Class<X> xClass, Class<Y> yClass);

    ZoomableCanvas createInputWidget();

    TextInputField createTextInputField(boolean multiline);

    <T> ListView2<T> createListView(ListAdapter<? extends ViewItem, T> listAdapter);

    TextControl createTextControl();

    ReadCodeFieldControl createTextField();

    ItemListView createItemListView();

    IndexedComponent createIndexedComponent();

    MandatoryInputField createMandatoryInputField();

    NumberField createNumberField();

    LongEditApi createLongEdit();

    ScreenContainer createScreenContainer(ScreenContainer.TabStyle tabStyle);

    AdapterWidget createAdapterWidget();

    BrowserScreen createBrowser();

    PatientSection createPatientSection();
}
