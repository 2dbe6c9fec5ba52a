/*
 * Presents a template as a form. buildSections makes one NotesScreen per page and attaches each
 * field widget to the preceding page; createLayout shows the pages as tabs when there is more than
 * one. Save or Done validates the form, then submit applies each editable widget to the patient,
 * after which the completion callback receives (this, true) or, with no callback, the survey is
 * saved. Going back with editable widgets asks for confirmation, and a cancel sends (this, false)
 * to the callback. onFilterChanged resolves a changed component to its widget and offers it to
 * every widget.
 */
package app.clinical;

import java.util.ArrayList;

public class SurveyPage extends Screen implements FilterChangeListener
{
   private Template survey = null;
   private Consumer<Pair<Screen, Boolean>> completionCallback = null;
   /**
    * One section per template Page, kept in template order.
    */
   private SmartList<NotesScreen> sections = new SmartList<>();
   /**
    * Flat list of the widgets from all sections. Validation, submit, vitals filling and dependency
    * handling all walk it.
    */
   private SmartList<EntityWidget> widgets = new SmartList<>();

   /**
    * Outside the patient app, a foreground patient is required; its id is bound and the patient
    * is saved on finish.
    */
   public SurveyPage(Template survey)
   {
      this.survey = survey;
      setTitle(survey.getName());
      buildSections(survey);

      if (!AppState.isPatientApp())
      {
         Patient activePatient = Session.getForegroundPatient();
         String patientId = activePatient.getUniqueId();
         setPatientId(patientId);
         setSavePatientWhenFinished(true);
      }
   }

   private void populateFromVitals()
   {
      // The patient id is read on the calling thread before the background load starts.
      String patientId = Session.getCurrentPatient().getUniqueId();

      BackgroundTasks.execute(
            new Provider<SmartList<VitalObservation>>()
            {
               @Override
               public SmartList<VitalObservation> get()
               {
                  return VitalObservation.loadLatest(patientId);
               }
            },
            new Consumer<SmartList<VitalObservation>>()
            {
               @Override
               public void accept(SmartList<VitalObservation> vitals)
               {
                  // A null result counts as a failed fetch, so the user is asked to check they are
                  // online.
                  if (vitals == null)
                     Dialogs.showLegacyShort("Unable to populate using external observations. Please check you are online and try again.");
                  else
                     fillVitals(vitals);
               }
            },
            "Populate template from vital obs");
   }

   private void fillVitals(SmartList<VitalObservation> vitals)
   {
      for (int i = 0; i < widgets.size(); i++)
      {
         EntityWidget curItem = widgets.get(i);
         // Only ObservationWidget entries receive vitals; all other widgets are skipped.
         if (curItem instanceof ObservationWidget)
         {
            ObservationWidget normalItem = (ObservationWidget)curItem;
            normalItem.handleObservation(vitals);
         }
      }
   }

   private void submit()
   {
      // Falls back to the active patient when there is no current one. Only a current patient gets
      // setTemplate.
      Patient patient = Session.getCurrentPatient();
      if (patient == null)
         patient = Session.getActivePatient();
      else
         patient.setTemplate(survey);

      for (int i = 0; i < widgets.size(); i++)
      {
         EntityWidget item = widgets.get(i);
         // Widgets that are not editable are not applied to the patient.
         if (item.isEditable())
            item.applyTo(patient);
      }

      // The summary cache is reset only after every widget has written its value.
      patient.resetSummaryCache();

      // A callback takes over completely: saveSurvey runs only when no callback was set.
      if (completionCallback != null)
         completionCallback.accept(new Pair<>((Screen)this, true));
      else
         saveSurvey(patient);
   }

   private void saveSurvey(Patient patient)
   {
      // In the patient app, tasks for this template are notified and completed before the patient
      // save. The screen pops only when that save succeeds.
      if (AppState.isPatientApp())
      {
         String templateId = survey.getUniqueId();
         SmartList<ClinicalTask> matches = ClinicalTask.getTasksByTemplate(templateId);
         ClinicalTask.notifyTaskIds(matches);
         ClinicalTask.completeTasksByTemplate(templateId);

         Runnable success = new Runnable()
         {
            @Override
            public void run()
            {
               ScreenRouter.popScreen();
            }
         };

         Runnable failure = new Runnable()
         {
            @Override
            public void run()
            {
               Dialogs.showLegacyLocalizedKeyed("There was an error saving this survey.");
            }
         };

         // On success the screen pops. On failure it stays open and shows an error dialog.
         Session.savePatientThenRun(patient, true, success, failure);
      }
      else
      {
         // We're done
         finishScreen(false);
      }
   }

