/*
 * Filters the current list of consultation records by their systolic and diastolic readings.
 * onLoaded loads the operator and limits from the criteria, and visitItems applies them. The
 * per-item matches method takes no part in this; it only logs and rejects.
 */
package app.clinical;

import java.util.List;

/**
 * Filters consultation records by their blood pressure values using a comparison operator.
 */

public final class OperatorFilter extends BloodPressureRecordSource
{
    private long operator = -1;
    private boolean reversed = false;
    private int value1 = -1;
    private int value2 = -1;
    private int value3 = -1;
    private int value4 = -1;

    @Override
    public void onLoaded()
    {
        // The criteria's unit values are read by position: 1 and 2 hold the first limits, and
        // operator 4 also reads 3 and 4. The remaining filter settings start at index 3, or at 5
        // when the extra limits are present.
        AgeCriteria info = getCriteria();
        operator = info.getAgeComparisonType();

        reversed = info.isAgeSet(0);
        value1 = info.getAgeUnitValue(1);
        value2 = info.getAgeUnitValue(2);

        int idx = 3;
        if (operator == 4L)
        {
            value3 = info.getAgeUnitValue(3);
            value4 = info.getAgeUnitValue(4);
            idx = 5;
        }

        readFilter(info, idx);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void visitItems(ResultContext resultContext, TreeNode root) throws ServiceException
    {
        CapacityList<ConsultationDetails> list = (CapacityList<ConsultationDetails>) resultContext.getCurrentList();
        filterByType(list, resultContext);

        if (reversed)
        {
            list.retainLast();
        }

        int size = list.size();
        List<ConsultationDetails> newDetails = resultContext.newResultListWithCapacity(size);

        for (int i = 0; i < size; i++)
        {
            ConsultationDetails record = list.get(i);
            int sys = record.getSystolic();
            int dia = record.getDiastolic();

            Timestamped tsp = record.getStartTime();
            // Records whose start or end time is present but inactive are skipped; a missing time
            // does not exclude a record.
            if ((tsp != null) && !tsp.isActive())
            {
                continue;
            }

            tsp = record.getEndTime();
            if ((tsp != null) && !tsp.isActive())
            {
                continue;
            }

            // Operator 0 keeps exact matches only: limits 120 and 80 keep 120/80 but not 120/81.
            if (operator == 0L)
            {
                if ((value1 != sys) || (value2 != dia))
                {
                    continue;
                }
            }
            else if (operator == 7L)
            {
                // Operator 7 keeps a record when either reading is above its limit: with limits
                // 140 and 90, 145/85 is kept and 140/90 is dropped.
                if ((sys <= value1) && (dia <= value2))
                {
                    continue;
                }
            }
            else if (operator == 6L)
            {
                // Operator 6 keeps a record only when both readings are below their limits.
                if ((sys >= value1) || (dia >= value2))
                {
                    continue;
                }
            }
            else if (operator == 4L)
            {
                // Operator 4 keeps a record that is above the first limits, as operator 7 does,
                // and strictly below both value3 and value4.
                if (((sys <= value1) && (dia <= value2))
                        || (sys >= value3) || (dia >= value4))
                {
                    continue;
                }
            }
            else
            {
                // Any other operator stops the filter with an exception.
                throw new ServiceException("Unexpected bpOperator: [" + operator + "]");
            }

            newDetails.add(record);
        }
        
        list.addAllFrom(newDetails);
    }

    @Override
    public boolean matches(ConsultationDetails item, TreeNode root) throws ServiceException
    {
        Logger.logInvalidMethod();
        return(false);
    }
}
