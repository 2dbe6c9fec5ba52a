/*
 * Contract for a record definition entry: identity, name, code, type, order, flags, required and
 * enabled state, matching a ClinicalRecord, and its scores.
 */
package app.clinical;

import java.util.List;

public interface RecordItem
{
    public String getUniqueId();
    public boolean isActive5();
    public long getType();
    public String getDescription();
    public String getName();
    public String getCode();
    public boolean isRequired();
    public long getOrder();
    public long getFlags();
    public boolean matches(ClinicalRecord target);
    public <T extends CodedItem> List<T> getScores();
    public boolean isEnabled();
}
