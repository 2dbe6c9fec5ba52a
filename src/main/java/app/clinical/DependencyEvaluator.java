package app.clinical;

/**
 * Decides whether template components are shown, from their dependencies on other components.
 */
public class DependencyEvaluator
{
	/**
	 * @param components - list of components in the template
	 * @param dependent - entity that has some dependencies
	 */
	public static boolean isDependencySatisfied(
			SmartList<? extends HasEntity> components, ProtocolNode dependent)
	{
		// removing from the dependent components all the components that are missing from the list
		SmartList<ReadCodeDependency> dependents = dependent.getDependencies();
		// Runs before the empty check, so if every referenced component is missing the result is
		// true.
		removeMissingDependencies(dependents, components);

		// If we do not have dependents then we are not dependent
		if (SmartList.isNullOrEmpty(dependents))
			return true;

		//
		// i is the iterator on dependents
		//
		int looper;

		//
		// true while every dependency is met
		//
		boolean isDependent = true;

		//
		// true once any dependency is met
		//
		boolean open = false;

		int mode = dependent.getDependencyMode();
		for (looper = 0; looper < dependents.size(); ++looper)
		{
			ReadCodeDependency dependency = dependents.get(looper);
			long id = dependency.getSequenceNumber();

			// -2: no component to check
			if (id == -2)
			{
				isDependent = false;
				continue;
			}

			// Index associated with the component
			HasEntity component = findComponentBySequenceNumber(id, components);
			ProtocolNode dependingEntity = component.getEntity();

			// Checking if the dependency is dependent on missing item.
			if (dependingEntity instanceof MissingItem)
			{
				AppLogger.logInfo("Dependency on a missing component, will assume that the depedency is not met.");
				isDependent = false;
				continue;
			}

			// Checking if the protocolComponent we depend on does not exist
			if (dependingEntity == null)
			{
				Logger.logWarning("Unable to find dependent entity with Id " + id
						+ ". Will assume dependency not met.");
				isDependent = false;
				continue;
			}

			// Checking whether we're dependent upon something with a dependency type of none
			if (dependingEntity.getPriority() == 0)
			{
				Logger.logWarning("Dependent upon a component with dependency type none. This shouldn't happen." +
					" Assuming condition is not met." + " ClassName: " + dependingEntity.getClass().getName());
				isDependent = false;
				continue;
			}
			if (!(component instanceof ComponentInfo))
			{
				AppLogger.reportMessage(
					"Dependent on a component that doesn't implement PxTemplateComponentDependentI."
					+ " This shouldn't happen!" + " ClassName: " 
					+ component.getClass().getName() + ", Id: " + id);
				isDependent = false;
				continue;
			}
			
			// Evaluating the dependent entity
			ComponentInfo dc = (ComponentInfo)component;
			boolean matches = dependency.matches(dc);
			open = open || matches;
			// Example: two dependencies, one matching, gives open true and isDependent false, so
			// mode 0 is false, 1 true, 2 false and 3 true.
			isDependent = isDependent && matches;
		}

		if (mode == 0) {
			return isDependent;
        }
        else if (mode == 1) 
        {
            return !isDependent;
        }
        else if (mode == 2) 
        {
            return !open;
        }
        else if (mode == 3) 
        {
            return open;
        }
        else
        {
            // Warning about unknown mode
            Logger.logWarning("Unknown dependency mode " + mode);
            return false;
        }
	}

	public static boolean evaluateComponent(SelectionListener protocolComponent, SmartList<? extends HasEntity> components)
	{
		// Returns true on first evaluation or on a visibility change. The depth is rewritten every
		// time.
		boolean changed = false;
		ProtocolNode dependent = protocolComponent.getEntity();
		int currentDepth = dependent.getDepth();
		// Check whether dependency conditions are met
		boolean depencenciesSatisfied = isDependencySatisfied(components, dependent);

		// Depth 1: hidden, 2: visible, 0: not yet evaluated
		if ((depencenciesSatisfied && currentDepth == 1) || (!depencenciesSatisfied && currentDepth == 2) || (currentDepth == 0))
		{
			changed = true;
		}

		dependent.setDepth(depencenciesSatisfied ? 2 : 1);

		if (changed)
		{
			applyEvaluation(protocolComponent, depencenciesSatisfied);
		}

		return changed;
	}

	private static void removeMissingDependencies(SmartList<ReadCodeDependency> dependent, SmartList<? extends HasEntity> users)
	{
		// Iterates backwards so a removal does not shift the next entry to be checked.
		for (int index = dependent.size() - 1; index >= 0; --index)
		{
			long id = dependent.get(index).getSequenceNumber();
			if (id == -2)
			{
				continue;
			}

			// Remove the dependency if the depending component is missing
			if (findComponentBySequenceNumber(id, users) == null)
			{
				Logger.log("Removing dependency as dependent on missing component " + id);
				dependent.remove(index);
			}
		}
	}

	/**
	 * @param seqNumber
	 * @param data
	 * @return Component from the supplied elements with the given sequence number. If not found returns null
	 */
	private static HasEntity findComponentBySequenceNumber(long seqNumber, SmartList<? extends HasEntity> data)
	{
		for (int i = 0; i < data.size(); ++i)
		{
			HasEntity comp = data.get(i);
			ProtocolNode ent = comp.getEntity();
			Long sequanceNumberType = ent.getSequenceNumber();
			if (sequanceNumberType == null)
			{
				Logger.logAll("SequenceNumber is null for entity [", ent.getClass(), "] at position [", i, "]. Trying to find sequence number [", seqNumber, "]");
			}
			// The null check comes first because comparing a null Long with a long would throw.
			if (sequanceNumberType != null && sequanceNumberType == seqNumber)
				return comp;
		}
		return null;
	}

	private static void applyEvaluation(SelectionListener protocolComponent, boolean depSatisfied)
	{
		if (!depSatisfied)
		{
			// Not satisfied so needs to be hidden
			protocolComponent.reset();
			protocolComponent.setHidden(true);
		}
		else
		{
			// No longer dependent, so must be made visible.
			protocolComponent.setHidden(false);
		}
	}

}
