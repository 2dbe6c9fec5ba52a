/*
 * Blood-pressure widget for an observation form: it keeps an editable BloodPressure2 record copied
 * from the BloodPressure entity, builds a BloodPressureEntry view bound to that record through the
 * "Bp" property, and writes the record back to the patient in applyTo. findObservation can replace
 * the record with systolic and diastolic values from paired vital readings. The view is created
 * only in buildWidget, so reset, setHidden, addIfMatches and showMessage need buildWidget to have
 * run first.
 */
package app.clinical;

/**
 * A {@link BloodPressure2} component widget
 */
public class BpComponent extends ObservationWidget<BloodPressure> implements ComponentInfo
{
private BloodPressure2 bp = null;
private BloodPressureEntry view = null;

public BpComponent(BloodPressure bp)
    {
    super(bp);
    // Keeps its own record form of the entity. reset rebuilds it, so edits to this
    // copy are lost on refresh.
    this.bp = bp.toRecord();
    }

@Override
public void reset()
    {
    // The record is rebuilt before the view reloads, so the view reads the fresh copy.
    bp = getEntity().toRecord();
    view.loadChoiceFromSource();
    }

@Override
public void setHidden(boolean enabled)
    {
    super.setHidden(enabled);

    // The details button is enabled only when the widget is visible and a reading exists.
    boolean showDetailsButton = !enabled && isEditable();
    this.view.setDetailsButtonEnabled(showDetailsButton);
    }

@Override
public void addIfMatches(EntityWidget widget, SmartList<EntityWidget> children)
    {
    super.addIfMatches(widget, children);
    if (widget == this)
        view.setDetailsButtonEnabled(isEditable());
    }

@Override
protected ViewItem buildWidget(Screen screen)
    {
    this.view = new BloodPressureEntry(screen);
    view.setSourceObject(this);
    view.setSourceProperty("Bp");
    view.setShadowMapKey(getShadowMapKey());
    view.setMandatory(isMandatory());
    view.setShowDetailsButton(getEntity().isShowDetailsButton());
    // Starts disabled; setHidden and addIfMatches enable it later once there is a reading.
    view.setDetailsButtonEnabled(false);

    BloodPressure entity = getEntity();
    boolean addLaterality = !StringUtils.isBlank(entity.getLaterality());
    boolean addBodyRegion = !StringUtils.isBlank(entity.getBodyRegion());
    // A laterality or body region already set on the entity is hidden in the details dialog, so it
    // can't be changed there.
    view.setHideLateralityOnDetailsDialog(addLaterality);
    view.setHideBodyRegionOnDetailsDialog(addBodyRegion);

    String hintText = getEntity().getHintText();
    view.setHintText(hintText);

    return view;
    }

@Override
public boolean isEditable()
    {
    // Editable here means only that the record holds a reading.
    return !bp.isEmpty();
    }

@Override
public boolean isValid()
    {
    return true;
    }

public BloodPressure2 getBp()
    {
    return bp;
    }

@Override
public float getComponentValue()
    {
    if (isEditable())
        return 1F;
    else
        return 0F;
    }

@Override
public long getComparator()
    {
    long answer = 4L;

    return answer;
    }

@Override
public SmartList<ReadCode> getComponentReadCodes()
    {
    return null;
    }

@Override
public void applyTo(Patient clinicalNode)
    {
    bp.setNotes(getNotes());
    this.getEntity().populate(clinicalNode, getDtEvent(), bp);
    }

@Override
protected String getValueText()
    {
    return bp.getBpString() + " mmHg";
    }

@Override
public VitalObservation findObservation(SmartList<VitalObservation> data)
    {
    Pair<VitalObservation, VitalObservation> pair = getEntity().findPairedReadings(data);
    if (pair != null)
        {
        VitalObservation sysVital = pair.getFirst();
        VitalObservation diaVital = pair.getSecond();

        float systolic = sysVital.getScore();
        float diastolic = diaVital.getScore();

        bp = new BloodPressure2();
        // The scores are floats, and the cast drops any fraction, so 120.7 becomes 120.
        bp.setSystolic((int) systolic);
        bp.setDiastolic((int) diastolic);

        return sysVital;
        }
    else
        return null;
    }

@Override
protected void showMessage(String message)
    {
    view.setHelperText(message);
    }

public void setBp(BloodPressure2 bp)
    {
    this.bp = bp;
    }
}
