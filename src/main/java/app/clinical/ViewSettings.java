/*
 * Contract for list view settings holders, mixing getters for limits, texts, indices and locale
 * with commands such as refresh, reset, setExpanded and exitApp. It holds no state or defaults of
 * its own, so each implementation supplies every value.
 */
package app.clinical;

import java.util.Locale;

/**
 * Settings a list view exposes: size limits, texts, selection, layout and locale. The screen size
 * getters are deprecated.
 */
public interface ViewSettings {

  @Deprecated
  public int getScreenWidth();



  public int getMaxItems();



  public String getHeaderText();



  public String getFooterText();



  public void setFilter(app.clinical.CommandQueue filter);



  public int getColumnCount();



  public String getSortKey();

  @Deprecated
  public int getScreenHeight();

  public DateTime getStyle();



  /**
   * Visibility is asked per item type, given as an int.
   */
  public boolean isItemVisible(int type);



  public int getRowCount();



  public String getEmptyText();



  public int getSelectedIndex();



  public boolean isEditable();



  public void refresh();



  public String getTitle();

  public int getDefaultIndex();


  public void reset();

  public String getSubtitle();

  public int getPadding();


  public void setExpanded(boolean expanded);

  public void setSearchText(String s);

  public String getPlaceholder();


  public Locale getLocale();

  public String getDescription();

  public void setUsername(String username);

  public void exitApp();

}
