package app.clinical;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**Base class for report evaluators: runs the definitions and joins of an RsReport for a patient.
 */
public abstract class ReportEvaluator
{
	/** Shared lookup handed to the report builders; cleared whenever a result is finished.
	 */
	private static MultiValueMap joinCache = new MultiValueMap();

	/**
	 * The keys are Longs, so the sets built from them compare by value.
	 */
	private static KeyExtractor keyTableIdMapper = new KeyExtractor<Long, AbstractEventLink> ()
	{
		@Override
		public Long keyOf(AbstractEventLink ktr)
		{
			return new Long(ktr.getKeyTable());
		}
	};

	private static KeyExtractor consultationIdMapper = new KeyExtractor<Long, ConsultationRecord>()
	{
		@Override
		public Long keyOf(ConsultationRecord ktr)
		{
			return new Long(ktr.getKeyConsultation());
		}
	};

	private static KeyExtractor codeMapper = new KeyExtractor<String, Timestamped> ()
	{
		@Override
		public String keyOf(Timestamped timestamped)
		{
			return timestamped.getStatus().getCode();
		}
	};

	/**Comparator for ordering the AgeCriteria definitions of a RsReport.
	 */
	private static Comparator definitionOrder = new Comparator<AgeCriteria>()
	{
		/**Breaks ties by comparing the age comparison, then the comparison type, then the unique id.
		 * @param c1
		 * @param c2
		 * @return the usual comparison result
		 */
		private int compareByAttributes(AgeCriteria c1, AgeCriteria c2)
		{
			if (c1.getAgeComparison() < c2.getAgeComparison()) return -1;
			if (c1.getAgeComparison() > c2.getAgeComparison()) return 1;
			if (c1.getAgeComparisonType() < c2.getAgeComparisonType()) return -1;
			if (c1.getAgeComparisonType() > c2.getAgeComparisonType()) return 1;
			// The unique id is the final tie-break, so the sort order is fixed whenever the ids
			// differ.
			return c1.getUniqueId().compareTo(c2.getUniqueId());
		}

		// The code order is fetched once, when the comparator is created.
		private SmartList<Integer> indexOrder = ComparisonUtils2.getComparisonCodes();

		private int compareByIndex(AgeCriteria ac1, AgeCriteria ac2)
		{
			long index1 = ac1.getAgeComparison();
			long index2 = ac2.getAgeComparison();
			// The comparison code is cast to int before it is looked up in indexOrder.
			index1 = indexOrder.indexOf(new Integer((int) index1));
			index2 = indexOrder.indexOf(new Integer((int) index2));
			if (index1 < index2) return -1;
			if (index1 > index2) return 1;
			return 0;

		}

		/**
		 * @param o1 first AgeCriteria
		 * @param o2 second AgeCriteria
		 * @return the usual comparison result
		 */
		@Override
		public int compare(AgeCriteria o1, AgeCriteria o2)
		{
			// Position in the code order comes first; attributes only break ties.
			int result = compareByIndex(o1, o2);
			if (result == 0)
			{
				result = compareByAttributes(o1, o2);
			}
			return result;
		}
	};

	/**Extract the entities of the given class from the ResultContext's current list.
	 * @param result the ResultContext
	 * @param clazz the class of entity to return, or null for all
	 * @return the List of matching entities
	 */
	private static <E> List<E> filterByClass(ResultContext result, Class<E> clazz)
	{
		CapacityList<? extends EntityNameProvider> capacityList = result.getCurrentList();
		if (clazz == null)
		{
			// A null clazz returns the context's own list object, not a filtered one.
			return (List<E>) capacityList;
		}
		return CollectionUtils.filterInstances(capacityList, clazz);
	}

	/**Notifies the evaluator of the result and then clears the {@link #joinCache}.
	 * @param result the ResultContext
	 */
	private static void finishResult(ReportEvaluator rpe, ResultContext result)
	{
		rpe.onResult(result);

		clearJoinCache();
	}

	/** Whether the join is of one of the types handled by the subclasses.
	 * @param join - The join
	 * @return true if the join type is 5 or 6
	 */
	public static boolean isStoppingJoin(UniqueEntity join)
	{
		// The join type is read from getEndTime.
		return (join.getEndTime() == 5L || join.getEndTime() == 6L);
	}

	/** Method to determine if the report definition has outcome criteria.
	 * @param report - RsReport to check
	 * @return true if a definition has an outcome criteria
	 * @see #isOutcomeCode(long)
	 */
	public static boolean hasOutcomeDefinition(UniqueIdentified report)
	{
		List allDefs = report.getSource().getEntities();
		for (int j = 0; j < allDefs.size(); j++)
		{
			// Every entity of the source must be an AgeCriteria, or this cast throws.
			AgeCriteria ac = (AgeCriteria) allDefs.get(j);
			if (isOutcomeCode(ac.getAgeComparison()))
			{
				return true;
			}
		}
		return false;
	}

	/** Logs a mismatch between the two results.
	 * @param report - RsReport being evaluated
	 * @param keyPatient - KeyPatient record being evaluated
	 * @param finishesEarlyResult - the result the early stopping evaluation would give
	 * @param wouldHaveStoppedEarlyResult - the actual result
	 */
	public static void reportMismatch(UniqueIdentified report, ClinicalRecord keyPatient, boolean finishesEarlyResult, boolean wouldHaveStoppedEarlyResult)
	{
		if (finishesEarlyResult != wouldHaveStoppedEarlyResult)
		{
			if (report != null)
				Logger.log("Report " + report.getUniqueId() + " - '" + report.getTitle() + "' would give different results");
			if (keyPatient != null)
				Logger.log("KeyPatient " + keyPatient.getKeyTableUniqueId());
			Logger.logWarning("actualResult != wouldHaveStoppedEarlyResult (" + wouldHaveStoppedEarlyResult + " != " + finishesEarlyResult + ")");
		}

	}

