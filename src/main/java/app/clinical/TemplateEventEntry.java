/*
 * Presents one template recorded against an event as a note-style item. The summary shows the
 * template name, and the nested items are HTML question and answer rows built from the readings an
 * EventIndex holds for each template element. allEntries expands an event group into one entry per
 * provider and per recorded date, each with the template version for that date. In data-only view,
 * page headings and missing-element markers are hidden. Missing elements that have a sequence
 * number are instead collected into an "Other data" section at the end.
 */
package app.clinical;

import java.util.ArrayList;

public class TemplateEventEntry implements ItemDetail, NoteContent {
   private Template template = null;
   private EventIndex dataSource = null;
   private Event event = null;
   
   public TemplateEventEntry(Template template, EventIndex dataSource, Event event){
      this.template = template;
      this.dataSource = dataSource;
      this.event = event;
   }
   
   /**
    * Adds a question and answer row only when the element has at least one reading. The question
    * is the element title or, when that is null, a label taken from the first reading, and it is
    * HTML-encoded in either case.
    */
   private void addElementHtml(final SmartList<SmartList<String>> items, ProtocolNode element){
      String questionDescription = element.getTitle();
      SmartList<KeyValueItem<String, String>> choices = new SmartList<KeyValueItem<String, String>>();

      // Only Ctv3SelectList elements supply choices; every other element passes an empty list to
      // formatHtmlLabel.
      if(element instanceof Ctv3SelectList){
         choices = ((Ctv3SelectList)element).buildChoices (false);
      }

      ArrayList<Diagnosis> values = dataSource.getReadingsForFilter(event, element);
      int responseCount = values.size();

      if(responseCount == 0){
         return;
      }

      Diagnosis item = values.get(0);
      if(questionDescription == null){
         questionDescription = unknownQuestionLabel (item);
         questionDescription = HtmlEntities.encodeHtml(questionDescription);
      } else {
         questionDescription = HtmlEntities.encodeHtml(questionDescription);
      }
      questionDescription = "<HTML>" + questionDescription + "</HTML>";

      StringBuilder answer = new StringBuilder("<HTML>");
      for(int i = 0; i < responseCount; i++){
         // Readings are separated by a blank line, so two readings give label1<BR><BR>label2.
         if (i > 0){
            answer.append("<BR>");
            answer.append("<BR>");
         }
         Diagnosis response = values.get(i);
         answer.append(Diagnosis.formatHtmlLabel(response, choices));

         Event responseEvent = response.getEvent();
         // A date suffix is added for notes elements, and for any reading that belongs to an event
         // other than this entry's event.
         if (element instanceof Ctv3Notes || !responseEvent.equals(event)) {
            String date = DateTime.formatDate(responseEvent.getDtEvent(), 1);
            answer.append(" (");
            answer.append(date);
            answer.append(")");
         }
      }
      
      // The note text comes from the first reading only and follows all the labels.
      answer.append("<BR>");
      answer.append(Diagnosis.formatNoteHtml(item));
      answer.append("</HTML>");
      items.add(SmartList.of(new String[] {questionDescription, answer.toString()}));
   }

   private String unknownQuestionLabel (Diagnosis item)
   {
      // A value equal to Float.MIN_VALUE gets the bare label; any other value adds the reading's
      // display name.
      if (item.getValue() != Float.MIN_VALUE)
         return "Unknown Question (" + item.getDisplayName() + ")";
      else
         return "Unknown Question";
   }

   /**
    * Creates one entry per date returned for the group's event, each with the template found for
    * the provider key and that date. getItems and getNestedItems both handle a null template.
    */
   private static SmartList<TemplateEventEntry> entriesFor(EventIndex dataSource, EventGroup parent){
      SmartList<TemplateEventEntry> whole = new SmartList<TemplateEventEntry>();
      Event event = parent.getEvent();
      ArrayList<Long> dates = dataSource.getDates(event);
      
      for(int i = 0; i < dates.size(); i++){
         Long date = dates.get(i);
         Template template = Template.findTemplateByVersion(dataSource.getKey(), date.longValue());
         TemplateEventEntry item = new TemplateEventEntry(template, dataSource, event);
         whole.add(item);
      }
      
      return whole;
   }
   
