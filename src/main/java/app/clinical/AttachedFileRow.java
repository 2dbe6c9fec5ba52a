/*
 * Shows one attached file as a row: an editable name field bound to this row's FileName property,
 * and a red remove icon. A name edit flows from the field into fileName; onFilterChanged then
 * copies it into the SelectedFile and asks the owning page to save. The Remove action hands the
 * file to the owner for removal. isLocked returns true only when the file and its name pass
 * validation, and sets error text otherwise.
 */
package app.clinical;

/*
 * records details of a file selected by, or uploaded by the user
 * 
 * their fileNameField can be edited and they can be deleted
 */
class AttachedFileRow extends AbstractCompoundWidget implements Marker, FilterChangeListener, Lockable
{
  // references, not owned
  private FileUploadPage    owner                       = null;
  private SelectedFile      attachedFile               = null;
        
  // data fields 
  private String            fileName                = "";

  // UI objects
  private TextInputField    fileNameField           = null;

  public AttachedFileRow(Screen p, FileUploadPage owner, SelectedFile v)
  {
    super(p);
    this.owner = owner;    
    this.attachedFile = v;
    initLayout();
  }
  
  /**
   * Needs fileNameField from createLayout, so it runs from init after the listener is added. The
   * suffix reads "." plus the extension, then the formatted size in brackets. The last call loads
   * fileName into the field.
   */
  private void refreshFileName()
  {
    fileName = attachedFile.getFileName();
    
    String fileType = attachedFile.getExtension();
    String fileSize = FileUtils3.formatByteSize(attachedFile.getSize());
    fileNameField.setSuffix(StringBuilders.concat(".", fileType, " (", fileSize, ")"));
    
    fileNameField.loadChoiceFromSource();    
  }
  
  @Override
  public void onFilterChanged(DataConnectComponent p)
  {
    // Only the name field's changes are handled; a change from any other component is logged as
    // unrecognised.
    if (p == fileNameField) 
    {
      if (attachedFile != null)
      {
        attachedFile.setFileName(fileName);
        owner.pushChoiceToSource();
      }
    } 
    else 
    {
      SourcePropertyBinder.logUnrecognised(p);
    }
  }
  
  @Override
  public boolean onButtonPressed(String p)
  {
    if (p.equals("Remove"))
    { 
      owner.removeFile(attachedFile);
      return true;
    }
    else
    {
      return super.onButtonPressed(p);      
    }
  }
  
  
  public String getFileName()
  {
    return fileName;
  }

  @Override
  protected ActionContainer createLayout(Screen p)
  {
    LayoutContainer t = p.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    t.setStretchColumn(1);
    
    // fileNameField
    fileNameField = p.createToggleTx(false, "File name");
    fileNameField.setMandatory(true);
    // The field's source is this row's FileName property, which is held in fileName.
    fileNameField.setSourceObject(this);
    fileNameField.setSourceProperty("FileName");
    t.addChild(fileNameField);
    
    // remove
    IconWidget l = p.createIconWidget(IconWidget.IconSize.MEDIUM_LARGE, "circle_cross");
    l.setTint(Colour.ALERT_RED);
    l.setActionCommand("Remove");
    t.addAligned(l, LayoutContainer.Alignment.CENTRED);
    return t;
  }
  
  @Override
  public void init()
  {
    super.init();
    fileNameField.addDataListener(this);    
    refreshFileName();
  }
  
  @Override
  public void uninit()
  { 
    super.uninit();
    fileNameField.removeDataListener(this);
  }
  
  public void setFileName(String p) 
  { 
    fileName = p; 
  }  
  
  /*
   * returns false if the SelectedFile has a validation error
   * or if fileName contains illegal characters,
   * and alerts the user as to why in an errorText
   */
  @Override
  public boolean isLocked()
  { 
    boolean b;
    
    // attachedFile.validationError
    String errorText = attachedFile.getValidationError();
    if (!StringUtils.isBlank(errorText)) 
    {
      fileNameField.setErrorText(errorText);
      b = false;
    }
    else
    {
      // fileName invalid chars  
      if (FileUtils.containsInvalidChars(fileName)) 
      {
        // Joins the disallowed characters with no separator, so the message lists them all
        // together.
        String invalidChars = SmartList.join(FileUtils.INVALID_FILENAME_CHARS, ""); 
        String s = Localizer.formatObject("Enter a file name which doesn't contain the characters {0}", invalidChars);
        fileNameField.setErrorText(s);      
        b = false;
      }
      else
      {
        b = true;
      }
    }    
    return b;
  }

} // class AttachedFileRow
