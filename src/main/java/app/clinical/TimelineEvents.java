package app.clinical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
* Groups and sorts chart items, and builds dated labour, ward, admission and
* deleted-observation events for a record.
*/
public class TimelineEvents
{
   /** Dot colour chosen for labour outcomes. */
   private static final int labourColour = ColorUtil.rgb(213, 213, 213);
   /** Dot colour chosen for ward-section starts. */
   private static final int wardColour = ColorUtil.rgb(209, 222, 236);
   /** Dot colour chosen for admissions. */
   private static final int admissionColour = ColorUtil.rgb(255, 210, 210);
   /** Dot colour chosen for deleted observations. */
   private static final int deletedColour = ColorUtil.rgb(238, 224, 109);


   /**
   * Adds one dated admission event for each non-leaf tree node linked to the
   * record.
   */
   public static void addAdmissions(ClinicalRecord p_record, SmartList<DateCodedValue> r_events)
   {
      // Linked records whose tree node is a leaf add no event, so the count of admissions can be
      // below the size of this list.
      List<SortableItem> linkedList = p_record.getLinkedRecords();
      for (int unitIndex = 0; unitIndex < linkedList.size(); unitIndex++)
      {
         SortableItem admission = linkedList.get(unitIndex);
         TreeNode node = admission.getSortKey();
         if (node.isLeaf())
         {
            continue;
         }
         // The event time comes from the tree node's parent reference, not from the linked item
         // itself.
         DateTime admissionTime = node.getParentRef();
         String description = Localizer.formatObjectInContext("Admitted to {0}", "0 = unit name"
         , admission.getTitle());
         DateCodedValue event = new DateCodedValue(admissionTime, description, admissionColour);
         r_events.add(event);
      }
   }

   /**
   * Adds one dated event for each labour outcome of the record.
   */
   public static void addLabourOutcomes(ClinicalRecord p_record, SmartList<DateCodedValue> r_events)
   {
      // Every order returned here becomes an event; a missing text still produces one under a
      // translated placeholder label.
      List<QuestionItem> labourList = p_record.getOrders(false);
      for (int labourIndex = 0; labourIndex < labourList.size(); labourIndex++)
      {
         QuestionItem labourItem = labourList.get(labourIndex);
         String description = labourItem.getText();
         if (description == null)
         {
            description = Localizer.translateSimple("<Unknown Labour Outcome>");
         }
         // The event is dated by the answer type's time, not by the order item.
         DateTime eventTime = labourItem.getAnswerType().getParentRef();
         DateCodedValue event = new DateCodedValue(eventTime, description, labourColour);
         r_events.add(event);
      }
   }

   /**
   * Adds one event for each deleted observation result, labelled with the
   * date it was deleted on.
   */
   public static void addDeletedObservations(ClinicalRecord p_record, SmartList<DateCodedValue> r_events)
   {
      // The event is placed at the result's own time, while its label shows the deletion date. A
      // result timed 09:00 and deleted the next day is drawn at 09:00.
      ArrayList<TaskStatusProvider> deletedList = EscalationUtils.getDoneResults(p_record);
      for (int deletedIndex = 0; deletedIndex < deletedList.size(); deletedIndex++)
      {
         TaskStatusProvider deletedResult = deletedList.get(deletedIndex);
         DateTime eventTime = deletedResult.getStartTime();
         String description = Localizer.formatObject("Obs deleted on {0}", deletedResult.getEndTime());
         DateCodedValue event = new DateCodedValue(eventTime, description, deletedColour);
         r_events.add(event);
      }
   }

   /**
   * Adds one dated event for each ward of the record.
   */
   public static void addWardEvents(ClinicalRecord p_record, SmartList<DateCodedValue> r_events)
   {
      List<DisplayableWithStyle> wardList = p_record.getEvents();
      for (int wardIndex = 0; wardIndex < wardList.size(); wardIndex++)
      {
         DisplayableWithStyle wardItem = wardList.get(wardIndex);
         // A ward without a description still gets an event, under a translated placeholder label.
         String description = wardItem.getDescription();
         if (description == null)
         {
            description = Localizer.translateSimple("<Unknown Ward>");
         }
         DateTime wardTime = wardItem.getSection().getParentRef();
         DateCodedValue event = new DateCodedValue(wardTime, description, wardColour);
         r_events.add(event);
      }
   }

