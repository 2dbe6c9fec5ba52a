/*
 * Builds a developer test screen whose buttons pass their labels as action ids to
 * handleUnknownAction. That method dispatches each id to a diagnostic routine, such as sleeping,
 * dumping fluid entries, raising notifications, or updating an HTML label from the UI thread or a
 * pool thread. Input fields get source property names (S, L, D, Error, HelperText) that match the
 * getter and setter pairs below, so those names and accessors must stay aligned. createLayout
 * assigns htmlLabel, errorLabel and helperLabel, so it must run before any action that uses them.
 */
package app.clinical;

public class DebugScreen extends Screen
{
   // Fields for testing
   private String s = "";
   /**
    * Both long inputs write here through property "L". It starts at Long.MAX_VALUE.
    */
   private long l = Long.MAX_VALUE;
   /**
    * Both double inputs write here through property "D". It starts at Double.MAX_VALUE.
    */
   private double d = Double.MAX_VALUE;
   private String error = "This is an error";
   private String helperText = "This is some helper text";
   /**
    * Assigned in createLayout and written by both HTML update actions.
    */
   private AdapterWidget htmlLabel = null;
   /**
    * Assigned in createLayout; updateTextBoxLabels pushes error into it.
    */
   private TextInputField errorLabel = null;
   private TextInputField helperLabel = null;

   // Composite example
   private PersonName2 name = new PersonName2();

   public DebugScreen()
   {
      setTitleFormatted("XYZ");
   }

   public static void open()
   {
      Screen screen = new DebugScreen();
      ScreenRouter.openScreen(screen);
   }

   private void sleep(String text)
   {
      // Drops the six-character "Sleep " prefix, so "Sleep 4" yields "4" and a four-second sleep.
      // A non-integer remainder ends in the logged NumberFormatException.
      String waitFor = text.substring(6);

      try
      {
         int seconds = Integer.parseInt(waitFor);
         Logger.log("Sleeping for " + seconds + " seconds");
         // The long literal makes the product a long, so 4 seconds becomes 4000 ms. The sleep
         // blocks whichever thread called the action.
         ThreadUtils.sleep(1000L * seconds);
         Logger.log("Finished sleep");
      }
      catch (NumberFormatException e)
      {
         Logger.logError(e);
      }
   }

   private void dumpEntities()
   {
      Patient patient = Session.getCurrentPatient();
      // Needs a current patient. Entries and targets are dumped under separate headings, in that
      // order.
      ClinicalEntity.dumpEntities("*** Fluid Balance Entries ***", patient.getFluidEntries());
      ClinicalEntity.dumpEntities("*** Fluid Balance Targets ***", patient.getFluidTargets());
   }

   /**
    * Times `length` back-to-back runs with wall-clock millis and logs the total, not a per-run
    * average. For example, 1000 runs taking 250 ms in all log "title - 250 millis".
    */
   public static void benchmark(String title, int length, Runnable code)
   {
      long timeStart = System.currentTimeMillis();
      for (int i = 0; i < length; i++)
      {
         code.run();
      }

      long elapsed = System.currentTimeMillis() - timeStart;
      Logger.log(title + " - " + elapsed + " millis");
   }

   private void loadNumberValidators()
   {
      NumberValidator.loadAll();
      // After the validators load, the background patient's past alerts are fetched and the result
      // is discarded.
      Session.getBackgroundPatient().getPastAlerts();
      Logger.log("Done");
   }

   public double getD()
   {
      return d;
   }

   public String getError()
   {
      return error;
   }

   public String getFirstName()
   {
      return name.getFirstName();
   }

   public String getHelperText()
   {
      return helperText;
   }

   public long getL()
   {
      return l;
   }

   public PersonName2 getName()
   {
      return name;
   }

   public String getS()
   {
      return s;
   }

   public String getSurname()
   {
      return name.getSurname();
   }