	/**In early stop mode, rebuilds the result from the copied results and logs whether it would differ from the actual one.
	 *
	 * @param joins - the joins of the report
	 * @param result the ResultContext of the report
	 * @param childResults - the ResultContext of each join
	 * @param isOutcome - the evaluated value of each join
	 * @param results - copy of the results taken before the child entries were added
	 */
	private static void checkStopEarlyResults(ReportEvaluator reportEvaluator,
			List<UniqueEntity> joins,
			ResultContext result,
			MultiValueMap childResults,
			MultiValueMap isOutcome,
			SmartList<ListSpec> results)
	{
		if (reportEvaluator.usesStopEarly() && reportEvaluator.isEarlyStopMode() && !joins.isEmpty())
		{
			ResultContext wouldHaveFinishedResult = ResultContext.fromResults(results);

			for (int i = 0; i < joins.size(); i++)
			{
				UniqueEntity join = joins.get(i);

				ResultContext childResult = (ResultContext) childResults.get(join);
				boolean wouldHaveFinishesEarly = childResult != null ? childResult.isFinishedEarly() : false;
				boolean isOutcomeCriteria = isOutcome.getBooleanOr(join, false);
				if (wouldHaveFinishesEarly)
				{
					// A child that finished early counts as an outcome whatever its evaluated
					// value.
					isOutcomeCriteria = true;
				}

				wouldHaveFinishedResult.addChildEntry(join, childResult, isOutcomeCriteria);
			}

			boolean wouldHaveStoppedEarlyResult = wouldHaveFinishedResult.isStopped();
			boolean actualResult = result.isStopped();

			// Nothing is logged unless the two values differ.
			reportMismatch(result.getReport(), result.getKeyPatient(), wouldHaveStoppedEarlyResult, actualResult);

		}
	}

	/** Runs the report of each join, reusing results already stored on the patient.
	 * @param keyPatient - KeyPatient record being evaluated
	 * @param joins - the joins of the report
	 * @param dates - the date selection
	 * @param joinResults - receives the ResultContext of each join
	 * @return the number of joins whose result is stopped
	 */
	private static int runJoins(ReportEvaluator reportEvaluator,
			ClinicalRecord keyPatient,
			List<UniqueEntity> joins,
			DateSelection dates,
			MultiValueMap joinResults,
			boolean isSharedReady,
			boolean containedBy,
			ResultContext result)
	throws ServiceException
	{
		ResultContext childResult;
		int stoppedJoinCount = 0;
		boolean continues = false;
		boolean continuesRuleEarly = false;
		for (int i = 0; i < joins.size(); i++)
		{
			UniqueEntity join = joins.get(i);
			UniqueIdentified join1Report = join.getPlace();

			// A join without a report only gets an empty entry
			if (join1Report == null)
			{
				// A join without a report is put into neither joinResults nor the stopped count,
				// so later lookups of it in that map return null.
				result.addEmptyEntry(join);

				continue;
			}

			ItemKey definitionKey = new ItemKey(join, dates, isSharedReady, containedBy, true);

			childResult = keyPatient.findEntry(definitionKey);

			// Once continues is set, a join with no cached entry is not run. A stopping
			// placeholder is created and finished instead. Cached entries are still used.
			if (childResult == null && continues)
			{
				childResult = ResultContext.createStopping(keyPatient, join1Report);
				finishResult(reportEvaluator, childResult);
			}
			else if (childResult == null)
			{
				childResult = runReport(reportEvaluator, keyPatient, join1Report, dates, isSharedReady, containedBy);

				if (childResult != null)
				{
					if (!childResult.isFullScan())
					{
						keyPatient.putEntry(definitionKey, childResult);
						// The flag set here is the one computed after the previous join, because
						// continuesRuleEarly is only updated at 281. Full-scan results are neither
						// cached nor given the flag.
						childResult.setForceAll(continuesRuleEarly);
					}
				}
			}

			if (childResult == null)
			{
				String reportUniqueId = join1Report.getUniqueId();
				String reportName = join1Report.getTitle();
				// A ServiceException thrown here is caught by the enclosing runReport, which turns
				// it into a full result through reportError.
				throw new ServiceException("Failed to run joined RsReport " + reportUniqueId + " (" + reportName + ")");
			}

			if (childResult.isStopped())
			{
				stoppedJoinCount++;
			}

			joinResults.put(join, childResult);

			boolean usesStopEarly = reportEvaluator.usesStopEarly();
			continuesRuleEarly = updateStopFlag(usesStopEarly, dates.isVisible(), continues, join, childResult.isStopped());
			if (usesStopEarly && !reportEvaluator.isEarlyStopMode())
			{
				// In early stop mode continues stays false, so every join runs and
				// continuesRuleEarly only reflects the latest join.
				continues = continuesRuleEarly;
			}

		}
		return stoppedJoinCount;
	}

	/**Runs a single definition through its ReportBuilder, or hands it to the subclass if it cannot.
	 * @param keyPatient
	 * @param startDef
	 * @param definitions
	 * @param result
	 */
	public static void runDefinition(ClinicalRecord keyPatient,
			AgeCriteria startDef,
			List<AgeCriteria> definitions,
			ResultContext result,
			AbstractMap defsOfDir,
			DateSelection dates,
			boolean isSharedReady,
			boolean containedBy,
			ReportEvaluator reportEvaluator) throws ServiceException
	{
		ReportBuilder reader;
		reader = ReportBuilder.load(startDef);
		// startDef must not be null, since it is dereferenced here. That includes the defaults
		// returned by the subclass.
		Long ageComparison = new Long(startDef.getAgeComparison());
		boolean load1Success = reportEvaluator.isConsultationMatch(ageComparison) || reportEvaluator.isKeyTableMatch(ageComparison);
		if (reader != null && load1Success)
		{
			reader.setChildren(definitions);
			// The same map instance is the lookup for every definition of one runDefinitions call,
			// the defaults included.
			reader.setLookup(defsOfDir);
			// joinCache is static, so every evaluator and report shares it.
			reader.setExtras(joinCache);
			reader.setReady(isSharedReady);
			reader.setComplete(containedBy);
			reader.setDetails(dates);
			reader.readInto(keyPatient, dates.getDate(), result);
		}
		else
		{
			reportEvaluator.handleUnhandledDefinition(keyPatient, startDef, definitions, result, defsOfDir, dates, isSharedReady, containedBy);
		}

	}
	/**Evaluate the definitions list for the RsReport for the current KeyPatient.
	 * @param keyPatient the KeyPatient record
	 * @param defsOfDir the definitions source of the RsReport
	 * @param containedBy - Will only match definition if contained within run
	 * @param result the ResultContext we are filling in for this report on this KeyPatient
	 */
	private static void runDefinitions(ReportEvaluator reportEvaluator,
			ClinicalRecord keyPatient,
			EntityListSource defsOfDir,
			DateSelection dates,
			boolean isSharedReady,
			boolean containedBy,
			ResultContext result)
	throws ServiceException
	{
		List definitions = defsOfDir.getEntities();

		// The list from getEntities is sorted in place, by the position of each code in
		// getComparisonCodes, then by attributes, then by unique id. The stop check after each
		// definition depends on this order.
		Collections.sort(definitions, definitionOrder);

		MultiValueMap joinResults = new MultiValueMap();

		boolean foundIsADefault = false;
		boolean foundAsDefault = false;
		for (int i = 0; i < definitions.size(); i++)
		{
			AgeCriteria startDef = (AgeCriteria) definitions.get(i);

			runDefinition(keyPatient,
					startDef,
					definitions,
					result,
					joinResults,
					dates,
					isSharedReady,
					containedBy,
					reportEvaluator);

			if (startDef.getAgeComparison() == 1709L)
			{
				foundIsADefault = true;
			}
			else if (startDef.getAgeComparison() == 1704L)
			{
				foundAsDefault = true;
			}

			// This is the same condition runReport checks at 449. Returning here skips both
			// default definitions as well as the joins.
			if (reportEvaluator.usesStopEarly() && !dates.isVisible() && result.isContinuing())
			{
				if (reportEvaluator.isEarlyStopMode())
				{
					result.recordStopState();
				}
				else
				{
					// Stop without running the remaining or default definitions
					return;
				}
			}


		}

		// The secondary definition runs only when no definition had code 1709. The tertiary one at
		// 403 runs only when none had 1704 and fallback is enabled.
		if (!foundIsADefault)
		{
			AgeCriteria defaultAge = reportEvaluator.findSecondaryDefinition(defsOfDir);
			runDefinition(keyPatient,
					defaultAge,
					definitions,
					result,
					joinResults,
					dates,
					isSharedReady,
					containedBy,
					reportEvaluator);
		}

		if (!foundAsDefault && reportEvaluator.isFallbackEnabled())
		{
			AgeCriteria finalDefault = reportEvaluator.findTertiaryDefinition(defsOfDir);
			runDefinition(keyPatient,
					finalDefault,
					definitions,
					result,
					joinResults,
					dates,
					isSharedReady,
					containedBy,
					reportEvaluator);
		}
	}

