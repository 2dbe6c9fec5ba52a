package app.clinical;

import java.util.ArrayList;

/**
 * Supports layout of text, sizing to suit text content arbitrary paths.
 */
public class TextLayout
{
	public enum TextAlignment
	{
		LEFT,
		CENTERED,
		RIGHT;

	}
	/**
	 * Strings treated as line breaks.
	 */
	private static final ExtendedHashSet<String> lineBreaks = ExtendedHashSet.of(new String[] { "\n", "\r" });
	/**
	 * This stays null until setPathBuilderSupplier is called.
	 */
	private static Provider<GraphicsSink.PathVisitor> pathBuilderSupplier = null;

	/**
	 * Draws a line through the points in the array.
	 * 
	 * @param gc
	 * @param points
	 * @param dotted
	 * @param color
	 * @param scale
	 */
	public static void drawPolyline(GraphicsSink gc, SmartList<FloatPoint> points, boolean dotted, int color, float scale)
	{
		SmartList<Pair<FloatPoint, FloatPoint>> segments = toSegments(points);
		drawSegments(gc, segments, dotted, color, scale);
	}

	/**
	 * Draws a sequence of points that make up line segments.
	 * 
	 * @param gc
	 * @param dotted
	 * @param scale
	 */
	public static void drawSegments(GraphicsSink gc, SmartList<Pair<FloatPoint, FloatPoint>> segments, boolean dotted,
			int color, float scale)
	{
		// When dotted, the dash pattern is 4 units on and 4 units off; otherwise the dash array is
		// null.
		float[] dashes = null;
		if (dotted)
		{
			dashes = new float[2];
			dashes[0] = 4;
			dashes[1] = 4;
		}
		for (int i = 0; i < segments.size(); i++)
		{
			Pair<FloatPoint, FloatPoint> p = segments.get(i);
			gc.drawCurve(color, p.getFirst(), p.getSecond(), dashes, scale);
		}
	}

	/**
	 * Draws text into a given rectangle. If the rectangle is vertical the text is drawn
	 * rotated by -90 degrees.
	 * 
	 * @param gc
	 * @param text
	 * @param rect
	 * @param color
	 * @param maxFontSize
	 * @param allowWrap
	 */
	public static void drawVerticalText(GraphicsSink gc, String text, PixelRect rect, int color, float maxFontSize, boolean allowWrap,
			TextAlignment alignment)
	{
		PixelRect sideways;
		// The rotation below must be undone after drawing, or every later drawing on gc would stay
		// rotated.
		if (rect.isTall())
		{
			// Rotate a copy of the rectangle and the drawing direction
			sideways = rect.copy();
			sideways.rotate();
			gc.setScale(-90.0);
		}
		else
		{
			sideways = rect;
		}

		drawWrappedText(gc, text, sideways, color, maxFontSize, allowWrap, alignment, false);

		if (rect.isTall())
		{
			gc.setScale(90.0);
		}
	}

	/**
	 * Draws the given text at the place and size specified. If the text doesn't fit
	 * then the font size is gradually shrunk until the text fits. Also supports splitting
	 * lines across multiple lines if required. Text is not vertically justified, but
	 * is always centered.
	 * 
	 * @param gc
	 * @param text
	 * @param rect
	 * @param color
	 * @param maxFontSize
	 * @param allowStringBuilderWrap
	 */
	public static void drawText(GraphicsSink gc, String text, PixelRect rect, int color, float maxFontSize, boolean allowStringBuilderWrap, TextAlignment alignment)
	{
		drawWrappedText(gc, text, rect, color, maxFontSize, allowStringBuilderWrap, alignment, true);
	}

