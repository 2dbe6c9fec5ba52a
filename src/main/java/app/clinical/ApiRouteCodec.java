/*
 * Maps server list and fetch tag strings to integer entity type ids and back. toTypeId first tests
 * a fixed set of tag prefixes. For any other tag it strips a leading List or Get and asks
 * DatabaseService for the id of the remaining name; tags with neither prefix are logged and give
 * -1. toTag and toListTag use fixed tags for special ids and otherwise put Get or List before the
 * name DatabaseService holds for the id. All methods are static and keep no state.
 */
package app.clinical;

/**
 * Tag/type conversions for server list tags.
 */
public final class ApiRouteCodec {

    /**
     * Convert a server tag to a pseudo entity type. Unknown tags log a message.
     * Handles derived tag forms (ListX, GetX) by extracting the root tag.
     */
    public static int toTypeId(String tagName) {
        // Each special tag is matched by prefix, so longer tags such as ListTasksDue also give 5.
        // These tests run before the generic strip below, so their ids never come from
        // DatabaseService. A null tagName throws a NullPointerException here.
        if (tagName.startsWith("ListTasks") || tagName.startsWith("GetTasks"))
            return 5;
        if (tagName.startsWith("ListTemplates") || tagName.startsWith("GetTemplates"))
            return 4;
        if (tagName.startsWith("AppointmentList"))
            return 33;
        if (tagName.startsWith("HomeVisitList"))
            return 1;
        // ListConfiguredListAllTypes here and GetConfiguredLists further down both map to 6.
        if (tagName.startsWith("ListConfiguredListAllTypes"))
            return 6;
        if (tagName.startsWith("ListOtherStaff"))
            return 13;
        if (tagName.startsWith("ListCarePlanTemplates") || tagName.startsWith("GetCarePlanTemplates"))
            return 9;
        if (tagName.startsWith("GetConfiguredLists"))
            return 6;
        if (tagName.startsWith("GetVaccLookups") || tagName.startsWith("ListVaccLookups"))
            return 44;
        if (tagName.startsWith("ListVaccPartLookups") || tagName.startsWith("GetVaccPartLookups"))
            return 45;
        if (tagName.startsWith("GetQofAlertTemplateLinks") || tagName.startsWith("ListQofAlertTemplateLinks"))
            return 54;
        if (tagName.startsWith("ListCodeMappings") || tagName.startsWith("GetCodeMappings"))
            return 64;
        if (tagName.startsWith("ListGraphPresets") || tagName.startsWith("GetGraphPresets"))
            return 66;
        if (tagName.startsWith("ListLocations") || tagName.startsWith("GetLocations"))
            return 57;
        if (tagName.startsWith("ListRecallTypes") || tagName.startsWith("GetRecallTypes"))
            return 98;

        // Strip the List/Get prefix and look up by tag name
        if (tagName.startsWith("List")) {
            // replaceFirst takes a regex, but List has no special characters and the tag starts
            // with it, so only the leading prefix goes: ListPatients becomes Patients.
            tagName = tagName.replaceFirst("List", "");
        } else if (tagName.startsWith("Get")) {
            tagName = tagName.replaceFirst("Get", "");
        } else {
            AppLogger.reportMessage("Unhandled tag " + tagName);
            return -1;
        }

        // The result is whatever DatabaseService returns for the bare name; this method adds no
        // check of its own.
        return DatabaseService.lookupEntityId(tagName);
    }

    /**
     * Service API fetch tag for a plain entity type.
     */
    public static String toTag(int pseudoId) {
        // Ids without a case here, such as 33, 1 and 13, fall through to the DatabaseService name
        // lookup below.
        switch (pseudoId) {
            case 9:
                return "GetCarePlanTemplates";
            case 98:
                return "GetRecallTypes";
            case 54:
                return "GetQofAlertTemplateLinks";
            case 44:
                return "GetVaccLookups";
            case 45:
                return "GetVaccPartLookups";
            case 64:
                return "GetCodeMappings";
            case 66:
                return "GetGraphPresets";
            case 5:
                return "GetTasks";
            case 57:
                return "GetLocations";
            case 6:
                return "GetConfiguredLists";
            case 4:
                return "GetTemplates";
        }
        return "Get" + DatabaseService.getTagNameById(pseudoId);
    }

    /**
     * List tag for a pseudo entity type.
     */
    public static String toListTag(int pseudoId) {
        if (pseudoId == 5)
            return "ListTasks";
        if (pseudoId == 33)
            return "AppointmentList";
        if (pseudoId == 1)
            return "HomeVisitList";
        if (pseudoId == 6)
            return "ListConfiguredListAllTypes";
        if (pseudoId == 13)
            return "ListOtherStaff";
        if (pseudoId == 9)
            return "ListCarePlanTemplates";
        // Any of the six ids from Template.getTypeId(0) to getTypeId(5) gives ListTemplates, but
        // only if no earlier test matched, so an id equal to 5, 33, 1, 6, 13 or 9 keeps its own
        // tag.
        if (pseudoId == Template.getTypeId(0)
                || pseudoId == Template.getTypeId(1)
                || pseudoId == Template.getTypeId(2)
                || pseudoId == Template.getTypeId(3)
                || pseudoId == Template.getTypeId(4)
                || pseudoId == Template.getTypeId(5))
            return "ListTemplates";
        if (pseudoId == 44)
            return "ListVaccLookups";
        if (pseudoId == 45)
            return "ListVaccPartLookups";
        if (pseudoId == 49)
            return "FlashMessages";
        if (pseudoId == 54)
            return "ListQofAlertTemplateLinks";
        if (pseudoId == 64)
            return "ListCodeMappings";
        if (pseudoId == 66)
            return "ListGraphPresets";
        if (pseudoId == 57)
            return "ListLocations";
        if (pseudoId == 98)
            return "ListRecallTypes";

        // Fallback: List plus the tag name DatabaseService holds for the id, so an id named
        // Patients gives ListPatients.
        return "List" + DatabaseService.getTagNameById(pseudoId);
    }
}