   /**
    * True only in the patient app, where start shows ContentStartPage before the survey.
    */
   private static boolean isOnlineMode()
   {
      return AppState.isPatientApp();
   }

   private static void launch(Template survey, Consumer<Pair<Screen, Boolean>> onCompletion)
   {
      SurveyPage page = new SurveyPage(survey);
      // The callback is set before the screen is shown because createLayout chooses between Save
      // and Done based on it.
      page.setOnCompletion(onCompletion);

      ScreenRouter.showScreen(page);
   }

   private boolean canShowEventDetails()
   {
      return !AppState.isPatientApp();
   }

   private boolean canGetReadings()
   {
      return !AppState.isPatientApp();
   }

   /**
    * With a callback, this sends it (this, false) and returns false, so the caller must not finish
    * the screen itself. Without one it returns true.
    */
   private boolean tryCancel()
   {
      if (completionCallback != null)
      {
         completionCallback.accept(new Pair<>((Screen)this, false));
         return false;
      }

      return true;
   }

   /**
    * Follows source objects outward. A nested DataConnectComponent recurses, an
    * AssessmentQuestionHolder yields its assessment widget, and anything else logs a warning and
    * returns null.
    */
   private EntityWidget findWidget(DataConnectComponent changed)
   {
      Marker source = changed.getSourceObject();

      if (source instanceof EntityWidget)
      {
         return (EntityWidget)source;
      }

      if (source instanceof DataConnectComponent)
      {
         return findWidget((DataConnectComponent)source);
      }

      if (source instanceof AssessmentQuestionHolder)
      {
         AssessmentQuestionHolder holder = (AssessmentQuestionHolder)source;
         return holder.getAssessmentWidget();
      }

      Logger.logWarning("Found data connect that doesn't have the template widget as it's source object. dci [" + changed + "]. sourceObject [" + source + "].");
      return null;
   }

   private EntityWidget findWidgetBySequence(long seq)
   {
      for (int i = 0; i < widgets.size(); i++)
      {
         EntityWidget item = widgets.get(i);
         Long itemSeq = item.getEntity().getSequenceNumber();
         // Widgets whose entity has no sequence number never match, and the first matching widget
         // wins.
         if (itemSeq != null && seq == itemSeq)
            return item;
      }

      Logger.logWarning("Failed to find widget for sequence number " + seq);
      return null;
   }

   public static void start(Template survey, Consumer<Pair<Screen, Boolean>> callback)
   {
      // In the patient app, launch runs only when ContentStartPage invokes the Runnable.
      if (isOnlineMode())
      {
         ContentStartPage.launch(survey, new Runnable()
         {
            @Override
            public void run()
            {
               launch(survey, callback);
            }
         });
      }
      else
      {
         launch(survey, callback);
      }
   }

   public static void open(Template survey)
   {
      start(survey, null);
   }

   @Override
   public void onFilterChanged(DataConnectComponent component)
   {
      EntityWidget changedItem = findWidget(component);
      if (changedItem == null)
         return;

      // Every widget, including the changed one, receives the changed widget and the full list.
      for (int i = 0; i < widgets.size(); i++)
      {
         EntityWidget curItem = widgets.get(i);
         curItem.addIfMatches(changedItem, widgets);
      }
   }

   @Override public boolean canRefresh()
   {
      // Any editable widget counts as data, even one the user has not touched.
      boolean formHasData = false;

      for (int i = 0; i < widgets.size(); i++)
      {
         EntityWidget widget = widgets.get(i);
         if (widget.isEditable())
            formHasData = true;
      }

      if (formHasData)
      {
         SmartList<MenuEntry> options = new SmartList<>();

         Startable cb = new Startable()
         {
            @Override
            public void onStart()
            {
               // Finishes only when there is no callback; with a callback, tryCancel has already
               // reported the cancel.
               if (tryCancel())
               {
                  finishScreen(true);
               }
            }

            @Override public void onStop()
            {

            }
         };

         Dialogs.showLegacyYesNoAction(cb, "Going back will discard any unsaved data. Are you sure you want to continue?", options);
         // Returns false and leaves the outcome to the dialog, whose confirm path does the cancel.
         return false;
      }
      else
      {
         return tryCancel();
      }
   }

   public Consumer<Pair<Screen, Boolean>> getOnCompletion()
   {
      return completionCallback;
   }

   /**
    * These overflow names match the actions handled in handleUnknownAction, and appear only when
    * not in the patient app.
    */
   @Override
   protected SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      SmartList<MenuEntry> result = super.getToolbarButtonsImpl();