	/**
	 * Draws the given text at the place and size specified, shrinking the font until the
	 * text fits. Also supports splitting lines across multiple lines if required. Text is
	 * vertically centered.
	 * 
	 * @param gc
	 * @param text
	 * @param rect
	 * @param color
	 * @param maxFontSize
	 * @param allowStringBuilderWrap
	 * @param drawOverflow
	 */
	public static void drawWrappedText(GraphicsSink gc, String text, PixelRect rect,
			int color, float maxFontSize, boolean allowStringBuilderWrap, TextAlignment alignment, boolean drawOverflow)
	{
		if (StringUtils.isNullOrEmpty(text))
		{
			return;
		}
		SmartList<String> lines = new SmartList<String>();
		// fitTextSize fills lines as a side effect; it returns 0 when nothing fits, and lines is
		// then empty.
		float fontSize = fitTextSize(gc, text, rect, allowStringBuilderWrap, maxFontSize, lines);
		if (fontSize == 0)
		{
			if(drawOverflow)
			{
				// Didn't fit, even with shrinking text to tiny.
				// Just draw a single line as a fall back
				gc.drawText(text, color, rect.getTopLeft(), allowStringBuilderWrap, maxFontSize);
			}
			return;
		}
		int lineCount = lines.size();
		int lineHeight = gc.measureWidth(fontSize, allowStringBuilderWrap);
		// The lines block is centred vertically. For example, a height of 100 with 3 lines of 20
		// gives top = 20.
		float top = (rect.getHeight() - (lineCount * lineHeight)) / 2;
		FloatPoint drawLoc = rect.getTopLeft();
		drawLoc.offsetY(top);
		float w = rect.getWidth();
		float rectX = rect.getX();
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i);
			int lineWidth = gc.measureText(line, fontSize, allowStringBuilderWrap);
			float additionalOffset;
			if(alignment == TextAlignment.CENTERED)
			{
				// For example, w = 200 and lineWidth = 120 gives 40 when centred and 80 when
				// right-aligned.
				additionalOffset = (w - lineWidth) / 2;
			}
			else if (alignment == TextAlignment.RIGHT)
			{
				additionalOffset = w - lineWidth;
			}
			else // TextAlignment.LEFT
			{
				additionalOffset = 0;
			}
			drawLoc.setX(rectX + additionalOffset);
			gc.drawText(line, color, drawLoc, allowStringBuilderWrap, fontSize);
			drawLoc.offsetY(lineHeight);
		}
	}

	/**
	 * Draws the given text on a background at the desired location, moving it so that
	 * it stays inside the containing rectangle where possible. Nothing is drawn if it
	 * still doesn't fit.
	 */
	public static void drawTextBeside(GraphicsSink gc, String text, PixelRect containingRect,
			int drawColor, int shadowColor, float maxFontSize, boolean allowSuperWide,
			FloatPoint desiredLoc, float shadowOffset)
	{
		ArrayList lines = StringUtils.splitLines(text);
		int lineHeight = gc.measureWidth(maxFontSize, allowSuperWide);
		// If there are no lines, maxWidth stays -1.
		int maxWidth = -1;
		int lineCount;
		for (lineCount = 0; lineCount < lines.size(); ++lineCount)
		{
			String line = (String) lines.get(lineCount);
			maxWidth = Math.max(maxWidth, gc.measureText(line, maxFontSize, allowSuperWide));
		}
		// From here on, lineCount holds the total text height in pixels, not a count.
		lineCount = lineHeight * lines.size();
		PixelRect wantedRect = new PixelRect(desiredLoc.getX(), desiredLoc.getY(), maxWidth, lineCount);
		// The margin is twice the shadow offset; one offset is taken back by inflate before
		// filling, leaving room for the shadow.
		wantedRect.expand(2f * shadowOffset);		// Give it some extra margin
		TextAlignment alignment = TextAlignment.LEFT;
		if (!containingRect.containsX(wantedRect.getRight()))
		{
			// Cannot fit extending to the right. Try the left.
			float dw = wantedRect.getWidth();
			wantedRect.moveX(-dw);
			// Once the box is moved to the left of the point, right alignment keeps the text next
			// to the desired location.
			alignment = TextAlignment.RIGHT;
			// Might need to move left to get on screen
			float wr = wantedRect.getRight();
			float cr = containingRect.getRight();
			for (; wr > cr; wr = wantedRect.getRight())
			{
				wantedRect.moveX(-1f);
			}
			if (!containingRect.containsX(wantedRect.getX()))
			{
				// Cannot fit on either side !!!
				// Just display it anyway...
				wantedRect.moveX(dw);
				alignment = TextAlignment.LEFT;
				for (wr = wantedRect.getRight(); !containingRect.containsX(wr); wr = wantedRect.getRight())
				{
					wantedRect.moveX(-1f);
				}
			}
		}
		// Moves the box up one pixel at a time until its bottom lies within the containing
		// rectangle.
		for (float wb = wantedRect.getBottom(); !containingRect.containsY(wb); wb = wantedRect.getBottom())
		{
			wantedRect.moveY(-1f);
		}
		// If the box still does not fit after these shifts, nothing is drawn, not even the
		// background.
		if (containingRect.containsRect(wantedRect))
		{
			// Shrink the background by the shadow offset before filling it
			wantedRect.inflate(-shadowOffset);
			gc.setStroke(shadowColor, wantedRect);
			drawWrappedText(gc, text, wantedRect, drawColor, maxFontSize, allowSuperWide, alignment, false);
		}
	}

	/**
	 * Draw a cross made of two diagonal lines centred at the given location.
	 * 
	 * @param gc
	 * @param x
	 * @param y
	 * @param length
	 * @param color
	 * @param scale
	 */
	public static void drawCross(GraphicsSink gc, float x, float y, float length, int color, float scale)
	{
		float halfLength = length / 2;
		FloatPoint start = new FloatPoint(x, y);
		FloatPoint end = new FloatPoint(x, y);
		start.offsetX(-halfLength);
		start.offsetY(-halfLength);
		end.offsetX(halfLength);
		end.offsetY(halfLength);
		// First stroke runs from top-left to bottom-right. For example, x = y = 10 and length 4
		// gives (8,8) to (12,12).
		gc.drawCurve(color, start, end, null, scale);

		// Moving the ends by the full length flips the diagonal. In that example the second stroke
		// runs from (8,12) to (12,8).
		start.offsetY(length);
		end.offsetY(-length);
		gc.drawCurve(color, start, end, null, scale);
	}

	/**
	 * Converts a point array to pairs to pass to drawSegments.
	 * 
	 * @param points
	 */
	private static SmartList<Pair<FloatPoint, FloatPoint>> toSegments(SmartList<FloatPoint> points)
	{
		SmartList<Pair<FloatPoint, FloatPoint>> segments = new SmartList<Pair<FloatPoint, FloatPoint>>();
		if (points.size() == 0)
		{
			return segments;
		}
		// n points give n - 1 segments, so a single point draws nothing.
		int last = points.size() - 1;
		for (int i = 0; i < last; i++)
		{
			FloatPoint s = points.get(i);
			FloatPoint e = points.get(i + 1);
			Pair<FloatPoint, FloatPoint> pair = new Pair<FloatPoint, FloatPoint>(s, e);
			segments.add(pair);
		}
		return segments;
	}

	/**
	 * Check if the text cannot be drawn as a single line in the given rectangle using the
	 * given text size.
	 * 
	 * @param gc
	 * @param text
	 * @param rect
	 * @param allowStringBuilderWrap
	 * @param fontSize
	 * @param lineHeight
	 */
	private static boolean doesNotFit(GraphicsSink gc, String text, PixelRect rect,
			boolean allowStringBuilderWrap, float fontSize, int lineHeight)
	{
		// Any line break forces the wrapping path, even when the text would otherwise fit on one
		// line.
		if (text.contains("\n") || text.contains("\r"))
		{
			return true;
		}
		if (gc.measureText(text, fontSize, allowStringBuilderWrap) > rect.getWidth())
		{
			return true;
		}
		if (lineHeight > rect.getHeight())
		{
			return true;
		}
		return false;
	}

	/**
	 * Wrap the next line out of workWords and add to lines. workWords and workWithSpaces
	 * are passed in to reduce allocations when called multiple times.
	 * Line break words mark where a line must end.
	 */
	private static boolean wrapNextLine(GraphicsSink gc, PixelRect rect, boolean canBeVeryWide, float fontSize,
			int lineHeight, SmartList<String> lines, SmartList<String> workWords, SmartList<String> workWithSpaces)
	{
		// Every remaining word is moved into the candidate line; words that do not fit are pushed
		// back onto workWords from the end.
		workWithSpaces.addAll(workWords);
		workWords.clear();

		//Trim leading line breaks.
		//This means that workWithSpaces never starts with a line break, so the while loop below works correctly.
		while (lineBreaks.contains(workWithSpaces.first()))
		{
			workWithSpaces.pollHead();
		}

		//Move words back until the line contains no line break and fits, or workWithSpaces is empty.
		while (lineBreaks.containsAny(workWithSpaces))
		{
			workWords.add(workWithSpaces.pollLast());
		}
		// Words are taken off the end one at a time until the joined, trimmed line fits.
		while (doesNotFitAsLine(gc, workWithSpaces, rect, canBeVeryWide, fontSize, lineHeight)
				&& !workWithSpaces.isEmpty())
		{
			workWords.add(workWithSpaces.pollLast());
		}

		//Add the wrapped line if possible and return true.
		if (!workWithSpaces.isEmpty())
		{
			String line = SmartList.join(workWithSpaces, "");
			line = line.trim();
			lines.add(line);
			workWithSpaces.clear();
			// Words were pushed back last-first, so reversing restores their original order for
			// the next line.
			workWords.reverse();
			return true;
		}
		return false;
	}

	/**
	 * Returns the largest possible font size to fit this text into the given rectangle,
	 * or 0 if it doesn't fit. Does not actually clip the text. The fitting lines of text
	 * are placed in the passed in list.
	 * 
	 * @param gc
	 * @param text
	 * @param rect
	 * @param allowStringBuilderWrap
	 * @param fontSize
	 * @param lines
	 */
	private static float fitTextSize(GraphicsSink gc, String text, PixelRect rect,
			boolean allowStringBuilderWrap, float fontSize, SmartList<String> lines)
	{
		int lineHeight = gc.measureWidth(fontSize, allowStringBuilderWrap);
		SmartList<String> textAsWords = null;
		SmartList<String> workWords = null;
		SmartList<String> workWithSpaces = null;
		// The width, height and line-break test uses the current font size; if any fails, wrapping
		// is tried before the size is shrunk.
		while (doesNotFit(gc, text, rect, allowStringBuilderWrap, fontSize, lineHeight))
		{
			if (textAsWords == null)
			{
				// Only do this if we can't fit the text on a single line
				textAsWords = StringUtils.splitWords(text, true);
				workWords = new SmartList<String>(textAsWords.size());
				workWithSpaces = new SmartList<String>(textAsWords.size());
			}
			if (tryWrapLines(gc, textAsWords, rect, allowStringBuilderWrap, fontSize, lineHeight,
					lines, workWords, workWithSpaces) )
			{
				return fontSize;
			}
			// Try smaller font
			fontSize--;
			if (fontSize < 1)
			{
				fontSize = 0; // Return 0 because it didn't fit
				// Note that if this happens the lines list is cleared
				return fontSize;
			}
			lineHeight = gc.measureWidth(fontSize, allowStringBuilderWrap);
		}
		//Text fits on a single line
		lines.add(text);
		return fontSize;
	}

	/**
	 * Try wrapping text into lines that fit the given criteria, and check there are not
	 * too many lines. The lines list is cleared if the text doesn't fit.
	 */
	private static boolean tryWrapLines(GraphicsSink gc, SmartList<String> textAsWords, PixelRect rect,
			boolean canBeVeryWide, float fontSize, int lineHeight, SmartList<String> lines,
			SmartList<String> workWords, SmartList<String> workWithSpaces)
	{

		// Whole lines only. For example, a height of 50 with a lineHeight of 20 allows 2 lines.
		int maxLines = (int) (rect.getHeight() / lineHeight);
		if (maxLines < 2)
		{
			// Don't allow it to just be clipped if we're only going to draw a single line.
			return false;
		}
		workWords.clear();
		workWords.addAll(textAsWords);
		workWithSpaces.clear();
		boolean lineWrapped;
		while (!workWords.isEmpty())
		{
			// Try fitting each line
			lineWrapped = wrapNextLine(gc, rect, canBeVeryWide, fontSize, lineHeight, lines,
					workWords, workWithSpaces);

			if (!lineWrapped)
			{
				// Didn't fit, try a smaller text size
				lines.clear();
				return false;
			}
		}
		// The line count is checked only after every word is placed, so a partial result is never
		// kept.
		if (lines.size() > maxLines)
		{
			lines.clear();
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the given words, joined and trimmed, cannot be drawn as a single line
	 * in the given rectangle.
	 * 
	 * @param gc
	 * @param words
	 * @param rect
	 * @param canBeVeryWide
	 * @param fontSize
	 * @param lineHeight
	 */
	private static boolean doesNotFitAsLine(GraphicsSink gc, SmartList<String> words, PixelRect rect, boolean canBeVeryWide, float fontSize,
			int lineHeight)
	{
		String text = SmartList.join(words, "");
		text = text.trim();
		return doesNotFit(gc, text, rect, canBeVeryWide, fontSize, lineHeight);
	}

	public static GraphicsSink.PathVisitor getPathBuilderSupplier()
	{
		// Throws NullPointerException if setPathBuilderSupplier has not been called.
		return pathBuilderSupplier.get();
	}

	/**
	 * Tests the text packing algorithms by drawing text into several different rectangles.
	 */
	public static void drawTestPage(GraphicsSink gc, float pageWidth, int fontSize)
	{
		int smallFontSize = fontSize;
		int bigFontSize = fontSize * 3;
		int heady = smallFontSize + 10;
		gc.setStroke(ColorUtil.LIGHT_GREY, new PixelRect(0, 0, pageWidth, smallFontSize));
		// I should not shrink, single line no matter how small the font gets
		String smallShortText = "I should not shrink";
		drawText(gc, smallShortText, new PixelRect(0, 0, pageWidth, heady), ColorUtil.BLACK, smallFontSize, false, TextAlignment.LEFT);
		drawText(gc, smallShortText, new PixelRect(0, heady, pageWidth, heady), ColorUtil.BLUE, smallFontSize, true, TextAlignment.LEFT);
		drawText(gc, smallShortText, new PixelRect(0, heady * 2, pageWidth, heady), ColorUtil.BLUE, smallFontSize, false, TextAlignment.CENTERED);
		drawText(gc, smallShortText, new PixelRect(0, heady * 3, pageWidth, heady), ColorUtil.BLUE, smallFontSize, false, TextAlignment.RIGHT);


		// Long text wrapped and shrunk

		String longText = "This is a long piece of text that should wrap around onto a new line.";
		drawText(gc, longText, new PixelRect(0, heady * 4, pageWidth, heady * 2), ColorUtil.RED, smallFontSize, false, TextAlignment.RIGHT);
		drawText(gc, longText, new PixelRect(0, heady * 6, pageWidth, heady * 2), ColorUtil.RED, smallFontSize, true, TextAlignment.RIGHT);
		drawText(gc, longText, new PixelRect(0, heady * 8, pageWidth, heady * 2), ColorUtil.GREY, smallFontSize / 2, true, TextAlignment.RIGHT);
		// Can't wrap this text, so it should be shrunk & clipped
		String noNaturalWrapText = "ImustshrinkImustshrinkImustshrinkImustshrinkImustshrink"
				+ "ImustshrinkImustshrinkImustshrinkImustshrinkImustshrink";
		drawText(gc, noNaturalWrapText, new PixelRect(0, heady * 10, pageWidth, heady * 2), ColorUtil.GREY, smallFontSize, true, TextAlignment.LEFT);

		String maybeOkText = "A?";
		drawText(gc, maybeOkText, new PixelRect(0, heady * 12, pageWidth, heady), ColorUtil.GREY, bigFontSize, true, TextAlignment.CENTERED);

		// Newlines should always be respected
		String longTextWithReturns = "Hi,\nThis should appear on a new line\nFoo bar baz";
		drawText(gc, longTextWithReturns, new PixelRect(0, heady * 14, pageWidth, heady * 3), ColorUtil.GREY, bigFontSize, true, TextAlignment.CENTERED);

		// Fill a grid of small rectangles across the page
		PixelRect rect = new PixelRect(0, 0, 1, 1);
		// The dot grid always covers 600 units of height, whatever the page size.
		for (int i = 0; i < pageWidth; i += 5)
		{
			for (int j = 0; j < 600; j += 5)
			{
				rect.setX(i);
				rect.setY(j);
				gc.setStroke(ColorUtil.BLACK, rect);
			}
		}

		// Test primitives
		PixelRect shapeRect = new PixelRect(10.0f, 60.0f, 20.0f, 20.0f);
		gc.setStroke(ColorUtil.DISABLED_BLACK, shapeRect);
		shapeRect.moveX(30.0f);
		gc.setOpacity(ColorUtil.DISABLED_BLACK, shapeRect);
		shapeRect.moveX(30.0f);
		gc.setFill(ColorUtil.DISABLED_BLACK, shapeRect);
		shapeRect.moveX(30.0f);
		gc.setClip(ColorUtil.DISABLED_BLACK, shapeRect);
		shapeRect.setX(10.0f);
		shapeRect.moveY(30.0f);
		FloatPoint testDrawLoc = shapeRect.getTopLeft();
		// Each call asks the supplier for a builder, so the two shapes below are built separately.
		GraphicsSink.PathVisitor bigShapeBuilder = getPathBuilderSupplier();
		bigShapeBuilder.visitMove(new FloatPoint(5.0f, 5.0f));
		bigShapeBuilder.visitClose(new FloatPoint(10.0f, 7.5f));
		bigShapeBuilder.visitClose(new FloatPoint(15.0f, 5.0f));
		bigShapeBuilder.visitCurve(new FloatPoint(20.0f, 20.0f), new FloatPoint(10.0f, 20.0f), new FloatPoint(20.0f, 0.0f));
		bigShapeBuilder.visitLine(new FloatPoint(0.0f, 20.0f), new FloatPoint(5.0f, 5.0f));
		gc.drawOutline(ColorUtil.DISABLED_BLACK, testDrawLoc, bigShapeBuilder);
		testDrawLoc.offsetX(30.0f);
		gc.drawPath(ColorUtil.DISABLED_BLACK, testDrawLoc, bigShapeBuilder);
		GraphicsSink.PathVisitor trendShapeBuilder = getPathBuilderSupplier();
		trendShapeBuilder.visitMove(new FloatPoint(0.0f, 0.0f));
		trendShapeBuilder.visitClose(new FloatPoint(20.0f, 0.0f));
		trendShapeBuilder.visitCurve(new FloatPoint(0.0f, 10.0f), new FloatPoint(0.0f, 20.0f), new FloatPoint(20.0f, 10.0f));
		trendShapeBuilder.visitClose(new FloatPoint(20.0f, 20.0f));
		trendShapeBuilder.visitCurve(new FloatPoint(0.0f, 10.0f), new FloatPoint(0.0f, 0.0f), new FloatPoint(20.0f, 10.0f));
		testDrawLoc.offsetX(30.0f);
		gc.drawOutline(ColorUtil.DISABLED_BLACK, testDrawLoc, trendShapeBuilder);
		testDrawLoc.offsetX(30.0f);
		gc.drawPath(ColorUtil.DISABLED_BLACK, testDrawLoc, trendShapeBuilder);
	}

	/**
	 * Sets the source of new path builder objects.
	 * @param pathVisitorSource Source of new path visitor objects.
	 */
	public static void setPathBuilderSupplier(Provider<GraphicsSink.PathVisitor> pathVisitorSource)
	{
		pathBuilderSupplier = pathVisitorSource;
	}
}
