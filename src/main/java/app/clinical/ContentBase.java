package app.clinical;

/**
 * Base for stored entities that give their storage type as getTypeCode and make new empty
 * instances with newInstance, which stand for getRevision and newEmptyInstance. A subclass gives
 * one name of each pair; the other passes on to it.
 */
public abstract class ContentBase extends BaseEntity
{
    public int getTypeCode()
    {
        return getRevision();
    }

    @Override
    public int getRevision()
    {
        return getTypeCode();
    }

    public ClinicalEntity newInstance()
    {
        return newEmptyInstance();
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return newInstance();
    }
}
