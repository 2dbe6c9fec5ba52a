package app.clinical;

/**
 * Widget wrapper for entry of blood pressures.
 */
public final class BloodPressureEntry extends AbstractCompoundWidget implements Marker, DataConnectComponent, FilterChangeListener, Lockable, ErrorField
{
   private final SourcePropertyBinder binder = new SourcePropertyBinder(this);
   private boolean mandatory = false;
   /** The widget is hidden unless flag is set. */
   private boolean showDetailsButton = false;
   private boolean detailsButtonEnabled = true;
   private boolean hideLateralityOnDetails = false;
   private boolean hideBodyRegionOnDetails = false;
   private BloodPressure2 reading = new BloodPressure2();
   private NumberValidator systolicRange = null;
   private NumberValidator diastolicRange = null;
   /**
    * Starts at 0 so the first typed systolic value always counts as new.
    */
   private int lastSystolic = 0;
   private String lastErrorKey = "";
   private StyledText hintLabel = null;
   private StyledText helperLabel = null;
   private StyledText errorLabel = null;
   private LongEditApi systolicField = null;
   private LongEditApi diastolicField = null;
   private TextDisplayable detailsButton = null;

   public BloodPressureEntry(Screen context)
   {
      super(context);
      initLayout();
   }

   /** Look up a range code and parse it into a validator. */
   private NumberValidator parseRange(String rangeCode)
   {
      // The range is looked up through a code mapping, so it follows the downloaded reference data
      // rather than a fixed value.
      String rangeText = CodeMapping.getUniqueCode(rangeCode);
      return NumberValidator.parse(rangeText);
   }

   /**
    * Examines a change to the systolic reading and returns whether it is a
    * new, in-range value to which no further digit could be added.
    */
   private boolean isSystolicComplete()
   {
      // Ranges are null until reference data is loaded, and until then focus never moves on
      // automatically.
      if (systolicRange == null)
      {
         return false;
      }

      boolean result = false;
      int value = reading.getSystolic();
      int maximum = (int)systolicRange.getMaxValue();

      // Example with a maximum of 300: typing 1, then 12, then 120 completes at 120, because
      // 120*10 = 1200 > 300. The value 25 does not, because 250 <= 300 and the user may still type
      // a digit. A value that is not larger than the last one, such as after deleting a digit,
      // never completes.
      if (value > maximum)
      {
         // Out of range.
      }
      else if (value <= lastSystolic)
      {
         // Not a new, larger value.
      }
      else if (value * 10 <= maximum)
      {
         // User may still be typing further digits.
      }
      else
      {
         result = true;
      }

      return result;
   }

   /**
    * Derive validators for both readings.
    */
   private void loadRanges()
   {
      BloodPressureType type = reading.getType();
      systolicRange = parseRange(type.getSystolicKey());
      diastolicRange = parseRange(type.getDiastolicKey());
   }

   @Override
   public void onFilterChanged(DataConnectComponent sender)
   {
      // Only systolic edits can move focus. Edits to either field are saved and may clear the
      // error.
      if (sender == systolicField)
      {
         if (isSystolicComplete())
         {
            // Move on to the diastolic reading.
            diastolicField.requestFocus();
         }

         // Remember the value so that the next change can be compared to it.
         lastSystolic = reading.getSystolic();
      }

      // Every change to either field is saved to the bound source at once.
      pushChoiceToSource();

      // The error stays only while the reading still matches the one it was raised for; any other
      // reading clears it.
      if (!reading.getBpString().equals(lastErrorKey))
      {
         setErrorText(null);
      }
   }

   @Override
   public void loadChoiceFromSource()
   {
      reading = (BloodPressure2)binder.loadData();

      if (reading == null)
      {
         // If we weren't fed anything, it is implied that the data
         // fields should be reset to empty.
         reading = new BloodPressure2();
      }

      // Both fields share this one reading object, so their edits write straight into it. They
      // must be rebound whenever the reading is replaced.
      systolicField.setSourceObject(reading);
      diastolicField.setSourceObject(reading);
      systolicField.loadChoiceFromSource();
      diastolicField.loadChoiceFromSource();

      // The reading's type may differ from before, so refresh the validation ranges.
      loadRanges();
   }

   @Override
   public boolean onButtonPressed(String actionId)
   {
      if (actionId.equals("Details"))
      {
         Runnable callback = new Runnable()
         {
            @Override
            public void run()
            {
               loadChoiceFromSource();
            }
         };

         // The callback is for updating the screen.
         BloodPressureDetailsScreen.show(reading, hideLateralityOnDetails, hideBodyRegionOnDetails, callback);

         return true;
      }

      return super.onButtonPressed(actionId);
   }

   @Override
   public void removeDataListener(FilterChangeListener listener)
   {
      binder.removeListener(listener);
   }

   @Override
   public SourcePropertyBinder getDataConnectAdapter()
   {
      return binder;
   }

   @Override
   public CharSequence getError()
   {
      return errorLabel.getText();
   }

   @Override
   public Marker getSourceObject()
   {
      return binder.getSourceObject();
   }

   @Override
   public String getSourceProperty()
   {
      return binder.getSourceProperty();
   }

   @Override
   public void addDataListener(FilterChangeListener listener)
   {
      binder.addListener(listener);
   }

