/*
 * Batch job that fetches the vaccination part pick list by sending a reference code request with
 * request type 45.
 */
package app.clinical;

/**
 * For retrieving the vaccination part pick list from the server
 */
public class VaccinationPartItem extends BatchProcessor
{
/**
 * Translated once, when the class loads, and reused as the progress message.
 */
public static final String TITLE = Localizer.translateSimple("Vaccination part pick list");

public int getRequestType()
	{
	return 45;
	}

public boolean requiresOnline()
	{
	return AppState.isOnlineOrBrigid();
	}

public EntityRequest createRequest()
	{
	return new ReferenceCodeMessage(getRequestType(), true);
	}

public int getTaskId()
	{
	return 232;
	}

public String getProgressMessage()
	{
	return TITLE;
	}
}