      if (canShowEventDetails())
         result.add(MenuEntry.createFromName("", "Event details", MenuEntry.Visibility.OVERFLOW_ONLY, false));
      if (canGetReadings())
         result.add(MenuEntry.createFromName("", "Get readings", MenuEntry.Visibility.OVERFLOW_ONLY, false));

      return result;
   }

   @Override protected boolean isValid()
   {
      ViewItem layout = getLayout();
      for (int i = 0; i < widgets.size(); i++)
      {
         EntityWidget flexibleDataWidget = widgets.get(i);
         // The first disabled widget fails validation before the parent's checks run.
         if (!flexibleDataWidget.isEnabled())
         {
            handleInvalidWidget(layout);
            return false;
         }
      }

      return super.isValid();
   }

   public void addNotes(long seq)
   {
      EntityWidget item = findWidgetBySequence(seq);
      // Only an ObservationWidget gets the notes dialog. An unknown sequence logs twice, once in
      // findWidgetBySequence and once here with a null widget.
      if (item instanceof ObservationWidget)
         ((ObservationWidget)item).showNotesDialog();
      else
         Logger.logWarning("Trying to add notes, but my component doesn't have data. Widget: " + item);
   }

   @Override
   public boolean handleUnknownAction(String actionId)
   {
      // Nothing is submitted when isValid fails. Every branch, including the one passed to super,
      // reports the action as handled.
      if (actionId.equals("Save") || actionId.equals("Done"))
      {
         if (isValid())
            submit();
      }
      else if (actionId.equals("Event details"))
      {
         EventDetailsScreen.open();
      }
      else if (actionId.equals("Get readings"))
      {
         populateFromVitals();
      }
      else
      {
         super.handleUnknownAction(actionId);
      }

      return true;
   }

   public void selectPresetNotes(long seq)
   {
      EntityWidget item = findWidgetBySequence(seq);
      if (item instanceof NotesFieldEditor)
      {
         ((NotesFieldEditor)item).showPresetNotesPicker();
      }
      else
         Logger.logWarning("Trying to add preset notes, but my component doesn't have data. Widget: " + item);
   }

   public void setOnCompletion(Consumer<Pair<Screen, Boolean>> onCompletion)
   {
      this.completionCallback = onCompletion;
   }

   public void buildSections(Template survey)
   {
      ArrayList<ProtocolNode> items = survey.getPagesAndItems();
      NotesScreen curNotesScreen = null;

      for (int i = 0; i < items.size(); i++)
      {
         ProtocolNode node = items.get(i);

         // TemplateBody nodes are skipped. A Page must appear before the first field node, because
         // each field joins the most recent section.
         if (node instanceof TemplateBody)
            continue;
         else if (node instanceof Page)
         {
            Page pageItem = (Page)node;
            curNotesScreen = new NotesScreen(this, pageItem);
            sections.add(curNotesScreen);
         }
         else
         {
            // Each field widget goes both into its section and into the flat widgets list.
            EntityWidget component = node.createWrapper();
            curNotesScreen.addItem(component);
            widgets.add(component);
         }
      }
   }

   @Override public void onLeave()
   {
      super.onLeave();

      // Fetch vital obs values in the background
      if (canGetReadings() && ClientProperties.isFlagSet(FeatureFlag.UseRefreshableVitalObservations))
      {
         ThreadUtils.executeInBackground(new Runnable()
         {
            @Override
            public void run()
            {
               // The result goes straight to fillVitals on this background thread, without the
               // null check that populateFromVitals applies.
               String patientId = Session.getCurrentPatientId();
               SmartList<VitalObservation> vitals = VitalObservation.loadLatest(patientId);
               fillVitals(vitals);
            }
         });
      }
   }

   public void bindWidgets(SelectionListener selectionListener)
   {
      // Hands the whole widgets list to DependencyEvaluator along with the given listener.
      DependencyEvaluator.evaluateComponent(selectionListener, widgets);
   }

   @Override
   public ViewItem createLayout()
   {
      // For example, one page gives NO_TABS, while two or more give TABS_TOP.
      ScreenContainer.TabStyle tabStyle = sections.size() > 1 ? ScreenContainer.TabStyle.TABS_TOP : ScreenContainer.TabStyle.NO_TABS;
      ScreenContainer panel = createTabScreen(tabStyle);
      panel.setKeepAllTabsInitted(true);

      for (int i = 0; i < sections.size(); i++)
      {
         NotesScreen curSection = sections.get(i);
         panel.addScreen(curSection, null);
      }

      // With no callback the screen shows a Save snackbar; with a callback the button reads Done.
      // Both ids lead to submit through handleUnknownAction.
      if (completionCallback == null)
         showSnackbarTx("Save", "fab_save");
      else
         setFloatingActionButtonTx("Done");

      return panel;
   }
}