	/**Evaluate the RsReport for the current KeyPatient.
	 * @param keyPatient the KeyPatient record
	 * @param report the RsReport
	 *
	 * @return the generated ResultContext
	 */
	protected static ResultContext runReport(ReportEvaluator reportEvaluator,
			ClinicalRecord keyPatient,
			UniqueIdentified report,
			DateSelection dates,
			boolean isSharedReady,
			boolean containedBy)
	{
		ResultContext result = ResultContext.create(keyPatient, report, reportEvaluator);
		// onResult runs, and the shared static joinCache is cleared, as soon as the result exists
		// and before any definition runs. Each nested runReport for a join clears the cache again,
		// so entries written by this report's definitions are gone once its joins run.
		finishResult(reportEvaluator, result);

		if (!reportEvaluator.checkInstance(keyPatient, report, result))
		{
			return reportError(keyPatient, report, "failed instance specific checks", null);
		}

		try
		{
			EntityListSource list = report.getSource();

			// The return values of both checks are ignored; only an exception aborts the run.
			reportEvaluator.checkInstanceSecond(report, isSharedReady);

			reportEvaluator.checkInstanceFirst(report, containedBy);

			runDefinitions(reportEvaluator, keyPatient, list, dates, isSharedReady, containedBy, result);

			// Returning here also skips sortResultEntries and checkStopConsistency.
			if (reportEvaluator.usesStopEarly() &&
					!dates.isVisible() &&
					result.isContinuing() &&
					!reportEvaluator.isEarlyStopMode())
			{
				// Stopped early: the joins are not run
				return result;
			}

			runReportJoins(reportEvaluator, keyPatient, list, dates, isSharedReady, containedBy, result);

		}
		catch (Throwable t)
		{
			// Any Throwable, Errors included, becomes a full result instead of propagating.
			return reportError(keyPatient, report, "caught exception", t);
		}

		// This only calls trimListToSize; no sorting happens.
		sortResultEntries(result);

		if (reportEvaluator.isEarlyStopMode())
		{
			result.checkStopConsistency();
		}

		return result;
	}

	/** Evaluates a join against its child result according to the join type.
	 * @param result - the ResultContext of the report
	 * @param joinNum - the number of joins whose result is stopped
	 * @param isSharedReady - the value returned for join type 13
	 * @param join - The join
	 * @param childResult - the ResultContext of the join's report
	 * @return whether the join is satisfied
	 */
	private static boolean joinSatisfied(ReportEvaluator reportEvaluator,
			ClinicalRecord keyPatient,
			ResultContext result,
			int joinNum,
			boolean isSharedReady,
			UniqueEntity join,
			ResultContext childResult)
	throws ServiceException
	{
		// A flagged child satisfies the join before its type is checked, so even an unknown join
		// type does not throw.
		if (childResult.isFlagged())
		{
			return true;
		}
		boolean behaves = false;
		if (join.getEndTime() == 0L)
		{
			behaves = childResult.isStopped();
		}
		else if (join.getEndTime() == 12L)
		{
			behaves = childResult.isStopped();
		}
		else if (join.getEndTime() == 1L)
		{
			behaves = !childResult.isStopped();
		}
		else if (join.getEndTime() == 2L)
		{
			// joinNum counts every stopped join of the report, this one included if it is stopped.
			if (joinNum > 0)
			{
				behaves = true;
			}
		}
		else if (join.getEndTime() == 3L)
		{
			behaves = applyDefinitionJoin(result, childResult, false);
		}
		else if (join.getEndTime() == 4L)
		{
			behaves = applyDefinitionJoin(result, childResult, true);
		}
		else if (join.getEndTime() == 5L)
		{
			behaves = reportEvaluator.handleUnhandledJoin(keyPatient, result, joinNum, isSharedReady, join, childResult);
		}
		else if (join.getEndTime() == 6L)
		{
			behaves = reportEvaluator.handleUnhandledJoin(keyPatient, result, joinNum, isSharedReady, join, childResult);
		}
		else if (join.getEndTime() == 7L)
		{
			// Example: with getVersion() 2, three stopped joins satisfy the join and one does not.
			if (joinNum >= join.getVersion())
			{
				behaves = true;
			}
		}
		else if (join.getEndTime() == 8L)
		{
			behaves = sharesEntities(result, childResult, AbstractEventLink.class, keyTableIdMapper);
		}
		else if (join.getEndTime() == 9L)
		{
			behaves = hasUnmatchedKeys(result, childResult);
		}
		else if (join.getEndTime() == 10L)
		{
			behaves = sharesEntities(result, childResult, null, consultationIdMapper);
		}
		else if (join.getEndTime() == 11L)
		{
			behaves = sharesEntities(result, childResult, Timestamped.class, codeMapper);
		}
		else if (join.getEndTime() == 13L)
		{
			// Both callers pass the result of allJoinsMatch in this parameter.
			behaves = isSharedReady;
		}
		else
		{
			throw new ServiceException("Unexpected join.getJoinType(): [" + join.getEndTime() + "]");
		}
		return behaves;
	}

