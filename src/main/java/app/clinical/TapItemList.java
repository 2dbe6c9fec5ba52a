/*
 * Backs a list of integers, each shown as an HtmlLinkItem labelled with its value. Items fall into
 * three view types. Even items get a set of secondary actions and a default action. The Duplicate
 * and Remove actions change the backing list and notify the view.
 */
package app.clinical;

import java.util.ArrayList;

public class TapItemList extends ListAdapter<HtmlLinkItem, Integer>
{
	public TapItemList(Screen parent, SmartList<Integer> items)
	{
		super(parent, items);
	}

	@Override
	public HtmlLinkItem createLayout(Screen parent, int type)
	{
		return new HtmlLinkItem(parent, type);
	}

	@Override
	public int getItemViewType(Integer item)
	{
		// Values above 10 use type 2 whatever their parity; others use their remainder by 2, so 7
		// gives 1, 4 gives 0 and 12 gives 2.
		if (item > 10)
		{
			return 2;
		}
		else
		{
			return item % 2;
		}
	}

	@Override
	public String getItemText(Integer item)
	{
		return Localizer.formatObject("SingleTap {0}", item);
	}

	@Override
	public PropertyNotifier<Integer> getActionSource(Integer item)
	{
		PropertyNotifier<Integer> notifier = new PropertyNotifier<Integer>(item, this);
		// Only even items get posted actions and a default action; odd items get a notifier with
		// none.
		if (item % 2 == 0)
		{
			notifier.post("Even");
			notifier.post("Duplicate");
			notifier.post("Remove");
			notifier.postFormatted("Phil's special option for {0}", "PJM", item);
			notifier.postAction("Pacman's Runnable", new GreetingRunnable());
			notifier.setDefaultAction(ActionRegistry.ITEM_P);
		}
		return notifier;
	}

	@Override
	public void bindItem(HtmlLinkItem layout, Integer item)
	{
		layout.setLabel(String.valueOf(item));
	}

	@Override
	public void onPrimaryAction(Integer item)
	{
		Dialogs.showLegacyDirect("Primary action performed. Item: "
				+ item);
	}

	@Override
	public void onUnexpectedAction(String action, Integer item)
	{
		// Duplicate appends another copy of the value at the end, then refreshes the whole list.
		if (action.equals("Duplicate"))
		{
			getItems().add(item);
			notifyListChanged();
		}
		else if (action.equals("Remove"))
		{
			ArrayList<Integer> items = getItems();
			// indexOf finds the first equal value, and the int index removes by position, so with
			// duplicates the earliest copy goes.
			int index = items.indexOf(item);
			items.remove(index);
			notifyItemRemoved(index);
		}
		else
		{
			Dialogs.showLegacyDirect("Secondary action performed: " + action + " Item: "
					+ item);
		}
	}

	@Override
	public String getGhostText()
	{
		return Localizer.translateSimple("Ghost text");
	}

	/**
	 * Return 3 item types: even, odd, and items greater than 10.
	 */
	@Override
	public int[] getItemTypes()
	{
		return new int[] { 0, 1, 2 };
	}

	private static class GreetingRunnable implements Runnable
	{
		@Override
		public void run()
		{
			Dialogs.showLegacyDirect("Pacman says hi");
		}
	}

	@Override
	protected SmartList<String> getItemTags(Object item)
	{
		return null;
	}
}
