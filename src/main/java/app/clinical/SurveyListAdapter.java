/*
 * List adapter, starting from an empty list, that binds each template to a survey launch page. It
 * allows dragging and shows a no-surveys message when the list is empty.
 */
package app.clinical;

public class SurveyListAdapter
  extends ListAdapter<SurveyLaunchPage, Template>
{
  public SurveyListAdapter(Screen p)
  {
    super(p, new SmartList());
  }
  
  @Override
  public SurveyLaunchPage createLayout(Screen p, int vt)
  {
    return new SurveyLaunchPage(p);
  }
  
  @Override
  public void bindItem(SurveyLaunchPage surveyPage, Template item)
  {
    surveyPage.setSurvey(item);
  }
  
  @Override
  public String getGhostText()
  {
    return Localizer.translateSimple("There are no surveys to display");
  }
  
  @Override
  public boolean isDraggable()
  {
    return true;
  }
}
