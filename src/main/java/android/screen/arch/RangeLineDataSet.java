/*
 * Line data set that can extract the entries within an x range, optionally adding interpolated
 * points at the range ends, and carries a clipped flag for callers.
 */
package android.screen.arch;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

import app.clinical.SmartList;

public class RangeLineDataSet extends LineDataSet {

  private boolean clipped = false;

  public RangeLineDataSet(List<Entry> values, String label) {
    super(values, label);
  }

  // Linear interpolation of the y value at x between two entries
  private float interpolateY(float x, int firstIndex, int secondIndex) {
    Entry e1 = getEntryForIndex(firstIndex);
    Entry e2 = getEntryForIndex(secondIndex);
    float xe1 = e1.getX();
    float xe2 = e2.getX();
    float xgap = xe2 - xe1;
    float ye1 = e1.getY();
    float ye2 = e2.getY();
    float ygap = ye2 - ye1;
    // Equal indices leave no second point to interpolate between, so the entry's own y is returned
    // before any division.
    if (firstIndex == secondIndex) {
      return ye1;
    } else {
      // Example: entries (0, 2) and (10, 6) at x = 5 give proportion 0.5 and y = 2 + 4 × 0.5 = 4.
      float xproportion = (x - xe1) / xgap;
      return ye1 + ygap * xproportion;
    }
  }

  public SmartList<Entry> getEntriesInRange(float xMin, float xMax, boolean fillEnds) {

    // Rounding down and up bracket xMin. When an entry sits exactly at xMin, both give the same
    // index and no end point is added.
    int startIndex = getEntryIndex(xMin, Float.NaN, Rounding.DOWN);
    int startIndex2 = getEntryIndex(xMin, Float.NaN, Rounding.UP);
    // If the first entry is before the start of the range, there is no data in range so return nothing
    if (getEntryForIndex(startIndex2).getX() < xMin) {
      return new SmartList<>();
    }
    int endIndex = getEntryIndex(xMax, Float.NaN, Rounding.DOWN);
    int endIndex2 = getEntryIndex(xMax, Float.NaN, Rounding.UP);
    // Returns empty when even the entry found by rounding down from xMax lies above it, meaning
    // every entry is beyond the range.
    if (getEntryForIndex(endIndex).getX() > xMax) {
      return new SmartList<>();
    }

    SmartList<Entry> result = new SmartList<>();
    for (int i = startIndex2; i <= endIndex; i++) {
      result.add(getEntryForIndex(i));
    }

    if (fillEnds) {
      if (startIndex != startIndex2) {
        float firstY = interpolateY(xMin, startIndex, startIndex2);
        result.add(0, new Entry(xMin, firstY));
      }
      if (endIndex2 != endIndex) {
        float secondY = interpolateY(xMax, endIndex, endIndex2);
        result.add(new Entry(xMax, secondY));
      }
    }

    return result;
  }

  public boolean getClipped() {
    return clipped;
  }

  public void setClipped(boolean clipped) {
    this.clipped = clipped;
  }

}
