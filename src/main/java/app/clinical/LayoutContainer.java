/*
 * Declares a container of ViewItem children laid out horizontally or vertically, with alignment,
 * gaps, padding, backgrounds, a divider and a stretch column. Child-adding methods are generic
 * over the child type and return that same type, so a caller keeps the concrete widget type after
 * adding it.
 */
package app.clinical;

public interface LayoutContainer extends ActionContainer
	{
		/**
		 * Where a child is placed along the container: start, centred or end, as passed to
		 * addAligned and addAlignedAt.
		 */
		public static enum Alignment
		{
			START, CENTRED, END
		}

		/**
		 * Values passed to setPxOrientation and used when creating panels.
		 */
		public static enum Orientation
		{
			HORIZONTAL, VERTICAL
		}
		
		<E extends ViewItem> E insertChild(E child, int preferredWeight);
		<E extends ViewItem> E addChild(E view);
		void removeAllChildren();
		<E extends ViewItem> E addAligned(E child, Alignment alignment);
		<E extends ViewItem> E setChildAt(int i, E child);
		int getChildCount();
		int getStretchColumn();
		void setPadding(Spacing coronaTop, Spacing flowRight, Spacing computeTotalText, Spacing flowLeft);
		void setBackgroundRect(String string, double x, double d, double canvasWidth, double computeTotalText);
		void remove(int i);
		<E extends ViewItem> E addAlignedAt(E shortDescField, Alignment end, int i);
		void setBackgroundColour(Colour lighterOrDarkerColour);
		void setBackgroundImage(String backgroundImagePath);
		void setBackgroundTint(Colour lighterOrDarkerColour);
		void setBottomGap(Spacing fillSpacing);
		void setEndGap(Spacing none);
		void setHasDivider(boolean b);
		void setItemGap(Spacing compact);
		void setPxOrientation(Orientation vertical);
		void setStartGap(Spacing none);
		void setStretchColumn(int derivedDependencyNodeCol);
		void setStretchComponentsVertically(boolean b);
		void setTopGap(Spacing none);
		void removeChild(ViewItem element);
	}
