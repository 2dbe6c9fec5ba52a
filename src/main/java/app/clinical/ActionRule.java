/*
 * Keeps a static cache of every ActionRule that DatabaseService lists, guarded by cacheLock, and
 * answers lookups from it. findByActionId finds one rule, and collectGroup follows parent links to
 * gather a rule with all its descendants. Every static lookup goes through loadCache, so the first
 * lookup after clearCache triggers the database load. Each instance holds five stored fields,
 * which the storage methods list in a fixed order.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionRule extends AbstractRecord implements ShortCodeProvider
{
	private static SmartList<ActionRule> cache = null;

	private static Object cacheLock = new Object();

	public static void clearCache()
	{
		synchronized (cacheLock)
		{
			cache = null;
		}
	}

	/**
	 * Works depth first, so the starting rule comes last. Example: A has action 5, and B (action
	 * 7) and C (action 8) have parent 5; the result is B's group, then C's group, then A. Rules
	 * that share the starting action id are matched by findRelated but skipped here, so the start
	 * is never recursed into.
	 */
	public static SmartList<ActionRule> collectGroup(ActionRule startingRule)
	{
		SmartList<ActionRule> rules = new SmartList<>();
		int startingActionId = startingRule.getActionId();
		ArrayList<ActionRule> related = findRelated(startingActionId);

		for (int i = 0; i < related.size(); i++)
		{
			ActionRule r = related.get(i);

			if (r.getActionId() != startingActionId)
			{
				SmartList<ActionRule> childRules = collectGroup(r);
				rules.addAll(childRules);
			}
		}

		rules.add(startingRule);
		return rules;
	}

	/**
	 * Scans the whole cache and keeps, in cache order, the rules whose action id or parent id
	 * equals the given id.
	 */
	private static SmartList<ActionRule> findRelated(int startingActionId)
	{
		ArrayList<ActionRule> all = loadCache();
		SmartList<ActionRule> related = new SmartList<>();
		int count = all.size();

		for (int i = 0; i < count; i++)
		{
			ActionRule rule = all.get(i);
			int actionId = rule.getActionId();
			int parentId = rule.getParentId();

			if (actionId == startingActionId || parentId == startingActionId)
			{
				related.add(rule);
			}
		}

		return related;
	}

	/**
	 * Clears and reloads under one lock, so no other thread can load in between; loadCache takes
	 * the same lock again, which works because Java monitors are reentrant.
	 */
	public static void reloadCache()
	{
		synchronized (cacheLock)
		{
			cache = null;
			loadCache();
		}
	}

	/**
	 * Loads only when cache is null and casts each listed entity to ActionRule; the argument is
	 * the same number getRevision returns. Callers get a new SmartList built from the cache, not
	 * the cached field.
	 */
	public static SmartList<ActionRule> loadCache()
	{
		synchronized (cacheLock)
		{
			if (cache == null)
			{
				SmartList<ActionRule> rules = new SmartList<>();
				ArrayList<?> raw = DatabaseService.getInstance().listEntities(31);
				int count = raw.size();

				for (int i = 0; i < count; i++)
				{
					ActionRule r = (ActionRule) raw.get(i);
					rules.add(r);
				}

				cache = rules;
			}

			return new SmartList<>(cache);
		}
	}

	/**
	 * Returns the first rule in cache order with this action id, or null; clearing rule in the
	 * else branch is what makes a miss end as null.
	 */
	public static ActionRule findByActionId(int actionId)
	{
		ActionRule rule = null;
		ArrayList<ActionRule> rules = loadCache();
		int count = rules.size();

		for (int i = 0; i < count; i++)
		{
			rule = rules.get(i);

			if (rule.getActionId() == actionId)
			{
				break;
			}
			else
			{
				rule = null;
			}
		}

		return rule;
	}

	private int parentId = -1;

	private int actionId = -1;

	private String actionText = null;

	private int nextGroupId = -1;

	private String actionGroupHierarchy = null;

	@Override
	public HashMap<String, Object> getAttributes()
	{
		HashMap<String, Object> attributes = new HashMap<>();
		attributes.put("Parent", parentId);
		attributes.put("ActionGroupHierarchy", actionGroupHierarchy);
		attributes.put("ActionId", actionId);
		attributes.put("ActionText", actionText);
		attributes.put("NextGroup", nextGroupId);
		return attributes;
	}

	@Override
	public SmartList<DataTypeInfo> getChildren()
	{
		SmartList<DataTypeInfo> children = new SmartList<>();
		children.add(new DataTypeInfo("Parent", 3));
		children.add(new DataTypeInfo("ActionId", 3));
		children.add(new DataTypeInfo("ActionText", 0, 100L, false, false));
		children.add(new DataTypeInfo("NextGroup", 3));
		children.add(new DataTypeInfo("ActionGroupHierarchy", 0, 14L, false, false));
		return children;
	}

	/**
	 * Uniqueness covers the pair of action id and hierarchy, so one action id may appear under
	 * several hierarchies; findByActionId returns only the first.
	 */
	@Override
	public IndexSpec getUniqueIndex()
	{
		IndexSpec index = new IndexSpec();
		index.addColumn("ActionId");
		index.addColumn("ActionGroupHierarchy");
		return index;
	}

	/**
	 * The narrowing cast keeps only the low 16 bits, so ids from -32768 to 32767 pass through
	 * unchanged.
	 */
	@Override
	public short getCode()
	{
		return (short) getActionId();
	}

	@Override
	public SmartList<IndexSpec> getItems()
	{
		return null;
	}

	@Override
	public int getRevision()
	{
		return 31;
	}

	@Override
	public void readFrom(DataReader r) throws Exception
	{
		parentId = r.readInt();
		actionId = r.readInt();
		actionText = r.readString();
		nextGroupId = r.readInt();
		actionGroupHierarchy = r.readString();
	}

	public int getActionId()
	{
		return actionId;
	}

	@Override
	public SmartList<Object> getExtras()
	{
		SmartList<Object> values = new SmartList<>();
		values.add(parentId);
		values.add(actionId);
		values.add(actionText);
		values.add(nextGroupId);
		values.add(actionGroupHierarchy);
		return values;
	}

	public int getParentId()
	{
		return parentId;
	}
}
