package app.clinical;

public class PasswordHashStore
{
}
