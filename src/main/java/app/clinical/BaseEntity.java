package app.clinical;

public abstract class BaseEntity extends ClinicalEntity implements Storable
{
}
