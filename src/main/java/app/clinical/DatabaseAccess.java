package app.clinical;

public abstract class DatabaseAccess extends DatabaseService
{
}