   /**
   * Sorts the item's observations and groups them by a key whose parts
   * depend on the kind of item.
   */
   public static <T extends CodedItem> SmartList<SmartList<T>> groupByKey(RecordItem p_item)
   {
      // This sorts the item's child list in place. Grouping into a LinkedHashMap then keeps the
      // groups in order of first appearance, and each group keeps weight order.
      List<T> observations = p_item.getScores();
      Collections.sort(observations, EscalationUtils.byWeight);
      // Enabled items group on six key parts. Other items group only on sort index, category and
      // output.
      if (p_item.isEnabled())
      {
         LinkedHashMap<String,SmartList<T>> grouped = new LinkedHashMap<String,SmartList<T>>();
         MultiValueMap.groupInto(observations, new KeyExtractor<String,T>()
         {
            @Override
            public String keyOf(T p_item)
            {
               // Parts are joined with '_', and missing units leave an empty part. Group key "A",
               // sub key "B", index 3, category "C", no units and output "X" give "A_B_3_C__X".
               return StringBuilders.toStringAndWipe(StringBuilders.newBuilder().append(p_item.getWeight())
               .append('_').append(p_item.getMaxValue()).append('_').append(p_item.getPriority())
               .append('_').append(p_item.getScore()).append('_').append(
               StringUtils.nullToEmpty(p_item.getSourceLabel())).append('_').append(TimelineEvents.keyOf(p_item)));
            }
         }, grouped);
         // There is one inner list per distinct key.
         return new SmartList<SmartList<T>>(grouped.values());
      }
      else
      {
         // Items that are neither required nor of type 2 get a warning and an empty result instead
         // of groups.
         if (!p_item.isRequired() && p_item.getType() != 2L)
         {
            Logger.logWarning("Unknown type " + p_item.getType());
            return new SmartList<SmartList<T>>(0);
         }
         LinkedHashMap<String,SmartList<T>> grouped = new LinkedHashMap<String,SmartList<T>>();
         MultiValueMap.groupInto(observations, new KeyExtractor<String,T>()
         {
            @Override
            public String keyOf(T p_item)
            {
               // Sort index 3, category "C" and output "X" give the key "3_C_X".
               return StringBuilders.toStringAndWipe(StringBuilders.newBuilder().append(p_item.getPriority())
               .append('_').append(p_item.getScore()).append('_').append(TimelineEvents.keyOf(p_item)));
            }
         }, grouped);
         return new SmartList<SmartList<T>>(grouped.values());
      }
   }

   /**
   * Builds all timeline events for the record; labour and ward events only
   * when the reportable asks for them.
   */
   public static SmartList<DateCodedValue> buildTimeline(ClinicalRecord p_patient, Reportable p_reportable)
   {
      // Events are appended in this order: labour, wards, admissions, deleted observations. They
      // are not sorted by time here.
      SmartList<DateCodedValue> events = new SmartList<DateCodedValue>();
      if (p_reportable.hasLabour())
      {
         addLabourOutcomes(p_patient, events);
      }
      if (p_reportable.hasWards())
      {
         addWardEvents(p_patient, events);
      }
      addAdmissions(p_patient, events);
      addDeletedObservations(p_patient, events);
      return events;
   }

   /**
   * Returns the sort index of the first item in each series.
   */
   public static SmartList<Integer> firstIds(SmartList<SmartList<CodedItem>> p_series)
   {
      SmartList<Integer> firstIds = new SmartList<Integer>();
      for (int seriesIndex = 0; seriesIndex < p_series.size(); seriesIndex++)
      {
         SmartList<CodedItem> series = p_series.get(seriesIndex);
         // Every series must hold at least one item, because only its first item is read.
         firstIds.addInt(series.get(0).getPriority());
      }
      return firstIds;
   }

