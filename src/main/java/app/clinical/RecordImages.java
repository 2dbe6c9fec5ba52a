/*
 * Maps a short record-type image id to a PNG file name and turns it into a lowercase path under
 * the patientrecord folder. getImagePath chains getImageFileName and buildImagePath; for id 3 the
 * name is "allergy.png" and the path "patientrecord_allergy". An id with no match is logged and
 * yields a null file name.
 */
package app.clinical;

/**
 * Image helper for all records in the summarized record view.
 */
public final class RecordImages {
	/**
	 * The name of the folder containing the image
	 */
	public static String recordFolderName = "patientrecord";

	/**
	 * Translate the image id into the file name.
	 *
	 * @param summarizableImageId Image id.
	 * @return Image file name.
	 */
	public static String getImageFileName(short summarizableImageId) {
		// Final and assigned in exactly one branch; every check is a plain equality test, so their
		// order (10 before 9, 30 before 29) does not change the result.
		final String imageFileName;

		// Ids 1 to 48 each have a file name here; the names differ in letter case (for example
		// "Notes.png" and "OOH.png"), which buildImagePath evens out later.
		if (summarizableImageId == 1)
			imageFileName = "journal.png";
		else if (summarizableImageId == 2)
			imageFileName = "codedEntries.png";
		else if (summarizableImageId == 3)
			imageFileName = "allergy.png";
		else if (summarizableImageId == 4)
			imageFileName = "medications.png";
		else if (summarizableImageId == 5)
			imageFileName = "reminder.png";
		else if (summarizableImageId == 6)
			imageFileName = "medicationTemplates.png";
		else if (summarizableImageId == 7)
			imageFileName = "tasks.png";
		else if (summarizableImageId == 8)
			imageFileName = "problemSubstances.png";
		else if (summarizableImageId == 10)
			imageFileName = "Notes.png";
		else if (summarizableImageId == 9)
			imageFileName = "relationship.png";
		else if (summarizableImageId == 11)
			imageFileName = "carePlan.png";
		else if (summarizableImageId == 12)
			imageFileName = "activity.png";
		else if (summarizableImageId == 13)
			imageFileName = "comms.png";
		else if (summarizableImageId == 14)
			imageFileName = "Referral.png";
		else if (summarizableImageId == 15)
			imageFileName = "School.png";
		else if (summarizableImageId == 16)
			imageFileName = "appointments.png";
		else if (summarizableImageId == 17)
			imageFileName = "visits.png";
		else if (summarizableImageId == 18)
			imageFileName = "aAndE.png";
		else if (summarizableImageId == 19)
			imageFileName = "OOH.png";
		else if (summarizableImageId == 20)
			imageFileName = "vaccination.png";
		else if (summarizableImageId == 21)
			imageFileName = "otherMedication.png";
		else if (summarizableImageId == 22)
			imageFileName = "Consent.png";
		else if (summarizableImageId == 23)
			imageFileName = "Dissent.png";
		else if (summarizableImageId == 24)
			imageFileName = "pathology.png";
		else if (summarizableImageId == 25)
			imageFileName = "radiology.png";
		else if (summarizableImageId == 26)
			imageFileName = "bloodspot.png";
		else if (summarizableImageId == 27)
			imageFileName = "screening.png";
		else if (summarizableImageId == 28)
			imageFileName = "unknown.png";
		else if (summarizableImageId == 30)
			imageFileName = "important.png";
		else if (summarizableImageId == 29)
			imageFileName = "Sharing.png";
		else if (summarizableImageId == 31)
			imageFileName = "SpecialNote.png";
		else if (summarizableImageId == 32)
			imageFileName = "Hospital.png";
		else if (summarizableImageId == 33)
			imageFileName = "planner.png";
		else if (summarizableImageId == 34)
			imageFileName = "mobiletestreport.png";
		else if (summarizableImageId == 35)
			imageFileName = "templates.png";
		else if (summarizableImageId == 36)
			imageFileName = "heart.png";
		else if (summarizableImageId == 37)
			imageFileName = "folder.png";
		else if (summarizableImageId == 38)
			imageFileName = "referralAllocation.png";
		else if (summarizableImageId == 39)
			imageFileName = "blank.png";
		else if (summarizableImageId == 40)
			imageFileName = "tcm.png";
		else if (summarizableImageId == 41)
			imageFileName = "rcm.png";
		else if (summarizableImageId == 42)
			imageFileName = "problem_header.png";
		else if (summarizableImageId == 43)
			imageFileName = "summary.png";
		else if (summarizableImageId == 44)
			imageFileName = "progressNote.png";
		else if (summarizableImageId == 45)
			imageFileName = "baby.png";
		else if (summarizableImageId == 46)
			imageFileName = "numeric.png";
		else if (summarizableImageId == 47)
			imageFileName = "recall.png";
		else if (summarizableImageId == 48)
			imageFileName = "patientappmessage.png";
		else {
			// Zero, negative ids and anything above 48 end up in this branch.
			AppLogger.reportMessage("Unexpected summarizableImageId " + summarizableImageId);
			// getImagePath passes this null on, and string concatenation writes it as "null",
			// giving "patientrecord_null".
			imageFileName = null;
		}

		return(imageFileName);
	}

	/**
	 * Get image path.
	 * @param summarizableImageId Image id.
	 * @return Image path.
	 */
	public static String getImagePath(short summarizableImageId) {
		String fileName = getImageFileName(summarizableImageId);

		// recordFolderName is read on each call, and it is public and not final, so assigning it
		// changes every later path.
		String result = buildImagePath(recordFolderName, fileName);

		return(result);
	}

	/**
	 * Build image path.
	 * @param folder Folder name.
	 * @param fileName File name.
	 * @return Image path.
	 */
	public static String buildImagePath(String folder, String fileName) {
		// Example: folder "patientrecord" and "School.png" give "patientrecord_School.png", then
		// "patientrecord_School" once ".png" is replaced, then "patientrecord_school".
		String result = folder + '_' + fileName;
		// Because of the lowercasing, file names that differ only in case map to the same path.
		result = StringUtils.replace(result, ".png", "").toLowerCase();
		return(result);
	}
}