	/** Processes any joins attached to the current report
	 * @param keyPatient - The current patient record
	 * @param list - the report's entity source
	 * @param dates - the date selection
	 * @param result - The ResultContext of the report
	 *
	 * @throws ServiceException - Any join type that cannot be processed will throw this exception
	 */
	private static void runReportJoins(ReportEvaluator reportEvaluator,
			ClinicalRecord keyPatient,
			EntityListSource list,
			DateSelection dates,
			boolean isSharedReady,
			boolean containedBy, ResultContext result)
	throws ServiceException
	{
		List joins = list.getRecords();

		MultiValueMap childResults = new MultiValueMap();

		int stoppedJoinCount = runJoins(reportEvaluator, keyPatient, joins, dates, childResults, isSharedReady, containedBy, result);

		// An enabled date selection takes the stop-early path; otherwise the joins are evaluated
		// one by one.
		if (dates.isEnabled())
			applyStopEarlyJoins(reportEvaluator, keyPatient, joins, result, stoppedJoinCount, childResults);
		else
			applySequentialJoins(reportEvaluator, keyPatient, joins, result, stoppedJoinCount, childResults);

	}

	/**
	 * Evaluates all joins, applies the event date comparisons and adds a child entry for each join.
	 */
	private static void applyStopEarlyJoins(ReportEvaluator reportEvaluator,
			ClinicalRecord keyPatient,
			List<UniqueEntity> joins,
			ResultContext result, int stoppedJoinCount,
			MultiValueMap stoppingJoinResults)
	throws ServiceException
	{
		// Both allJoinsMatch and evaluateJoins run before evaluateEventDateComparison. The
		// comparisons replace the result's list through setResults, and the join types that read
		// the current list must see it as the definitions left it.
		boolean allStopped = allJoinsMatch(joins, result, stoppingJoinResults);

		MultiValueMap joinedCompares = evaluateJoins(reportEvaluator, keyPatient, joins, result, stoppedJoinCount,
				stoppingJoinResults, allStopped);

		MultiValueMap comparisons = evaluateEventDateComparison(result, joins, stoppingJoinResults);

		ArrayList comparedJoins = comparisons.keyList();
		for (int i = 0; i < comparedJoins.size(); i++)
		{
			UniqueEntity join = (UniqueEntity) comparedJoins.get(i);
			Boolean last = (Boolean) comparisons.get(join);

			if (last != null)
			{
				result.addFlagEntry(join, last);
			}
		}

		SmartList<ListSpec> results = null;
		// This is the same condition as at 182, so results is non-null whenever
		// checkStopEarlyResults uses it. The copy is taken after the flag entries and before the
		// child entries.
		if (reportEvaluator.usesStopEarly() && reportEvaluator.isEarlyStopMode())
		{
			// Copy before the child entries are added
			results = new SmartList<ListSpec> (result.getResults());
		}
		for (int i = 0; i < joins.size(); i++)
		{
			UniqueEntity join = joins.get(i);
			result.addChildEntry(join, (ResultContext) stoppingJoinResults.get(join), joinedCompares.getBooleanOr(join, false));
		}

		checkStopEarlyResults(reportEvaluator, joins, result, stoppingJoinResults, joinedCompares, results);
	}

	/**
	 * Evaluates the joins one by one, comparing event dates for joins that have an owner, and adds a child entry for each join.
	 */
	private static void applySequentialJoins(ReportEvaluator reportEvaluator,
			ClinicalRecord keyPatient,
			List<UniqueEntity> joins,
			ResultContext result, int stoppedJoinCount,
			MultiValueMap stoppingJoinResults)
	throws ServiceException
	{
		CapacityList matchedOwner = result.newResultList();
		CapacityList matchedPlace = result.newResultList();
		MultiValueMap whatJoins = new MultiValueMap();


		boolean behaves;
		boolean allStopped = allJoinsMatch(joins, result, stoppingJoinResults);


		UniqueEntity lastWithDates = null;

		for (int i = 0; i < joins.size(); i++)
		{
			UniqueEntity join = joins.get(i);
			ResultContext childResult = (ResultContext) stoppingJoinResults.get(join);


			if (childResult != null)
			{
				behaves = joinSatisfied(reportEvaluator, keyPatient, result, stoppedJoinCount, allStopped, join, childResult);
			}
			else
			{
				behaves = false;
			}
			// A join without a child result is recorded as false.
			whatJoins.put(join, new Boolean(behaves));
			// matchedOwner and matchedPlace build up over all joins with an owner.
			if (join.getCreatedAt() > -1)
			{
				lastWithDates = join;
				compareJoinEvents(join, result, childResult, joins, stoppingJoinResults, matchedOwner, matchedPlace);
			}
		}

		if (lastWithDates != null)
		{
			if (joins.size() == 1)
			{
				result.setResults(matchedOwner);
				if (!CollectionUtils.isNullOrEmpty(matchedPlace))
				{
					result.putMapEntry(((EntityNameProvider) matchedPlace.get(0)).getEntityName(), matchedPlace);
				}
			}
			// The flag goes on the last join with an owner and reflects the lists combined over
			// all such joins. The results are replaced only when there is a single join.
			result.addFlagEntry(lastWithDates, !CollectionUtils.isNullOrEmpty(matchedOwner) || !CollectionUtils.isNullOrEmpty(matchedPlace));
		}

		for (int i = 0; i < joins.size(); i++)
		{
			UniqueEntity join = joins.get(i);
			result.addChildEntry(join, (ResultContext) stoppingJoinResults.get(join), whatJoins.getBooleanOr(join, false));
		}
	}

	/** Updates the stop flag after a join has been run.
	 * @param continuesRuleEarly - whether the evaluator uses early stopping
	 * @param view - whether the date selection is visible
	 * @param continues - the current flag
	 * @param join - The join
	 * @param stopCriteria - whether the join's result is stopped
	 * @return the new flag
	 */
	public static boolean updateStopFlag(boolean continuesRuleEarly, boolean view, boolean continues, UniqueEntity join,
			boolean stopCriteria)
	{
		// The flag is sticky: once continues is true it is returned unchanged. Only join types 0,
		// 1 and 2 can set it. For example, a type 0 join whose child is not stopped sets it, while
		// a type 1 or 2 join needs a stopped child.
		if (continuesRuleEarly && !view && !continues)
		{
			if (join.getEndTime() == 0L)
			{
				continues = !stopCriteria;
			}
			else if (join.getEndTime() == 1L || join.getEndTime() == 2L)
			{
				continues = stopCriteria;
			}
		}
		return continues;
	}

