package android.screen.arch;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.GraphView;
import px.mw.android.util.AndroidCanvasRenderer;
import px.mw.android.util.PxHorizontalScrollView;
import px.mw.android.util.PxScrollView;

import app.clinical.ItemListView;
import app.clinical.ScoreGrid;
import app.clinical.SmartList;

//-----------------------------------------------------------------------------------------------

/**
 * A score / obs chart consists of a header row and a chart area. Each has a column of labels
 * and one or more graph views, and their horizontal scrolling is kept in step.
 */
public class ObsChartWidget
  extends FrameLayout
  implements ItemListView, View.OnScrollChangeListener
{
  //- Constants ----------------------------------------------------------------------------------

  // The height of each row in pixels
  private static final int rowHeight = 24 * AndroidCanvasRenderer.getDensityScale();

  // -------------------------------------------------------------------------------------------

  // The max label width
  private int labelWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

  // -------------------------------------------------------------------------------------------

  /**
   * Basic constructor
   */
  public ObsChartWidget(@NonNull Context context)
  {
    // A chart has a header row and a chart area. Each has a label area and scrolling graphs, and
    // only the horizontal scrollers are linked.
    super(context);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Inflating with this as root attaches the layout's views directly to this widget, so
    // findViewById works on them.
    inflater.inflate(R.layout.pxappandroidobschartwidget,this);

    PxHorizontalScrollView headerScroll = findViewById(R.id.pxappandroidobschartwidget_headerrow_chartscrollview);
    PxScrollView chartScroll = findViewById(R.id.pxappandroidobschartwidget_chartview_chartscrollview);
    PxHorizontalScrollView chartHScroll = findViewById(R.id.pxappandroidobschartwidget_chartview_charthscrollview);

    // Only the two horizontal scrollers get this listener, so the vertical chart scroller is never
    // synced.
    headerScroll.setOnScrollChangeListener(this);
    chartHScroll.setOnScrollChangeListener(this);

    headerScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    chartScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    chartHScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
  }

  // -------------------------------------------------------------------------------------------

  // The label width is the maximum of all labels in the widget. The label areas of the view
  // have their wrap_content width overridden to be this value.
  private void updateMaxLabelWidth(PxTextView label)
  {
    // Measure the label without constraints
    label.measure(0,0);

    int textWidth = label.getMeasuredWidth();

    // labelWidth starts as WRAP_CONTENT, which is -2, so the first measured label always replaces
    // it.
    if(labelWidth<textWidth)
    {
      // This label is wider than any other label in the widget
      labelWidth = textWidth;
    }
  }

  // Creates a text view with a given set of text
  private PxTextView createLabel(String text, int alignment, boolean wrapToContent)
  {
    PxTextView label = new PxTextView(getContext());

    label.setText(text);
    label.setTextAlignment(alignment);

    // All labels have the same text size and row height
    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    // Every label is one row high, so label rows line up with graph rows.
    label.setHeight(rowHeight);

    // Only labels created with wrapToContent count toward the shared label width. Headings do not.
    if(wrapToContent)
    {
      updateMaxLabelWidth(label);
    }

    return label;
  }

  /**
   * labelWidth is not reset here, so the shared label width after a reload is at least the widest
   * label seen before.
   */
  @Override
  public void clear()
  {
    ((LinearLayout)findViewById(R.id.pxappandroidobschartwidget_headerrow_labelview)).removeAllViews();
    ((LinearLayout)findViewById(R.id.pxappandroidobschartwidget_headerrow_chartarea)).removeAllViews();
    ((LinearLayout)findViewById(R.id.pxappandroidobschartwidget_chartview_labelsarea)).removeAllViews();
    ((LinearLayout)findViewById(R.id.pxappandroidobschartwidget_chartview_headngsarea)).removeAllViews();
    ((LinearLayout)findViewById(R.id.pxappandroidobschartwidget_chartview_chartarea)).removeAllViews();
  }

  @Override
  public boolean getPxEnabled()
  {
    return ViewUtils.isViewEnabled(this);
  }

  @Override
  public boolean getVisible()
  {
    return ViewUtils.isVisible(this);
  }

  // -------------------------------------------------------------------------------------------

  // Scrolls another view to the same position as the one the user scrolled
  private void syncScroll(View source, View other, int scrollX, int scrollY)
  {
    // The view the user scrolled is skipped; only the other view is moved.
    if(other!=source)
    {
      // The listener is detached so the scroll doesn't sync back recursively
      other.setOnScrollChangeListener(null);
      // This runs while the view's listener is detached, so the moved view does not fire
      // onScrollChange back.
      other.scrollTo(scrollX,scrollY);
      other.setOnScrollChangeListener(this);
    }
  }

  // -------------------------------------------------------------------------------------------

  private void alignScrollPosition(ScoreGrid result)
  {
    PxHorizontalScrollView chartScroll = findViewById(R.id.pxappandroidobschartwidget_chartview_charthscrollview);

    // Posted so the width is read after layout. Before layout, getWidth() returns 0.
    chartScroll.post(new Runnable()
    {
      @Override
      public void run()
      {
        // Each group is 36 times the density scale wide. For example, 10 groups at scale 2 give
        // 720 px; in a 500 px area both scrollers move 220 px to show the end.
        int cellWidth = AndroidCanvasRenderer.getDensityScale() * 36;
        int gridWidth = result.getGroupCount() * cellWidth;
        int areaWidth = chartScroll.getWidth();

        // A grid that fits the area is not scrolled, so scrollPixels is always positive.
        if(gridWidth>areaWidth)
        {
          // Scroll the header and the chart so the end of the grid is in view
          int scrollPixels = gridWidth - areaWidth;

          ((PxHorizontalScrollView)findViewById(R.id.pxappandroidobschartwidget_headerrow_chartscrollview)).smoothScrollBy(scrollPixels,0);
          chartScroll.smoothScrollBy(scrollPixels,0);
        }
      }
    });
  }

  // -------------------------------------------------------------------------------------------
  // Adds in a graph

  private void addGraphView(ScoreGrid result)
  {
    GraphView graphView = new GraphView(getContext());

    graphView.setGraphView(result);

    // Patch the margin in
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)graphView.getLayoutParams();
    // The one-row top margin matches the label column's top padding, so graph rows sit level with
    // their labels. The cast requires GraphView to already hold LinearLayout.LayoutParams.
    params.topMargin = rowHeight;

    graphView.setLayoutParams(params);

    ((LinearLayout) findViewById(R.id.pxappandroidobschartwidget_chartview_chartarea)).addView(graphView);
  }

  // -------------------------------------------------------------------------------------------
  // All labels have the same width once initially filled with the maximum width label

  private void applyLabelWidths()
  {
    LinearLayout labels = findViewById(R.id.pxappandroidobschartwidget_chartview_labelsarea);
    ViewGroup.LayoutParams lparams = labels.getLayoutParams();

    // Both label areas get the same width, so header labels line up with chart labels.
    lparams.width = labelWidth;

    labels.setLayoutParams(lparams);

    labels = findViewById(R.id.pxappandroidobschartwidget_headerrow_labelview);
    lparams = labels.getLayoutParams();

    lparams.width = labelWidth;

    labels.setLayoutParams(lparams);
  }

  // -------------------------------------------------------------------------------------------

  // Adds the heading of a grid
  private void addHeading(ScoreGrid time)
  {
    // Headings are aligned to the start of the view
    TextView textView = createLabel(time.getTitle(),TEXT_ALIGNMENT_VIEW_START,false);

    // Leave space below the heading for the rows of the grid
    int spaceBelowHeading = rowHeight * time.getRowCount();

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = spaceBelowHeading;

    textView.setLayoutParams(params);

    ((LinearLayout)findViewById(R.id.pxappandroidobschartwidget_chartview_headngsarea)).addView(textView);
  }

  // -------------------------------------------------------------------------------------------

  // Adds the labels, heading and graph of a grid to the chart area
  private void addColumn(ScoreGrid obsGrid)
  {
    // Each grid adds one child to the labels, headings and chart areas in turn, so the nth child
    // of each area belongs to the same grid.
    addLabelColumn(obsGrid);
    addHeading(obsGrid);
    addGraphView(obsGrid);
  }

  // -------------------------------------------------------------------------------------------

  // Adds the labels and graph of each grid to the header row
  private void addHeaderColumns(SmartList<ScoreGrid> grids)
  {
    for(int i=0; i<grids.size(); i++)
    {
      ScoreGrid title = grids.get(i);

      addHeaderLabels(title);
      addHeaderGraph(title);
    }
  }

  // Adds a graph to the header row
  private void addHeaderGraph(ScoreGrid title)
  {
    LinearLayout graphs = findViewById(R.id.pxappandroidobschartwidget_headerrow_chartarea);

    GraphView header = new GraphView(getContext());

    header.setGraphView(title);

    graphs.addView(header);
  }

  // Adds the set of header labels which match the columns
  private void addHeaderLabels(ScoreGrid title)
  {
    LinearLayout labels = findViewById(R.id.pxappandroidobschartwidget_headerrow_labelview);
    ArrayList<String> labelText = title.getColumnTitles();

    for(int i=0; i<labelText.size(); i++)
    {
      labels.addView(createLabel(labelText.get(i),TEXT_ALIGNMENT_TEXT_END,true));
    }
  }

  // Adds a column of labels
  private void addLabelColumn(ScoreGrid title)
  {
    LinearLayout column = new LinearLayout(getContext());

    // The padding leaves one row free at the top
    column.setPadding(0,rowHeight,0,0);
    column.setOrientation(LinearLayout.VERTICAL);

    ArrayList<String> labelText = title.getColumnTitles();

    for(int i=0; i<labelText.size(); i++)
    {
      column.addView(createLabel(labelText.get(i),TEXT_ALIGNMENT_TEXT_END,true));
    }

    ((LinearLayout) findViewById(R.id.pxappandroidobschartwidget_chartview_labelsarea)).addView(column);
  }

  // -------------------------------------------------------------------------------------------

  @Override
  public void loadItems(SmartList<ScoreGrid> data)
  {
    // A null list leaves the widget unchanged. Nothing is cleared.
    if(data==null) return;

    // The first grid feeds the header row only; the loop below starts at index 1 to skip it.
    ScoreGrid title = data.first();
    ScoreGrid firstObs = data.peekLast();
    SmartList<ScoreGrid> firstData = SmartList.singleton(title);

    // When the last grid's mode is 2, the last grid also appears in the chart area through the
    // loop below.
    if(firstObs.getMode()==2)
    {
      // The last grid is also shown in the header row
      firstData.add(firstObs);
    }

    addHeaderColumns(firstData);

    for(int i=1; i<data.size(); i++)
    {
      addColumn(data.get(i));
    }

    // Widths are applied only after every label has been created and measured.
    applyLabelWidths();
    // The end-of-grid scroll is based on the header grid's group count.
    alignScrollPosition(title);
  }

  /**
   * addX and addY hold the new scroll position; the old position in remX and remY is not used.
   */
  @Override
  public void onScrollChange(View receiver, int addX, int addY, int remX, int remY)
  {
    PxHorizontalScrollView headerScroll = findViewById(R.id.pxappandroidobschartwidget_headerrow_chartscrollview);
    PxHorizontalScrollView chartHScroll = findViewById(R.id.pxappandroidobschartwidget_chartview_charthscrollview);

    syncScroll(receiver, headerScroll, addX, addY);
    syncScroll(receiver, chartHScroll, addX, addY);
  }

  // -------------------------------------------------------------------------------------------

  @Override
  public void setPxEnabled(boolean enable)
  {
    ViewUtils.setEnabledRecursive(this,enable);
  }

  @Override
  public void setVisible(boolean visible)
  {
    ViewUtils.applyVisibility(this,visible);
  }
}
