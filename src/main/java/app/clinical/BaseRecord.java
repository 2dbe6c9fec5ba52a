package app.clinical;

public abstract class BaseRecord extends BaseEntity
{
}