	/**
	 * @param result
	 */
	private static void sortResultEntries(ResultContext result)
	{
		List resultList = result.getResults();

		CollectionUtils.trimListToSize(resultList);
	}

	/**
	 * Records whether either of the matched lists is non-empty for the join.
	 * @param matched
	 * @param thisJoin
	 * @param matchedOwner
	 * @param matchedPlace
	 */
	private static void recordJoinChange(MultiValueMap matched, UniqueEntity thisJoin,
			CapacityList matchedOwner, CapacityList matchedPlace)
	{
		boolean behaves = !CollectionUtils.isNullOrEmpty(matchedOwner) || !CollectionUtils.isNullOrEmpty(matchedPlace);

		matched.put(thisJoin, new Boolean(behaves));
	}

	/**Empty the join cache.
	 */
	private static void clearJoinCache()
	{
		joinCache.clear();
	}

	/** Applies the matched lists of the join to the result and records whether anything matched.
	 * @param matched - receives the outcome for the join
	 * @param result - the ResultContext of the report
	 * @param thisJoin - the join
	 * @param owners - matched owner lists by join
	 * @param places - matched place lists by join
	 */
	private static void applyJoinPair(MultiValueMap matched, ResultContext result,
			UniqueEntity thisJoin, MultiValueMap owners, MultiValueMap places)
	{
		CapacityList matchedOwner = (CapacityList) owners.get(thisJoin);
		CapacityList matchedPlace = (CapacityList) places.get(thisJoin);

		applyEntityChanges(result, matchedOwner, matchedPlace);
		recordJoinChange(matched, thisJoin, matchedOwner, matchedPlace);

	}

	/**
	 * @param result
	 * @param matchedOwner
	 * @param matchedPlace
	 */
	private static void applyEntityChanges(ResultContext result, CapacityList matchedOwner,
			CapacityList matchedPlace)
	{
		// The results are replaced even by an empty list. The place list is stored under the
		// entity name of its first element, and only when it is non-empty.
		result.setResults(matchedOwner);
		if (!CollectionUtils.isNullOrEmpty(matchedPlace))
		{
			result.putMapEntry(((EntityNameProvider) matchedPlace.get(0)).getEntityName(), matchedPlace);
		}
	}


	private static <E extends ConsultationRecord> boolean sharesEntities(ResultContext result, ResultContext childResult, Class<E> clazz, KeyExtractor mapper)
	{
		boolean behaves = false;
		// A child that has not stopped never shares entities
		if (childResult.isStopped())
		{
			List currentResultList = filterByClass(result, clazz);
			List childResultList = filterByClass(childResult, clazz);

			HashSet keys = ExtendedHashSet.mapToSet(currentResultList, mapper);
			HashSet priorKeys = ExtendedHashSet.mapToSet(childResultList, mapper);

			// The outcome is true only for a stopped child whose keys intersect the current ones.
			// retainAll changes only this local set.
			keys.retainAll(priorKeys);
			if (keys != null && !keys.isEmpty())
			{
				behaves = true;
			}
		}
		return behaves;
	}

	/**
	 * Compares the event dates of both joins in turn, applying each to the result, and records the outcome of the second.
	 */
	private static void applyJoinPairComparison(MultiValueMap matched,
			ResultContext result,
			List<UniqueEntity> joins,
			MultiValueMap childResults,
			MultiValueMap owners, MultiValueMap places)
	throws ServiceException
	{
		UniqueEntity thisJoin = joins.get(0);
		UniqueEntity otherJoin = joins.get(1);
		ResultContext thisJoinResult = (ResultContext) childResults.get(thisJoin);
		ResultContext otherJoinResult = (ResultContext) childResults.get(otherJoin);

		compareEventDates(result, thisJoin, thisJoinResult, owners, places);
		applyEntityChanges(result, (CapacityList) owners.get(thisJoin), (CapacityList) places.get(thisJoin));

		// This runs only after the first join's lists were applied to the result at 831, and
		// compareEventDates reads the result again. Swapping the two comparisons can change what
		// the second one matches.
		compareEventDates(result, otherJoin, otherJoinResult, owners, places);
		CapacityList matchedOwner = (CapacityList) owners.get(otherJoin);
		CapacityList matchedPlace = (CapacityList) places.get(otherJoin);
		applyEntityChanges(result, matchedOwner, matchedPlace);
		recordJoinChange(matched, otherJoin, matchedOwner, matchedPlace);
	}

	/**
	 * Compares the events of the other join's result against those of this join's result.
	 * @param tortoise - the join with the event date comparison
	 * @param joins - the two joins of the report
	 * @param childResults - the ResultContext of each join
	 * @param owners - receives the matched owner list
	 * @param places - receives the matched place list
	 */
	private static void compareWithOtherJoin(UniqueEntity tortoise, List<UniqueEntity> joins,
			MultiValueMap childResults, MultiValueMap owners, MultiValueMap places)
	throws ServiceException
	{
		UniqueEntity hare = joins.get(0);
		// This is an identity comparison and needs joins to hold exactly two entries.
		if (hare == tortoise)
		{
			hare = joins.get(1);
		}

		// The offsets are negated, so a start time of 3 becomes an amount of -3 for
		// applyComparisonMode.
		long resultArg1 = -tortoise.getStartTime();
		long min = -tortoise.getUpdatedAt();
		long ownerMode = ComparisonUtils2.getComparisonCode(tortoise);
		int resultSubj = tortoise.getKind();
		int intervalValue = tortoise.getCount();

		ResultContext hareResults = (ResultContext) childResults.get(hare);
		ResultContext tortoiseResults = (ResultContext) childResults.get(tortoise);
		List iguanas = hareResults.getFirstMatchingList();
		List tortoises = tortoiseResults.getFirstMatchingList();

		UniqueIdentified hareReport = hare.getPlace();
		boolean hareIsOutcome = hasOutcomeDefinition(hareReport);
		UniqueIdentified tortoiseReport = tortoise.getPlace();
		boolean tortoiseIsOutcome = hasOutcomeDefinition(tortoiseReport);

		CapacityList ownerDates = hareResults.newResultList();
		CapacityList placeDates = hareResults.newResultList();

		matchEvents(iguanas, tortoises, resultArg1, resultSubj, min, intervalValue, ownerMode, ownerDates, placeDates,
				hareIsOutcome, tortoiseIsOutcome);


		// The lists come from the hare's context and hold hare events, but they are stored under
		// the tortoise.
		owners.put(tortoise, ownerDates);
		places.put(tortoise, placeDates);
	}

