package app.clinical;

/**
 * A user group of an organisation, as a task recipient: the organisation and the group's name.
 */
public final class UnitLabel implements LabelledCode
{
    private final Organisation organisation;
    private final String group;

    public UnitLabel(Organisation organisation, String group)
    {
        this.organisation = organisation;
        this.group = group;
    }

    /** One recipient for each of the organisation's user groups. */
    public static SmartList<UnitLabel> fromUnit(Organisation organisation, SmartList<String> groups)
    {
        SmartList<UnitLabel> labels = new SmartList<UnitLabel>();
        for (int i = 0; i < groups.size(); i++)
        {
            labels.add(new UnitLabel(organisation, groups.get(i)));
        }
        return labels;
    }

    /** The group's name, which is what a task assigned to the group records. */
    public String getValue()
    {
        return group;
    }

    public Organisation getOrganisation()
    {
        return organisation;
    }

    @Override
    public String getDisplayName()
    {
        return organisation == null ? group : group + " (" + organisation.getName() + ")";
    }

    @Override
    public String getShortCode()
    {
        return group;
    }

    @Override
    public String getCodeValue()
    {
        return group;
    }

    @Override
    public String getAlternateCode()
    {
        return organisation == null ? "" : organisation.getOdsId();
    }
}
