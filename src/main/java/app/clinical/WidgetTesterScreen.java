/*
 * Test screen that stacks many input and display widgets in a vertical panel, binds most of them
 * to bean properties of this screen, and echoes each data change and button press into an output
 * label. Binding works by property name: addBoundWidget sets the source property, and
 * onFilterChanged calls the matching getter by reflection to show the current value. showFabButton
 * attaches the screen as data listener to direct children and hideFabButton detaches it, then
 * fills both combo boxes with sample entries. Four buttons set, blank or null the error text on
 * the direct ErrorField children.
 */
package app.clinical;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public class WidgetTesterScreen extends Screen implements FilterChangeListener{
   /**
    * These fields back the bound widgets. Each has a getter and setter whose name after get or set
    * equals the source property given in createLayout.
    */
   private String multilineText = "";
   private String singlelineText = "";
   private String multilineText2 = "";
   private String singlelineText2 = "";
   private boolean switchState = false;
   private boolean checkboxState = false;
   private String comboBoxValue = "";
   private String searchableComboBoxValue = "";
   private DateTime date = DateTime.today();
   private DateTime dateTime = DateTime.currentDateTime();
   private DateTime time = DateTime.now();
   private double numberDouble = Double.MAX_VALUE;
   private long numberLong = Long.MAX_VALUE;
   private DateTime compactDate = DateTime.today();
   private MultiLexDrug drug = null;
   private ReadCode readcode = null;
   private String actionCommandTextBox = "";
   
   /**
    * layout stays null until createLayout runs. addWidget, applyErrorText and both FAB handlers
    * use it, so they need createLayout to have run first.
    */
   private LayoutContainer layout = null;
   private StyledText outputLabel = null;
   private FormField comboBox = null;
   private FormField searchableComboBox = null;
   
   public WidgetTesterScreen(){
      setTitleFormatted("Widget tester");
   }
   
   
   @SuppressWarnings("unchecked")
   private <T extends ViewItem & DataConnectComponent> T addBoundWidget(String fieldName, T item){
      DataConnectComponent dataBinder = item;
      dataBinder.setSourceProperty(fieldName);
      return addWidget((T)dataBinder);
   }
   
   /**
    * The layout must already exist, so this works only from createLayout onwards.
    */
   private <T extends ViewItem> T addWidget(T item){
      layout.addChild(item);
      return item;
   }
   
   public static void show(){
      ScreenRouter.openScreen(new WidgetTesterScreen());
   }
   
   private void applyErrorText(String errorText){
      // Only direct children of the layout change. ErrorField controls inside nested panels keep
      // their error text.
      for (ViewItem item : layout.getChildren()){
         if (item instanceof ErrorField) {
            ErrorField control = (ErrorField) item;
            control.setErrorText(errorText);
         }
      }
   }

   @Override
   public void onFilterChanged(DataConnectComponent component) {
      String componentName = component.getSourceProperty();
      DateTime now = DateTime.now();
      String dateText = now.formatPattern("HH:mm:ss.SSS");
      String text;
      try {
         Method callMethod = getClass().getMethod("get" + componentName);
         Object result = callMethod.invoke(this);
         text = String.valueOf(result);
      } catch (Exception e) {
         text = "Exception occurred getting value - " + e.getMessage();   
      }
      // The label shows the event kind, the time, the property name and the value, one per line.
      outputLabel.setText("Data changed\n" + dateText + "\n" + componentName + "\n" + text);
   }
   
   @Override   
   public void hideFabButton() {
      super.hideFabButton();
      
      // Listener removal here, and registration in showFabButton, walk only direct children of the
      // layout, so a widget nested inside a panel never reports changes.
      ArrayList<ViewItem> items = layout.getChildren();
      for (int i = 0; i < items.size(); i++){
         ViewItem item = items.get(i);
         if(item instanceof DataConnectComponent){
            ((DataConnectComponent) item).removeDataListener(this);
         }
      }
      
      PairList<String> listData = new PairList<String>();
      // Each hide refills both combo boxes with twenty pairs, "Data n" with "Display n" for n from
      // 1 to 20. This needs comboBox and searchableComboBox to have been set by createLayout.
      for(int i = 1; i <= 20; i++){
         listData.addItem("Data " + i, "Display " + i);
      }
      comboBox.setListData(listData);
      searchableComboBox.setListData(listData);
   }
   
   @Override
   public void showFabButton() {
      super.showFabButton();
      ArrayList<ViewItem> items = layout.getChildren();
      for (int i = 0; i < items.size(); i++) {
         ViewItem item = items.get(i);
         if (item instanceof DataConnectComponent) {
            ((DataConnectComponent) item).addDataListener(this);
         }
      }
   }
   
   public String getActionCommandTextBox() {
      return actionCommandTextBox;
   }
   public boolean getCheckboxState() {
      return checkboxState;
   }
   public String getComboBoxValue() {
      return comboBoxValue;
   }
   public DateTime getCompactDate() {
      return compactDate;
   }
   public DateTime getDate() {
      return date;
   }
   public DateTime getDateTime() {
      return dateTime;
   }
   public MultiLexDrug getDrug() {
      return drug;
   }
   public String getMultilineText() {
      return multilineText;
   }
   public String getMultilineText2() {
      return multilineText2;
   }
   public double getNumberDouble() {
      return numberDouble;
   }
   public long getNumberLong() {
      return numberLong;
   }
   public ReadCode getReadcode() {
      return readcode;
   }
   public String getSearchableComboBoxValue() {
      return searchableComboBoxValue;
   }
   public String getSinglelineText() {
      return singlelineText;
   }
   public String getSinglelineText2() {
      return singlelineText2;
   }
   public boolean getSwitchState() {
      return switchState;
   }
   public DateTime getTime() {
      return time;
   }
   
   @Override
   public boolean handleUnknownAction(String actionCommand) {
      outputLabel.setText("Button pressed\n" + actionCommand);
      if (actionCommand.equals("Set error 1 line")){
         applyErrorText("Short error text");
      }else if (actionCommand.equals("Set error 4 lines")){
         applyErrorText("Multiple\nlines\nof\nerror");
      }else if (actionCommand.equals("Set error blank")){
         applyErrorText("");   
      }else if (actionCommand.equals("Set error null")){
         applyErrorText(null);   
      }
      return true;
   }
   
   public void setActionCommandTextBox(String actionCommandTextBox) {
      this.actionCommandTextBox = actionCommandTextBox;
   }
   public void setCheckboxState(boolean checkboxState) {
      this.checkboxState = checkboxState;
   }
   public void setComboBoxValue(String comboBoxValue) {
      this.comboBoxValue = comboBoxValue;
   }
   public void setCompactDate(DateTime compactDate) {
      this.compactDate = compactDate;
   }
   public void setDate(DateTime date) {
      this.date = date;
   }
   public void setDateTime(DateTime dateTime) {
      this.dateTime = dateTime;
   }
   public void setDrug(MultiLexDrug drug) {
      this.drug = drug;
   }
   public void setMultilineText(String multilineText) {
      this.multilineText = multilineText;
   }
   public void setMultilineText2(String multilineText2) {
      this.multilineText2 = multilineText2;
   }
   public void setNumberDouble(double numberDouble) {
      this.numberDouble = numberDouble;
   }
   public void setNumberLong(long numberLong) {
      this.numberLong = numberLong;
   }
   public void setReadcode(ReadCode readcode) {
      this.readcode = readcode;
   }
   public void setSearchableComboBoxValue(String searchableComboBoxValue) {
      this.searchableComboBoxValue = searchableComboBoxValue;
   }
   public void setSinglelineText(String singlelineText) {
      this.singlelineText = singlelineText;
   }
   public void setSinglelineText2(String singlelineText2) {
      this.singlelineText2 = singlelineText2;
   }
   public void setSwitchState(boolean switchState) {
      this.switchState = switchState;
   }
   public void setTime(DateTime time) {
      this.time = time;
   }

   @Override
   public ViewItem createLayout() {
      layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

      {
         // outputLabel is kept in a field so that onFilterChanged and handleUnknownAction can
         // write to it later.
         StyledText text = outputLabel = createTextWithLines(0);
         layout.addChild(text);
         
         text = createBodyLabel("Set error:");
         layout.addChild(text);

         LayoutContainer horizontal_panel = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
         TextDisplayable.Emphasis emphasis = TextDisplayable.Emphasis.LOW_EMPHASIS;
         {
            TextDisplayable button = createButton(emphasis, "SL", "Set error 1 line");
            // Each button goes in at index 1 instead of being appended, so each new one sits just
            // after the first child and pushes the earlier ones to the right.
            horizontal_panel.insertChild(button, 1);
         }
         {
            TextDisplayable button = createButton(emphasis, "ML", "Set error 4 lines");
            horizontal_panel.insertChild(button, 1);
         }
         {
            TextDisplayable button = createButton(emphasis, "\"\"", "Set error blank");
            horizontal_panel.insertChild(button, 1);
         }
         {
            TextDisplayable button = createButton(emphasis, "Nul", "Set error null");
            horizontal_panel.insertChild(button, 1);
         }
         layout.addChild(horizontal_panel);

      }

      {
         addWidget(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Low Emphasis"));
         // Property names here must match the getter suffixes exactly, because onFilterChanged
         // looks them up by reflection.
         addBoundWidget("MultilineText", createToggleWithHint(true, "Multiline"));
         addBoundWidget("SinglelineText", createToggleWithHint(false, "Single line"));
         addBoundWidget("MultilineText2", createToggleWithHint(true, "Multiline 2"));
         addBoundWidget("SinglelineText2", createToggleWithHint(false, "Single line 2"));
         TextInputField actionCommandTextBox = createToggleWithHint(false, "Action Command Box");
         addBoundWidget("ActionCommandTextBox", actionCommandTextBox);
         actionCommandTextBox.setActionCommand("ActionCommandTextBox");

         // Both combo widgets are kept in fields so that hideFabButton can give them list data
         // later.
         comboBox = addBoundWidget("ComboBoxValue", createSwitch(false));
         searchableComboBox = addBoundWidget("SearchableComboBoxValue", createSwitch(true));

         addBoundWidget("SwitchState", createRawLabel("Switch"));
         addBoundWidget("CheckboxState", createLabel("Checkbox"));

         addBoundWidget("Date", createDatePickerWithHint(DatePicker2.PickerMode.DATE, "Date"));
         addBoundWidget("DateTime", createDatePickerWithHint(DatePicker2.PickerMode.DATE_TIME, "Datetime"));
         addBoundWidget("Time", createDatePickerWithHint(DatePicker2.PickerMode.TIME, "Time"));
         addBoundWidget("NumberDouble", createNumberInputWithHint("Double"));
         addBoundWidget("NumberLong", createIntegerInputWithHint("Long"));
         addWidget(createPasswordField("Password"));

         addWidget(createBarcode(BarcodeControl.BarcodeType.CODE128, "Barcode"));
         addWidget(createBarcode(BarcodeControl.BarcodeType.QR, "QR code"));
         
         DateRangePicker compactDate = addBoundWidget("CompactDate", createSlider());
         // The range runs from today to one month ahead.
         compactDate.setDateRange(DateTime.today(), DateTime.offsetFromToday(1, Calendar.MONTH));

         addBoundWidget("Drug", createTextAreaWithHint("Drugs"));
         addBoundWidget("Readcode", createTextFieldWithHint("Readcode"));
         addWidget(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Low Emphasis"));
         addWidget(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Med Emphasis"));
         addWidget(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "High Emphasis"));
         // addWidget returns the widget with its specific type, so text can still be set after it
         // is already in the layout.
         TextControl input = addWidget(createInput());
         input.setText ("Chip text");
         input.setValueText ("Chip delete");
         SelectableChip chip = addWidget(new SelectableChip(this));
         chip.setText("Chip text");
      }

      return layout;
   }
}