   /**
   * Builds series labels from the first grouped observation in each series.
   */
   public static SmartList<String> keyNames(SmartList<SmartList<CodedItem>> p_series)
   {
      SmartList<String> keyNames = new SmartList<String>();
      for (int seriesIndex = 0; seriesIndex < p_series.size(); seriesIndex++)
      {
         SmartList<CodedItem> series = p_series.get(seriesIndex);
         // Labels follow the same raw-output-then-fallback rule that grouping used for its last
         // key part.
         keyNames.add(keyOf(series.first()));
      }
      return keyNames;
   }

   /**
   * Maps each section to its observation, skipping sections without one.
   */
   public static MultiValueMap<RecordSectionProvider,Observation> scoreMap(CapacityList<RecordSectionProvider> p_sections)
   {
      MultiValueMap<RecordSectionProvider,Observation> scoreMap = new MultiValueMap<RecordSectionProvider,Observation>();
      for (int sectionIndex = 0; sectionIndex < p_sections.size(); sectionIndex++)
      {
         RecordSectionProvider section = p_sections.get(sectionIndex);
         Observation observation = section.getKgSection();
         if (observation != null)
         {
            observation.reset();
            scoreMap.put(section, observation);
         }
      }
      return scoreMap;
   }

   /**
   * Maps each section to its task result.
   */
   public static MultiValueMap<RecordSectionProvider,TaskStatusProvider> recordMap(CapacityList<RecordSectionProvider> p_sections)
   {
      MultiValueMap<RecordSectionProvider,TaskStatusProvider> recordMap = new MultiValueMap<RecordSectionProvider,TaskStatusProvider>();
      for (int sectionIndex = 0; sectionIndex < p_sections.size(); sectionIndex++)
      {
         RecordSectionProvider section = p_sections.get(sectionIndex);
         // Unlike scoreMap, no section is skipped, whatever its task result is.
         recordMap.put(section, section.getRqSection());
      }
      return recordMap;
   }

   /**
    * Returns the item's raw output, or its fallback output when the raw output is empty.
    */
   public static String keyOf(CodedItem r_observation)
   {
      String key = r_observation.getSystemName();
      if (StringUtils.isEmpty(key))
      {
         key = r_observation.getDisplayName();
      }
      return key;
   }

   /**
   * Returns the reportable's items, plus any extra items the record supplies
   * for it, sorted by rank.
   */
   public static CapacityList<RecordItem> sortedObservations(Reportable r_patient, ClinicalRecord p_record)
   {
      CapacityList<RecordItem> observations = r_patient.getReportItems();
      CapacityList<RecordItem> supplemental = p_record.queryItems(r_patient, true);
      if (supplemental != null)
      {
         // The reportable's list is copied before supplemental items are added, so they are not
         // appended to it. Without supplemental items, the reportable's own list is the one sorted
         // below.
         observations = observations.copy();
         observations.addAll(supplemental);
      }
      Collections.sort(observations, EscalationUtils.byRank);
      return observations;
   }

   /**
   * Returns the text to display on the graph for a score, falling back to a
   * tick when no item score can be found.
   */
   public static String outputText(Observation r_section, CodedItem r_observation)
   {
      // Without a score, the observation's fallback output is shown, or a tick without an observation.
      if (r_section == null)
      {
         return r_observation == null ? Character.toString('\u2713') : r_observation.getSystemName();
      }
      // A valid score shows its formatted value. Otherwise the score's summary is shown, then the
      // observation's fallback, then a tick.
      if (!r_section.isValid())
      {
         String summary = r_section.getSummary();
         String outputText;
         if (StringUtils.isBlank(summary, false))
         {
            if (r_observation == null)
            {
               Logger.logWarning("Can't find ScoringGroupItemScore for diagnosis, so cannot work out output to display on graph. Read code for Diag: "
               + r_section.getDisplayText() + ". Will output a tick.");
               // U+2713, the check mark character.
               outputText = Character.toString('\u2713');
            }
            else
            {
               outputText = r_observation.getSystemName();
            }
         }
         else
         {
            outputText = summary;
         }
         return outputText;
      }
      else
      {
         return r_section.getFormattedValue();
      }
   }

   /**
   * Detects whether a score carries note text.
   */
   public static boolean hasNoteText(Observation r_section)
   {
      if (r_section == null)
      {
         return false;
      }
      // Returns true only when the score exists and its note text is not empty.
      return !StringUtils.isEmpty(r_section.getNoteText());
   }
}