	/**
	 * Compares the events of the report's result against those of the join's result.
	 * @param result - the ResultContext of the report
	 * @param thisJoin - the join
	 * @param childResult - the ResultContext of the join
	 * @param owners - receives the matched owner list
	 * @param places - receives the matched place list
	 */
	private static void compareEventDates(ResultContext result,
			UniqueEntity thisJoin, ResultContext childResult, MultiValueMap owners, MultiValueMap places)
	throws ServiceException
	{
		long resultArg1 = -thisJoin.getStartTime();
		long min = -thisJoin.getUpdatedAt();
		long ownerMode = ComparisonUtils2.getComparisonCode(thisJoin);
		int resultSubj = thisJoin.getKind();
		int intervalValue = thisJoin.getCount();

		List resultAsList = result.getFirstMatchingList();
		List childResultAsList = childResult.getFirstMatchingList();

		UniqueIdentified resultReport = thisJoin.getOwner();
		boolean resultIsOutcome = hasOutcomeDefinition(resultReport);
		UniqueIdentified childResultReport = thisJoin.getPlace();
		boolean childResultIsOutcome = hasOutcomeDefinition(childResultReport);

		CapacityList matchedOwner = result.newResultList();
		CapacityList matchedPlace = result.newResultList();

		matchEvents(resultAsList, childResultAsList, resultArg1, resultSubj, min, intervalValue, ownerMode,
				matchedOwner, matchedPlace, resultIsOutcome, childResultIsOutcome);


		owners.put(thisJoin, matchedOwner);
		places.put(thisJoin, matchedPlace);
	}

	/**
	 * Runs the event date comparisons of the joins that have one set.
	 * @param result - the ResultContext of the report
	 * @param joins - the joins of the report
	 * @param childResults - the ResultContext of each join
	 * @return whether anything matched, by join
	 */
	private static MultiValueMap<UniqueEntity, Boolean> evaluateEventDateComparison(ResultContext result,
			List<UniqueEntity> joins, MultiValueMap<UniqueEntity, ResultContext> childResults)
	throws ServiceException
	{
		MultiValueMap<UniqueEntity, Boolean> matched = new MultiValueMap<>();
		MultiValueMap<UniqueEntity, CapacityList<EntityNameProvider>> owners = new MultiValueMap<>();
		MultiValueMap<UniqueEntity, CapacityList<EntityNameProvider>> places = new MultiValueMap<>();
		ArrayList comparisonJoins = ComparisonUtils2.keepWithComparison(joins);
		if (CollectionUtils.isNullOrEmpty(comparisonJoins))
		{
			return matched;
		}
		// More than two joins throws only when at least one join has a comparison set, because the
		// empty case has already returned.
		if (joins.size() == 1)
		{
			UniqueEntity join = joins.get(0);
			compareEventDates(result, join, childResults.get(join), owners, places);
			applyJoinPair(matched, result, join, owners, places);
		}
		else
		{
			if (joins.size() != 2)
			{
				throw new ServiceException("Unhandled number of report joins for EventDateComparison: " + joins.size()
						+ " Number of joins with EventDateComparisonSet: " + comparisonJoins.size());
			}
			if (comparisonJoins.size() == 1)
			{
				UniqueEntity join = (UniqueEntity) comparisonJoins.get(0);
				compareWithOtherJoin(join, joins, childResults, owners, places);
				// With a single comparison join, the result is left unchanged and only the outcome
				// is recorded.
				recordJoinChange(matched, join, owners.get(join), places.get(join));
			}
			else if (comparisonJoins.size() == 2)
			{
				applyJoinPairComparison(matched, result, comparisonJoins, childResults, owners, places);
			}
		}
		return matched;
	}

	/**
	 * Replaces the result's list with the entries matching the child's consultation entry.
	 * @param result - the ResultContext of the report
	 * @param childResult - the ResultContext of the join
	 * @param shared - passed on to the child's consultation entry lookup
	 * @return whether anything matched
	 */
	private static boolean applyDefinitionJoin(ResultContext result, ResultContext childResult, boolean shared)
	{
		if (!childResult.isStopped())
		{
			// A child that has not stopped empties the result's list.
			result.setResults(result.newResultList());
			return false;
		}
		CapacityList matched = matchingConsultationEntries(result, (ConsultationRecord) childResult.getLatest(shared));
		result.setResults(matched);
		return !CollectionUtils.isNullOrEmpty(matched);
	}

	/**Derive the default AgeCriteria for an RsReport.
	 * @param report
	 * @return the default AgeCriteria, or null if none.
	 */
	private AgeCriteria findDefinition(UniqueIdentified report)
	{
		EntityListSource list = report.getSource();
		List definitions = list.getEntities();
		if (definitions == null)
		{
			return null;
		}
		// The first definition with code 1422 in list order wins. The code is cast to int before
		// the comparison.
		List results = SmartList.filterEquals(definitions, 1422, new KeyExtractor<Integer, AgeCriteria>()
		{
			@Override
			public Integer keyOf(AgeCriteria ageMap)
			{
				return (int) ageMap.getAgeComparison();
			}
		});

		if (!results.isEmpty())
		{
			return (AgeCriteria) results.get(0);
		}

		else if (hasDefinitionFallback(list))
		{
			return findFallbackDefinition(list);
		}

		return null;
	}

	/**
	 * Adds the entry to a new list once for each current entry with the same consultation, or once if there is no current list.
	 */
	private static CapacityList matchingConsultationEntries(ResultContext result, ConsultationRecord entry)
	{
		CapacityList matched = result.newResultList();
		List current = result.getCurrentList();
		if (current == null)
		{
			// A null current list gives exactly one copy, while an empty list gives none.
			matched.add(entry);
		}
		else
		{
			long keyTable = entry.getConsultationI().getKeyTable();
			int size = current.size();
			for (int i = 0; i < size; i++)
			{
				// The current entry's consultation key table is compared with the entry's. The same
				// entry is added once per match, so it can repeat. For example, three matching
				// current entries give three copies.
				if (((ConsultationRecord) current.get(i)).getConsultationI().getKeyTable() == keyTable)
				{
					matched.add(entry);
				}
			}
		}
		return matched;
	}

	public EnteredByFilter getReportResult(UniqueIdentified report)
	{
		AgeCriteria result = findDefinition(report);
		if (result != null)
		{
			// The loaded builder must be an EnteredByFilter, or this cast throws.
			return (EnteredByFilter) ReportBuilder.load(result);
		}
		else
		{
			return null;
		}

	}

	/**Convenience method to test for one of the outcome codes.
	 * @param comparisonCode
	 * @return true if one of 1106, 1107, 1108 or 1109
	 */
	public static boolean isOutcomeCode(long comparisonCode)
	{
		return comparisonCode == 1106L ||
		(comparisonCode == 1108L) ||
		(comparisonCode == 1107L) ||
		(comparisonCode == 1109L);
	}

