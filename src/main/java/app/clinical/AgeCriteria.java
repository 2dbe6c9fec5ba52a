/*
 * Read-only view of an age criterion: a comparison code plus age values, units and labels
 * addressed by position. AgeComparisonRule uses getAgeComparisonType, getAgeValue and
 * getAgeUnitValue, with ages first and units after them.
 */
package app.clinical;

import java.util.List;

public interface AgeCriteria {
    public String getAgeUnitLabel(int unitValue);
    public String getComparisonLabel();
    public Transform getAgeUnit(int pos);
    public ItemSource getAgeUnits();
    public boolean isAgeSet(int pos);
    public int getCriteriaCount();
    public String getUniqueId();

    public long getAgeValue(int pos);
    public long getAgeComparison();
    public List<Long> getAgeValues(int num);
    public int getAgeUnitValue(int pos);
    public float getAgeFactor(int pos);
    public long getAgeComparisonType();
}
