package app.clinical;

public class PatientListCache
{
}
