/*
 * Holds one care plan's performance record for a patient: a care plan id, completed and total
 * instruction counts, and a list of per-instruction performances. readFields and writeFields map
 * the id and counts to the same XML attribute names, and substituteIds remaps the care plan id and
 * then each child's ids. For display, getItems builds a one-line HTML summary and getNestedItems
 * builds a two-column row per performed instruction. Both look up the care plan by id among the
 * patient's plans. A feature flag decides whether the patient is held strongly or weakly.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class CarePlanPerformance extends AbstractEventLink implements NoteContent {

    private String carePlanId = "";
    /**
     * -1 marks a count that was absent from the XML; readFields falls back to the same value.
     */
    private long completedCount = -1;
    private long totalCount = -1;
    /**
     * Only one of patientRef and patient is set at a time, chosen in setPatient.
     */
    private WeakReference<Patient> patientRef = null;
    private Patient patient = null;

    private SmartList<CarePlanInstructionPerformance> performances = new SmartList<>();

    /**
     * Rebuilt on every getNestedItems call, with one key per returned row in the same order.
     */
    private SmartList<String> rowKeys = null;


    /**
     * Prefers the strong reference. With a weak one it returns null once the patient has been
     * garbage-collected, and callers that pass the result on receive that null.
     */
    private Patient currentPatient() {
        if (patient != null) {
            return patient;
        } else if (patientRef != null) {
            return patientRef.get();
        } else {
            return null;
        }
    }

    /**
     * Scans the patient's care plans in order and stops at the first plan whose unique id equals
     * carePlanId. When none matches it logs and returns null, and both display methods handle that
     * null.
     */
    private CarePlan findCarePlan() {
        ArrayList<CarePlan> carePlans = getPatient().getCarePlans();
        CarePlan finalCarePlan = null;
        for (int i = 0; i < carePlans.size() && finalCarePlan == null; i++) {
            CarePlan potentialCarePlan = carePlans.get(i);
            if (potentialCarePlan.getUniqueId().equals(carePlanId)) {
                finalCarePlan = potentialCarePlan;
            }
        }
        if (finalCarePlan == null) {
            AppLogger.logInfo("Could not find care plan with id: " + carePlanId + " for carePlanPerformance: " + getUniqueId());
        }
        return finalCarePlan;
    }

    /**
     * Clears both references first so that a flag change between calls never leaves a stale
     * patient in the other field.
     */
    private void setPatient(Patient patient) {
        this.patientRef = null;
        this.patient = null;
        if (ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_PATIENT_REFERENCE_IN_CARE_PLAN_PERFORMANCE)) {
            this.patientRef = new WeakReference<>(patient);
        } else {
            this.patient = patient;
        }
    }

    public CarePlanPerformance(Patient patient) {
        setPatient(patient);
    }

    @Override
    public void readFields(XmlTag tag) {
        carePlanId = tag.getAttributeValue("CPId");
        completedCount = tag.getLongOr("InstCtCompl", -1L);
        totalCount = tag.getLongOr("InstCtTotal", -1L);

        ArrayList<XmlTag> children = tag.getChildrenNamed(CarePlanInstructionPerformance.tagName);
        for (int i = 0, n = children.size(); i < n; i++) {
            XmlTag instructionPerformanceTag = children.get(i);
            // Each child gets the current patient, which may be null under the weak-reference
            // flag, and is appended to the existing list.
            CarePlanInstructionPerformance instructionPerformance = new CarePlanInstructionPerformance(currentPatient());
            instructionPerformance.processXml(instructionPerformanceTag);
            performances.add(instructionPerformance);
        }
    }

    @Override
    public void substituteIds(HashMap<String, String> idMappings) {
        super.substituteIds(idMappings);
        // Remapped under the CarePlan type so that findCarePlan still matches after ids are
        // substituted.
        carePlanId = ClinicalEntity.substituteUniqueId("CarePlan", carePlanId, idMappings);

        for (int i = 0, n = performances.size(); i < n; i++) {
            CarePlanInstructionPerformance instructionPerformance = performances.get(i);
            instructionPerformance.substituteIds(idMappings);
        }
    }

    @Override
    public SmartList<String> getItems(Patient patient) {
        SmartList<String> result = new SmartList<>();

        CarePlan carePlan = findCarePlan();

        String summary;
        if (carePlan == null) {
            summary = "<HTML>" + "Care Plan: " + "<B>" + "UNKNOWN CARE PLAN" + "</B>";
        } else {
            summary = "<HTML>" + "Care Plan: " + "<B>" + HtmlEntities.encodeHtml(carePlan.getName()) + "</B>" + " - ";

            // Equal counts read as fully performed, including when both are -1. Otherwise, for
            // example, 3 completed of 5 total yields " 3/5 instructions performed".
            if (totalCount == completedCount) {
                summary += " fully performed";
            } else {
                summary += " " + completedCount + "/" + totalCount + " instructions performed";
            }
        }
        summary += "</HTML>";
        result.add(summary);
        return result;
    }

    @Override
    public void writeFields(XmlTag tag, boolean forExport) {
        // Uses the attribute names readFields expects, so the id and counts survive a write
        // followed by a read.
        tag.setAttribute("CPId", carePlanId);

        tag.setLong("InstCtCompl", completedCount);
        tag.setLong("InstCtTotal", totalCount);

        for (int i = 0, n = performances.size(); i < n; i++) {
            CarePlanInstructionPerformance instructionPerformance = performances.get(i);
            tag.addChildTag(instructionPerformance.toRecord(forExport));
        }
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        // The empty copy shares this record's current patient, which may be null.
        return new CarePlanPerformance(currentPatient());
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient) {
        // Reset first so that rowKeys describes only the rows this call returns.
        this.rowKeys = new SmartList<>();
        SmartList<SmartList<String>> nestedItems = new SmartList<>();

        HashMap<String, SmartList<String>> instructionMap = new HashMap<>();
        SmartList<String> row;
        for (int i = 0, n = performances.size(); i < n; i++) {
            CarePlanInstructionPerformance performance = performances.get(i);
            AbstractEventLink carePlanNote = performance.getCarePlanNote();
            // A performance whose instruction cannot be resolved gets no row.
            CarePlanInstruction carePlanInstruction = performance.findCarePlanItem();
            if (carePlanInstruction != null) {
                String id = carePlanInstruction.getUniqueId();

                row = new SmartList<>();
                row.add("<HTML>" + HtmlEntities.encodeHtml(carePlanInstruction.getName()) + "<BR>" +
                        "<I>" + HtmlEntities.encodeHtml(carePlanInstruction.getCarePlanNoteText()) + "</I>" + "</HTML>");
                row.add(carePlanNote == null ? "" : "<HTML>" + "<I>" +
                        HtmlEntities.encodeHtml(carePlanNote.getNoteText()) +
                        "</I>" + "</HTML>");

                // Keyed by instruction id, so a later performance for the same instruction
                // replaces an earlier row.
                instructionMap.put(id, row);
            }
        }


        // sort the care plan
        CarePlan carePlan = findCarePlan();
        if (carePlan != null) {
            // Row order follows the care plan's sorted instructions, not the order of the
            // performances. Rows whose instruction is missing from this list are left out, and an
            // unresolved care plan yields no rows.
            SmartList<CarePlanInstruction> instructions = carePlan.getMatchingReviews(true);
            CollectionUtils.sortComparables(instructions);
            for (int i = 0, n = instructions.size(); i < n; i++) {
                CarePlanInstruction instruction = instructions.get(i);
                row = instructionMap.get(instruction.getUniqueId());
                if (row != null) {
                    nestedItems.add(row);
                    // Adding one key per added row keeps rowKeys index-aligned with nestedItems.
                    rowKeys.add("%1;%1");
                }
            }
        }

        return nestedItems;
    }

    @Override
    public short getIcon() {
        return 11;
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }

    @Override
    public String getTagName() {
        return "CPPerf";
    }
}
