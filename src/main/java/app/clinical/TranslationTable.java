/*
 * Maps English strings to translations loaded from a UTF-16 CSV file of two-column rows, with an
 * optional fallback table for strings that are missing. open only creates the table, and load must
 * be called to read the file. load collects the errors from all rows, logs them together and
 * reports whether the file had none.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;

public final class TranslationTable
{
  private TranslationTable fallback = null;
  private final File file;
  private final MultiValueMap entries = new MultiValueMap();

  private TranslationTable(File file)
  {
    this.file = file;
  }

  public String addEntry(String englishString, String toTranslate)
  {
    // Returns the value previously stored for the key; checkRow treats a non-null result as a
    // duplicate.
    return (String) entries.put(englishString, toTranslate);
  }

  private void checkRow(SmartList o, SmartList<String> allErrors)
  {
    // Rows without exactly two columns are recorded as errors and not added; rows whose English
    // text is already present are also recorded as errors.
    if (o.size() != 2)
    {
      allErrors.add("Unexpected column count for row in file: " + o);
    }
    else
    {
      String english = o.stringAt(0);
      String content = o.stringAt(1);
      String old = addEntry(english, content);
      if (old != null)
      {
        allErrors.add("Duplicate rows for English: " + english);
      }
    }
  }

  public static String textTranslateKey(String english)
  {
    return "texttranslate-" + english;
  }

  public static TranslationTable open(File file)
  {
    return new TranslationTable(file);
  }

  private void reportErrors(SmartList<String> allErrors)
  {
    for (int i = 0; i < allErrors.size(); ++i)
    {
      Logger.log(allErrors.get(i));
    }
    Logger.logWarning("Encountered errors reading " + file + ". These have been dumped to the console.");
  }

  public String lookup(String english)
  {
    String result = (String) entries.get(english);
    TranslationTable fallback = this.fallback;
    // Fallbacks chain, so a missing entry is looked up through each fallback in turn until one has
    // it or the chain ends.
    if (result == null && fallback != null)
    {
      result = fallback.lookup(english);
    }
    return result;
  }

  /**
   * Load and check the content of the instance.
   *
   * @return True if the content of the instance is valid, false otherwise.
   * @throws IOException
   */
  public boolean load() throws IOException
  {
    CsvReader reader = null;
    boolean valid = false;
    SmartList<String> allErrors = new SmartList<String>();
    try
    {
      // The reader is closed in finally even if reading throws; an IOException then propagates,
      // and the rows read before it stay in the table.
      reader = CsvReader.openForReading(file, "UTF-16", false);
      while (true)
      {
        SmartList o = reader.readValidatedRow(true);
        if (o == null)
        {
          break;
        }
        checkRow(o, allErrors);
      }
    }
    finally
    {
      CsvReader.closeQuietly(reader);
    }
    // Rows that passed stay loaded even when errors make this return false.
    if (allErrors.isEmpty())
    {
      valid = true;
    }
    else
    {
      reportErrors(allErrors);
    }
    return valid;
  }

  public void setFallback(TranslationTable fallback)
  {
    this.fallback = fallback;
  }
}