	/** Does the evaluator use early stopping?
	 */
	protected abstract boolean usesStopEarly();

	/** Callback for a finished result.
	 * @param result
	 */
	protected abstract void onResult(ResultContext result);

	public abstract boolean isKeyTableMatch(Long resultResult);

	public abstract boolean isConsultationMatch(Long resultResult);

	public abstract boolean hasDefinitionFallback(EntityListSource defsOfDir);

	protected abstract boolean isFallbackEnabled();

	protected abstract boolean checkInstanceFirst(UniqueIdentified childReport, boolean resultIguana);

	/**
	 * @param report
	 * @param fullScan
	 */
	protected abstract boolean checkInstanceSecond(UniqueIdentified report, boolean fullScan);

	public abstract AgeCriteria findFallbackDefinition(EntityListSource defsOfDir);

	protected abstract AgeCriteria findSecondaryDefinition(EntityListSource list);

	protected abstract AgeCriteria findTertiaryDefinition(EntityListSource list);

	protected abstract boolean checkInstance(ClinicalRecord keyPatient, UniqueIdentified report, ResultContext result);

	/**
	 * Evaluates join types 5 and 6; the base class does not handle them.
	 * @return whether the join is satisfied
	 */
	protected boolean handleUnhandledJoin(ClinicalRecord keyPatient, ResultContext result, int joinNum, boolean isSharedReady,
			UniqueEntity thisJoin, ResultContext childResult)
	throws ServiceException
	{
		// A subclass must override this method for reports that use join types 5 or 6.
		throw new ServiceException("Unhandled join: " + thisJoin.getEndTime());
	}

	/**
	 * Evaluates a definition the base class cannot run.
	 * @param keyPatient
	 * @param startDef
	 * @param definitions
	 * @param result
	 * @param defsOfDir
	 * @param dates
	 * @param isSharedReady
	 * @param containedBy
	 * @throws ServiceException
	 */
	protected void handleUnhandledDefinition(ClinicalRecord keyPatient, AgeCriteria startDef, List<AgeCriteria> definitions,
			ResultContext result, AbstractMap defsOfDir, DateSelection dates, boolean isSharedReady, boolean containedBy)
	throws ServiceException
	{
		// A subclass must override this method to run definitions that the builders cannot handle.
		throw new ServiceException("Unhandled definition: " + startDef.getAgeComparison());
	}

	/**
	 * @return whether run in the mode where it stops
	 */
	protected abstract boolean isEarlyStopMode();

	/**
	 * Logs the failure and returns a full result for the patient.
	 * @param keyPatient
	 * @param report
	 * @param msg
	 * @param t
	 * @return
	 */
	private static ResultContext reportError(ClinicalRecord keyPatient, UniqueIdentified report, String msg, Throwable t)
	{
		Logger.log("Error running RsReport " + report.getUniqueId() + " (" + report.getTitle() + ")" +
				" for Patient " + keyPatient.getKeyTableUniqueId() + " - " + msg);

		if (t != null)
		{
			Logger.logError(t);
		}

		// This replaces the result created in runReport, on which onResult has already run.
		return ResultContext.createFull(keyPatient, report);
	}

	/**
	 * Returns a copy of the date moved by the amount in the unit given by the comparison mode.
	 * @param date
	 * @param amount
	 * @param comparisonMode
	 * @return the moved copy
	 */
	public static TreeNode applyComparisonMode(TreeNode date, long amount, long comparisonMode)
	throws ServiceException
	{
		// The date is copied so that the caller's date is not changed.
		TreeNode adjusted = date.copy();
		// The amount is cast to int first, so values outside the int range are truncated. For
		// weeks, the multiplication by 7 is int arithmetic: 2 becomes 14 in the same field as mode
		// 2.
		if (comparisonMode == 0L)
		{
			adjusted.setRange((int) amount, 2);
		}
		else if (comparisonMode == 1L)
		{
			// Weeks
			adjusted.setRange((int) amount * 7, 5);
		}
		else if (comparisonMode == 2L)
		{
			adjusted.setRange((int) amount, 5);
		}
		else if (comparisonMode == 3L)
		{
			adjusted.setRange((int) amount, 10);
		}
		else if (comparisonMode == 4L)
		{
			adjusted.setRange((int) amount, 1);
		}
		else
		{
			throw new ServiceException("Unexpected comparisonMode: [" + comparisonMode + "]");
		}
		return adjusted;
	}

	/**
	 * @param view
	 * @param resultResult
	 * @param intervalType
	 * @param resultResult2
	 * @return the event date moved by the interval
	 */
	private static long eventDate(EventView view, long resultResult, int intervalType, boolean resultResult2)
	throws ServiceException
	{
		TreeNode eventDate = applyComparisonMode(eventDateCalc(view, intervalType, resultResult2), resultResult, intervalType);
		return eventDate.getId();
	}

	/**
	 * @param view
	 * @param intervalType
	 * @param resultResult2
	 * @return
	 */
	private static TreeNode eventDateCalc(EventView view, int intervalType, boolean resultResult2)
	{
		TreeNode matchEvent = view.getEventAs(resultResult2);

		// Copied because it is modified below
		TreeNode eventDate = matchEvent.copy();
		// The interval type decides both the unit of the move and whether the date is cleared
		// first.
		if (ComparisonUtils2.isValidCode(intervalType))
		{
			eventDate.clear();
		}
		return eventDate;
	}

	/**
	 * @param matchEvent
	 * @param intervalType
	 * @param business
	 * @return the event date value
	 */
	private static long eventDateValue(EventView matchEvent, int intervalType, boolean business)
	{
		return eventDateCalc(matchEvent, intervalType, business).getId();
	}

