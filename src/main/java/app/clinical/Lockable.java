package app.clinical;

public interface Lockable
{
}