   public static SmartList<TemplateEventEntry> allEntries(EventGroup group) {
      SmartList<TemplateEventEntry> whole = new SmartList<TemplateEventEntry>();
      ArrayList<EventIndex> dataSources = group.getProviders();
      for(int i = 0; i < dataSources.size(); i++){
         EventIndex dataSource = dataSources.get(i);
         whole.addAll(entriesFor(dataSource, group));
      }
      return whole;
   }

   @Override
   public String getDisplayText(Patient entity) {
      return ClinicalEntity.buildSummaryBody(entity, this);
   }

   @Override
   public SmartList<String> getItems(Patient entity) {
      String blankMessage = Localizer.translateSimple("Template not available");
      String display = template != null ? template.getName() : blankMessage;
      return SmartList.singleton(display);
   }

   @Override
   public short getIcon() {
      return 35;
   }

   /**
    * Walks the template elements in order, adding heading or marker rows and answered questions. A
    * null template gives a single unavailable message instead.
    */
   @Override
   public SmartList<SmartList<String>> getNestedItems(Patient entity) {
      if(template == null){
         return SmartList.singleton(SmartList.singleton(Localizer.translateSimple("The information for this template is currently unavailable. Please try again later.")));
      }

      SmartList<SmartList<String>> whole = new SmartList<SmartList<String>>();
      ArrayList<ProtocolNode> elements = template.getContents();

      SmartList<ProtocolNode> unknownQuestions = new SmartList<>();
      for(int i = 0, count = elements.size(); i < count; i++){
         SmartList<String> row = new SmartList<String>();
         ProtocolNode element = elements.get(i);
         if(element instanceof MissingItem){
            ControlSettings deviceSettings = AppState.getDeviceSettings();
            if(!deviceSettings.isDataOnlyView()){
               row.add("<HTML><B>" + Localizer.translateSimple("Template element missing") + "</B></HTML>");
            } else if (deviceSettings.isDataOnlyView() && element.getSequenceNumber() != null) {
               unknownQuestions.add(element);
            }
         }else if(element instanceof Page){
            ControlSettings deviceSettings = AppState.getDeviceSettings();
            if(!deviceSettings.isDataOnlyView()){
               Page page = (Page) element;
               String title = page.getPageTitle();
               if(!StringUtils.isBlank(title)) {
                  row.add("<HTML><B>" + HtmlEntities.encodeHtml(title) + "</B></HTML>");
               }
            }
         }else{
            addElementHtml(whole, element);
         }

         // Answered questions are added by addElementHtml directly, so row stays empty for them
         // and is skipped here.
         whole.addIf(row, !SmartList.isNullOrEmpty(row));
      }

      ControlSettings deviceSettings = AppState.getDeviceSettings();
      if (deviceSettings.isDataOnlyView() && !SmartList.isNullOrEmpty(unknownQuestions)) {
         SmartList<SmartList<String>> missingElements = new SmartList<SmartList<String>>();

         for (int i = 0; i < unknownQuestions.size(); i++) {
            ProtocolNode element = unknownQuestions.get(i);
            addElementHtml(missingElements, element);
         }

         // The "Other data:" heading appears only when at least one held-back element had
         // readings.
         if (!SmartList.isNullOrEmpty(missingElements)) {
            String otherData = Localizer.translateSimple("Other data:");
            whole.add(SmartList.singleton("<HTML><B>" + otherData + "</B></HTML>"));
            whole.addAll(missingElements);
         }
      }

      return whole;
   }
   
   @Override
   public String getNameFor(Patient entity) {
      return ClinicalEntity.buildSummaryTitle(entity, this);   
   }

   @Override
   public DateTime getDtEvent() {
      return event.getDtEvent();
   }

   @Override
   public DateTime getDtEventCreation() {
      return event.getDtEventCreation();
   }

   @Override
   public Event getEvent() {
      return event;
   }

   @Override
   public void refresh() {
   }

   @Override
   public boolean getShouldBeDisplayed() {
      return false;
   }

   @Override
   public String getTitleIcon(){
      return null;
   }

   @Override
   public String getTypeDescription() {
      return template != null ? template.getTypeDescription() : "Template";
   }

}
