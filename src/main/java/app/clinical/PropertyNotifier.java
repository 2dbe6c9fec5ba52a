package app.clinical;

public class PropertyNotifier<T>
{
}