   @Override public boolean handleUnknownAction(String actionId)
   {
      // Ids match exactly, except for Sleep, which uses startsWith so the duration can travel in
      // the id. Any unrecognised id shows a dialog, and every path returns true.
      if (actionId.equals("Close screen"))
      {
         popOrFinish();
      }
      else if (actionId.equals("Do Test"))
         doTest();
      else if (actionId.equals("Stack Trace"))
         Logger.logWarning("XYZ Stack Trace");
      else if (actionId.equals("Dialogs"))
         ScreenRouter.push(new DialogTestScreen());
      else if (actionId.equals("Load Number Validators"))
         loadNumberValidators();
      else if (actionId.equals("Send Key Presses"))
      {
         PressKeySyncTask task = new PressKeySyncTask(false);
         // Queued with addIfNotQueued rather than added unconditionally.
         JobQueue.getInstance().addIfNotQueued(task);
      }
      else if (actionId.equals("Create Push Notifications"))
         createPushNotifications();
      else if (actionId.startsWith("Sleep"))
         sleep(actionId);
      else if (actionId.equals("Update Text Box Labels"))
         updateTextBoxLabels();
      else if (actionId.equals("Dump entities"))
         dumpEntities();
      else if (actionId.equals("Update HTML label foreground"))
      {
         // The foreground path builds the markup with HtmlText.ofEscaped directly on the UI
         // thread.
         ThreadUtils.postToUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               htmlLabel.setHtml(HtmlText.ofEscaped("Updated from <B>foreground</B>"));
            }
         });
      }
      else if (actionId.equals("Update HTML label background"))
      {
         Runnable code = new Runnable()
         {
            @Override
            public void run()
            {
               // The background path encodes on the pool thread and then posts only the widget
               // update back to the UI thread.
               String html = ArrayUtils.encode("Updated from <I>background</I>");

               Runnable finish = new Runnable()
               {
                  @Override
                  public void run()
                  {
                     htmlLabel.setHtml(HtmlText.ofText(html));
                  }
               };
               ThreadUtils.postToUiThread(finish);
            }
         };
         ThreadUtils.executeOnPool(code);
      }
      else
         Dialogs.showLegacyDefault(actionId + " pressed");

      return true;
   }

   private void createPushNotifications()
   {
      // The first notification uses id 0 with no task ids. The second uses id 2, carries the first
      // mobile task's id, and appears only when the background patient has at least one task.
      NotificationDispatcher.showNotification(0, new SmartList<>(), "Log in please", -1);

      Patient patient = Session.getBackgroundPatient();
      AppointmentEvent firstEvent = patient.getMobileTasks().first();
      if (firstEvent != null)
      {
         String taskId = firstEvent.getUniqueId();
         String startTime = firstEvent.getStart().toDisplayString();
         NotificationDispatcher.showNotification(2, SmartList.singleton(taskId), "You have an appointment at " + startTime, -1);
      }
   }

   public void doTest()
   {

   }

   private void updateTextBoxLabels()
   {
      // Both labels are assigned only in createLayout, so this works only after the layout exists.
      errorLabel.setErrorText(error);
      helperLabel.setHelperText(helperText);
   }

   public void setD(double d)
   {
      this.d = d;
   }

   public void setError(String error)
   {
      this.error = error;
   }

   public void setFirstName(String firstName)
   {
      this.name.setFirstName(firstName);
   }

   public void setHelperText(String helperText)
   {
      this.helperText = helperText;
   }

   public void setL(long l)
   {
      this.l = l;
   }

   public void setName(PersonName2 name)
   {
      this.name = name;
   }

   public void setS(String s)
   {
      this.s = s;
   }

   public void setSurname(String surname)
   {
      this.name.setSurname(surname);
   }

   private void addKeyboardFields(LayoutContainer parent, KeyboardLayout keyboardLayout)
   {
      // Each layout gets a single-line field and a multiline field. All of them bind to "S", so
      // text typed into any one of them lands in the same string.
      TextInputField item = createToggleWithHint(false, keyboardLayout.name());
      item.setKeyboard(keyboardLayout);
      item.setSourceProperty("S");
      parent.addChild(item);

      TextInputField itemMulti = createToggleWithHint(true, keyboardLayout.name() + " - Multiline");
      itemMulti.setKeyboard(keyboardLayout);
      itemMulti.setSourceProperty("S");
      parent.addChild(itemMulti);
   }

   @Override
   public ViewItem createLayout()
   {
      LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      panel.setTopGap(Spacing.MEDIUM);
      panel.setBottomGap(Spacing.MEDIUM);
      panel.setItemGap(Spacing.SMALL);

      // Add a panel component
      panel.addChild(new VerticalLayoutPanel(this));

      // Add the close button
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Close screen"));

      // Add the stack trace button
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Stack Trace"));

      // Add the testing buttons
      TextDisplayable.Emphasis em = TextDisplayable.Emphasis.LOW_EMPHASIS;
      panel.addChild(createButtonTx(em, "Dialogs"));
      panel.addChild(createButtonTx(em, "Send Key Presses"));
      panel.addChild(createButtonTx(em, "Create Push Notifications"));
      panel.addChild(createButtonTx(em, "Load Number Validators"));
      panel.addChild(createButtonTx(em, "Sleep 4"));
      panel.addChild(createButtonTx(em, "Dump entities"));
      panel.addChild(createButtonTx(em, "Update HTML label foreground"));
      panel.addChild(createButtonTx(em, "Update HTML label background"));

      // HTML label
      htmlLabel = panel.addChild(createHtmlWidgetTx(HtmlText.ofText("HTML LABEL")));

      // Error text box label
      errorLabel = createToggleTx(false, "Error Text");
      errorLabel.setSourceProperty("Error");
      panel.addChild(errorLabel);

      // Helper text
      helperLabel = createToggleTx(false, "Helper Text");
      helperLabel.setSourceProperty("HelperText");
      panel.addChild(helperLabel);

      // Add a field that exposes all the different keyboard layouts
      KeyboardLayout[] keyboardLayouts = KeyboardLayout.values();
      // Adds two fields per KeyboardLayout value, so the number of inputs follows the size of that
      // enum.
      for (int i=0; i<keyboardLayouts.length; i++)
      {
         KeyboardLayout layout = keyboardLayouts[i];
         addKeyboardFields(panel, layout);
      }

      // Add a field for an long
      LongEditApi lf = createIntegerInputWithHint("Number long");
      lf.setSourceProperty("L");
      panel.addChild(lf);
      lf = createIntegerInputWithHint("Number long - allows negatives");
      // Lowers the minimum of the second long field to -100. Both long fields write the same l
      // field.
      lf.setMinimum(-100L);
      lf.setSourceProperty("L");
      panel.addChild(lf);

      // Add a field for a double
      NumberField nf = createNumberInputWithHint("Number double");
      nf.setSourceProperty("D");
      panel.addChild(nf);
      nf = createNumberInputWithHint("Number double - allows negatives");
      nf.setMinimum(-100d);
      nf.setSourceProperty("D");
      panel.addChild(nf);

      // Update error / helper labels
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Update Text Box Labels"));
      // Copies the current error and helper text into the labels that were just created.
      updateTextBoxLabels();

      LayoutContainer listContainer = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      panel.addChild(listContainer);

      // Generate a few entries
      for (int i = 0; i < 100; i++)
      {
         // Adds labels "0" through "99" to the nested container, above the two bottom labels.
         StyledText lbl = createBodyLabel(i + "");
         listContainer.addChild(lbl);
      }

      panel.addChild(createBodyLabel("Bottom of screen"));
      panel.addChild(createBodyLabel("Bottom of screen 2"));

      // The snackbar's "Do Test" id is the same one handleUnknownAction routes to doTest.
      showSnackbarTx("Do Test", "fab_plus_no_padding");

      return panel;
   }

   /**
    * Supplies no refresh data; getRefreshable returns false and onRefreshResult ignores its
    * argument.
    */
   @Override public Object fetchRefreshData()
   {
      return null;
   }

   @Override
   public boolean getRefreshable()
   {
      return false;
   }

   @Override
   public SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      return null;
   }

   @Override
   public void onRefreshResult(Object result)
   {
   }
}
