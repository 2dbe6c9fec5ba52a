/*
 * Event link whose value counts as true only when its value type is 1 and its value set reports a
 * dummy code.
 */
package app.clinical;

public abstract class BooleanEventField extends AbstractEventLink implements ItemDetail {


    public boolean isTrueValue() {
        if(this.getValueType() != 1) {
            return false;
        }
        return this.getValueSet().isDummyCode();
    }
    
    public abstract short getValueType();

    public abstract Diagnosis getValueSet();

    public  abstract boolean isSelectable();
}
