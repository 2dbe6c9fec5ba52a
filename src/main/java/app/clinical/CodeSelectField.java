/*
 * Shows a Ctv3SelectList either as a switch or as a radio or checkbox list, bound to the
 * "SelectedCode" or "SelectedCodes" property, and keeps that control in helperView. buildWidget
 * must run before reset, findObservation or showMessage, because each of them calls helperView.
 */
package app.clinical;

public class CodeSelectField extends MultiCodeField<Ctv3SelectList>
{
	private HelperTextView helperView = null;

	public CodeSelectField(Ctv3SelectList data)
	{
		super(data);
	}

	@Override
	public void reset()
	{
		super.reset();

		helperView.loadChoiceFromSource();
	}

	/**
	 * Combo entries get a switch bound to a single code; otherwise a RadioControl binds a single
	 * code when it is a radio and a code list when it is not.
	 */
	@Override
	protected ViewItem buildWidget(Screen screen)
	{
		boolean isCombo = getEntity().isCombo();
		SmartList options = getEntity().buildChoices(isCombo);
		PairList<String> items = new PairList<String>(options);

		if (getEntity().isCombo())
		{
			boolean filterPredefined = false;
			FormField combo = screen.createSwitch(filterPredefined);
			combo.setListData(items);
			combo.setSourceObject(this);
			combo.setSourceProperty("SelectedCode");
			combo.setMandatory(getEntity().isRequired());

			helperView = combo;
			return buildLayout(screen, combo);
		}
		else
		{
			boolean isRadio = getEntity().isRadio();
			RadioControl<String> list = new RadioControl<String>(screen);
			list.setOptions(items);
			list.setSourceObject(this);
			list.setMandatory(getEntity().isRequired());
			list.setShadowMapKey(getShadowMapKey());

			list.setRadio(isRadio);

			if (isRadio)
			{
				list.setSourceProperty("SelectedCode");
			}
			else
			{
				list.setSourceProperty("SelectedCodes");
			}
			
			helperView = list;
			
			return buildLayout(screen, list);
		}
	}

	/**
	 * Expects result to be index-aligned with validTrackings. For a radio, the latest tracking's
	 * index picks its code: with trackings [A, B], codes ["x", "y"] and B as the latest, "y" is
	 * selected. Returns null when no codes matched.
	 */
	@Override
	protected VitalObservation findObservation(SmartList<VitalObservation> trackings)
	{
		VitalObservation lastTracking = null;
		SmartList<String> result = new SmartList<>();
		SmartList<VitalObservation> validTrackings = getEntity().filterByCodes(trackings, result);

		if (!SmartList.isNullOrEmpty(result))
		{
			lastTracking = VitalObservation.latest(validTrackings);

			SmartList<String> items;

			if (getEntity().isRadio())
			{
				int i = validTrackings.indexOf(lastTracking);
				String value = result.get(i);
				items = SmartList.singleton(value);
			}
			else
			{
				items = result;
			}

			SmartList<String> chosenCodes = new SmartList<>();
			chosenCodes.addAll(items);
			// Resets first so the earlier selection is dropped, then sets the codes and refreshes
			// the control from them.
			reset();
			setSelectedCodes(chosenCodes);
			helperView.loadChoiceFromSource();
		}

		return lastTracking;
	}

	@Override
	protected void showMessage(String message)
	{
		helperView.setHelperText(message);
	}
}