   @Override
   protected ActionContainer createLayout(Screen context)
   {
      LayoutContainer panel = context.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      panel.setItemGap(Spacing.NONE);
      LayoutContainer row = null;

      // Hint text at top with optional details button.
      LayoutContainer topRow = context.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      panel.addChild(topRow);

      hintLabel = context.createBodyText();
      topRow.addAligned(hintLabel, LayoutContainer.Alignment.CENTRED);

      detailsButton = context.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Details");
      topRow.addAligned(detailsButton, LayoutContainer.Alignment.CENTRED);

      // Measurement row.
      row = context.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      row.setStretchColumn(1);
      panel.addChild(row);

      // Input fields.
      LayoutContainer entryRow = context.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      row.addChild(entryRow);

      systolicField = context.createIntegerInputTx("Systolic");
      // Both fields start bound to the initial reading; loadChoiceFromSource rebinds them when a
      // new reading is loaded.
      systolicField.setSourceObject(reading);
      systolicField.setSourceProperty("SystolicLong");
      entryRow.addAlignedAt(systolicField, LayoutContainer.Alignment.CENTRED, 1);

      diastolicField = context.createIntegerInputTx("Diastolic");
      diastolicField.setSourceObject(reading);
      diastolicField.setSourceProperty("DiastolicLong");
      entryRow.addAlignedAt(diastolicField, LayoutContainer.Alignment.CENTRED, 1);

      // Units label.
      StyledText units = context.createBodyLabelTx("mmHg");
      row.addAligned(units, LayoutContainer.Alignment.END);

      // Helper row below input fields.
      helperLabel = context.createBodyText();
      helperLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
      helperLabel.setMaxLines(0);
      panel.addChild(helperLabel);

      // Error row below input fields.
      errorLabel = context.createBodyText();
      errorLabel.setStyle(StyledText.TextStyle.CAPTION_WARNING);
      errorLabel.setMaxLines(0);
      panel.addChild(errorLabel);

      return panel;
   }

   @Override
   public void init()
   {
      super.init();
      // Listen for changes on embedded fields.
      systolicField.addDataListener(this);
      diastolicField.addDataListener(this);
      // setShowDetailsButton must be called before init, because changing the flag afterwards does
      // not change the button's visibility.
      detailsButton.setVisible(showDetailsButton);

      // Load ranges for validation.
      loadRanges();
   }
   
   @Override
   public void uninit()
   {
      super.uninit();
      // Stop listening for changes on embedded fields.
      systolicField.removeDataListener(this);
      diastolicField.removeDataListener(this);
   }
   
   /**
    * Sets whether or not the Details button is available. This is active by
    * default (if the button is set to be shown).
    */
   public void setDetailsButtonEnabled(boolean enabled)
   {
      detailsButtonEnabled = enabled;
      detailsButton.setPxEnabled(enabled);
   }
   
   @Override
   public void setErrorText(String text)
   {
      if (StringUtils.isNotBlank(text))
      {
         lastErrorKey = reading.getBpString();
      }
      else
      {
         lastErrorKey = "";
      }

      errorLabel.setTextOrHide(text);
   }

   public void setHelperText(String text)
   {
      helperLabel.setTextOrHide(text);
   }

   public void setHideBodyRegionOnDetailsDialog(boolean hide)
   {
      hideBodyRegionOnDetails = hide;
   }

   public void setHideLateralityOnDetailsDialog(boolean hideLaterality)
   {
      hideLateralityOnDetails = hideLaterality;
   }

   public void setHintText(String text)
   {
      hintLabel.setTextOrHide(text);
   }

   public void setHintTextTx(String textKey)
   {
      setHintText(Localizer.translate(textKey));
   }

   public void setMandatory(boolean flag)
   {
      mandatory = flag;
   }
   
   @Override
   public void setPxEnabled(boolean enabled)
   {
      super.setPxEnabled(enabled);
      
      if (enabled && !detailsButtonEnabled)
      {
         // Do not enable details button if it is disabled.
         detailsButton.setPxEnabled(detailsButtonEnabled);
      }
   }
   
   public void setShowDetailsButton(boolean enabled)
   {
      showDetailsButton = enabled;
   }

   @Override
   public void setSourceObject(Marker o)
   {
      binder.setSourceObject(o);
   }

   @Override
   public void setSourceProperty(String keyPath)
   {
      binder.setSourceProperty(keyPath);
   }

   @Override
   public void pushChoiceToSource()
   {
      binder.save(reading);
   }

   @Override
   public boolean isLocked()
   {
      boolean result = true;
      int systolic = reading.getSystolic();
      int diastolic = reading.getDiastolic();
      // A value of -1 marks an empty reading, and a fully blank reading passes only when the field
      // is not mandatory.
      boolean blank = (systolic == -1 && diastolic == -1);

      // The checks run in order: both values present, ranges loaded, systolic in range, then
      // diastolic in range. Only the first failure is reported.
      if (!mandatory && blank)
      {
         // OK - blank is fine.
      }
      else if (systolic == -1 || diastolic == -1)
      {
         result = false;
         setErrorText(Localizer.translateSimple("You must record a systolic and a diastolic reading."));
      }
      else if (systolicRange == null || diastolicRange == null)
      {
         // The reference data hasn't finished downloading, so we don't know 
         // the expected range yet for systolic/diastolic.
         result = false;
         setErrorText(Localizer.translateSimple("This BP cannot be saved until reference data has finished downloading."));
      }
      else if (!systolicRange.isWithinRange(systolic))
      {
         result = false;
         setErrorText(Localizer.formatObject("The systolic reading must be in the range {0}.",
            systolicRange.getRangeText()));
      }
      else if (!diastolicRange.isWithinRange(diastolic))
      {
         result = false;
         setErrorText(Localizer.formatObject("The diastolic reading must be in the range {0}.",
            diastolicRange.getRangeText()));
      }

      return result;
   }

   @Override
   public short getComponentType()
   {
      return 4;
   }

   @Override
   public boolean getDataSaved()
   {
      // There is nothing that needs to be performed after the save.
      return true;
   }
}