	/**
	 * Compares the event dates of a join, against the report's result for a single join
	 * or against the other join's result when there are two.
	 */
	public static void compareJoinEvents(UniqueEntity join,
			ResultContext result, ResultContext childResult,
			List<UniqueEntity> joins, MultiValueMap compareResults, List placedOwner, List placedPlace)
	throws ServiceException
	{
		long resultResult1 = -join.getStartTime();
		long min = -join.getUpdatedAt();
		long ownerMode = ComparisonUtils2.getComparisonCode(join);
		int resultSubj = join.getKind();
		int intervalValue = join.getCount();

		List resultX;
		List resultY;
		boolean ownerIsOutcome;
		boolean placeIsOutcome;

		if (joins.size() == 1)
		{
			resultX = result.getFirstMatchingList();
			resultY = childResult.getFirstMatchingList();

			UniqueIdentified resultReport = join.getOwner();
			ownerIsOutcome = hasOutcomeDefinition(resultReport);
			UniqueIdentified childResultReport = join.getPlace();
			placeIsOutcome = hasOutcomeDefinition(childResultReport);
		}
		else if (joins.size() == 2)
		{
			resultY = childResult.getFirstMatchingList();

			UniqueEntity otherJoin = joins.get(0);
			if (otherJoin == join)
			{
				otherJoin = joins.get(1);
			}

			// With two joins, the owner side is the other join's child result, and both outcome
			// flags come from the place reports.
			ResultContext resultContext = (ResultContext) compareResults.get(otherJoin);
			resultX = resultContext.getFirstMatchingList();

			UniqueIdentified resultReport = otherJoin.getPlace();
			ownerIsOutcome = hasOutcomeDefinition(resultReport);
			UniqueIdentified childResultReport = join.getPlace();
			placeIsOutcome = hasOutcomeDefinition(childResultReport);
		}
		else
		{
			String joinId = join.getUniqueId();
			throw new ServiceException("We have a join trying to compare event dates but we have more than two joins. KeyRsReportJoin=" + joinId);
		}

		matchEvents(resultX, resultY, resultResult1, resultSubj, min, intervalValue, ownerMode,
				placedOwner, placedPlace, ownerIsOutcome, placeIsOutcome);
	}

	/**
	 * @param keyPatient
	 * @param rc
	 * @param stoppedJoinCount
	 * @param childResults
	 * @return whether each join is satisfied
	 * @throws ServiceException
	 */
	private static MultiValueMap<UniqueEntity, Boolean> evaluateJoins(ReportEvaluator rpe, ClinicalRecord keyPatient,
			List<UniqueEntity> joins,
			ResultContext rc, int stoppedJoinCount, MultiValueMap<UniqueEntity, ResultContext> childResults, boolean isSharedReady)
	throws ServiceException
	{
		MultiValueMap<UniqueEntity, Boolean> isOutcome = new MultiValueMap();
		for (int i = 0; i < joins.size(); i++)
		{
			UniqueEntity join = joins.get(i);
			ResultContext childResult = childResults.get(join);
			boolean behaves = false;
			// A join without a child result stays false.
			if (childResult != null)
				behaves = joinSatisfied(rpe,
						keyPatient, rc, stoppedJoinCount,
						isSharedReady, join, childResult);

			isOutcome.put(join, new Boolean(behaves));
		}
		return isOutcome;
	}

	/**
	 * @param joins
	 * @param result
	 * @param stoppingJoinResults
	 * @return whether the first join is of type 13 and some join shares both codes and consultations with the result
	 */
	private static boolean allJoinsMatch(List<UniqueEntity> joins, ResultContext result, MultiValueMap stoppingJoinResults)
	{
		if (CollectionUtils.isNullOrEmpty(joins))
			return false;
		// This only applies when the first join has type 13.
		if (joins.get(0).getEndTime() != 13L)
		{
			return false;
		}

		boolean result1 = false;
		for (int i = 0; i < joins.size(); i++)
		{
			if (!result1)
			{
				ResultContext childResult = (ResultContext) stoppingJoinResults.get(joins.get(i));
				// After the first hit, no more sharesEntities calls are made. A join needs both a
				// shared status code and a shared consultation.
				result1 = childResult != null &&
						sharesEntities(result, childResult, Timestamped.class, codeMapper) &&
						sharesEntities(result, childResult, null, consultationIdMapper);
			}
		}
		return result1;
	}

	private static boolean hasUnmatchedKeys(ResultContext result, ResultContext childResult)
	{
		if (childResult.isStopped())
		{
			List currentResultList = result.getCurrentList();

			CapacityList childResultList = childResult.getCurrentList();
			// An empty or null child list counts as unmatched, even when the current list is
			// empty.
			if (CollectionUtils.isNullOrEmpty(childResultList))
			{
				return true;
			}

			HashSet priorKeys = ExtendedHashSet.mapToSet(childResultList, keyTableIdMapper);

			for (int i = 0; i < currentResultList.size(); i++)
			{
				AbstractEventLink ktr = (AbstractEventLink) currentResultList.get(i);

				// The keys are Longs compared by value. For example, current keys {1, 2} against
				// child keys {1} give true.
				if (!priorKeys.contains(new Long(ktr.getKeyTable())))
				{
					return true;
				}
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Adds each event of resultX that matches an event of resultY to matchedOwner (consultations) or matchedPlace.
	 * @param resultX
	 * @param resultY
	 * @param resultResult1
	 * @param resultSubj
	 * @param min
	 * @param intervalValue
	 * @param ownerMode
	 * @param matchedOwner
	 * @param matchedPlace
	 */
	private static void matchEvents(List<EventView> resultX, List<EventView> resultY, long resultResult1, int resultSubj, long min,
			int intervalValue, long ownerMode, List matchedOwner, List matchedPlace, boolean ownerIsOutcome, boolean placeIsOutcome)
	throws ServiceException
	{
		// This costs two date computations for every pair of events.
		int count1 = resultX.size();
		for (int i1 = 0; i1 < count1; i1++)
		{
			EventView thisEvent = resultX.get(i1);

			// The owner event date is only cleared, never moved. The offsets apply to the resultY
			// dates alone.
			long resultResult = eventDateValue(thisEvent, resultSubj, ownerIsOutcome);

			int count2 = resultY.size();
			for (int i2 = 0; i2 < count2; i2++)
			{
				EventView matchEvent = resultY.get(i2);

				long matchDateResult = eventDate(matchEvent, resultResult1, resultSubj, placeIsOutcome);
				long matchContainerResult = eventDate(matchEvent, min, intervalValue, placeIsOutcome);
				// Modes 4 and 5 swap the two bounds before the check.
				if (ownerMode == 4L || ownerMode == 5L)
				{
					// These modes take the two bounds the other way round
					long resultY1 = matchDateResult;

					matchDateResult = matchContainerResult;
					matchContainerResult = resultY1;
				}
				// ConsultationRecord events go to matchedOwner and every other event to
				// matchedPlace.
				if (ConditionEvaluator2.matches(resultResult, ownerMode, matchDateResult, matchContainerResult))
				{
					if (resultX.get(i1) instanceof ConsultationRecord)
					{
						matchedOwner.add(resultX.get(i1));
					}
					else
					{
						matchedPlace.add(resultX.get(i1));
					}
					// Because of the break, each event of resultX is added at most once, in
					// resultX order. An empty resultY adds nothing.
					break;
				}
			}
		}
	}

}
