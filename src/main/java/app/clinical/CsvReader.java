package app.clinical;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads rows from a CSV file.
 *
 */
public class CsvReader implements Closeable {

    /*************************************************/
    /** Class data                                  **/
    /*************************************************/

    /** File object. */
    private File file = null;

    /*********************************************/
    /** Config members                          **/
    /*******************************************/

    /** Delimiter for fields in a record (by default this will be a comma (,) char). */
    private Character delimiter = new Character(',');

    /** Quote char delimiting fields in a record (by default this will be a double quote "). */
    private Character quoteChar = new Character('"');

    /** Assume that an LF not preceded by a CR is a newline. */
    private boolean lfOnlyNewlines = false;

    /*********************************************/
    /** I/O members                             **/
    /*******************************************/

    /** File output stream. */
    private FileOutputStream outputStream = null;

    /** Writer to the output stream. */
    private BufferedWriter writer = null;

    /** File reader. */
    private Reader reader = null;

    /** File input stream. */
    private BufferedInputStream inputStream = null;

    /*********************************************/
    /** Current line/field members              **/
    /*******************************************/

    /** Buffer to hold the currently-being-parsed field. */
    private StringBuilder fieldBuffer = new StringBuilder(1024);

    /** Current record, stored as list of strings. */
    private SmartList currentRow = new SmartList();

    /** Array of the headers, in order. */
    private SmartList<String> headerRow = null;

    /** Number of columns in the header row, or -1 if no row has been read yet. */
    private int headerSize = -1;

    /** Number of rows read so far. */
    private int rowNumber = 0;

    /** So can receive the charset from setCharset() and it will be applied when we do open(). */
    private String charset = "";

    /** Whether or not to strip the BOM from the input stream. Not relevant for output stream. */
    private boolean stripBom = false;

    /** The string inserted in place of a newline that would otherwise end a short row. Can be the null string. */
    private String newline = "";

    /** Whether to trim parsed fields. */
    private boolean trimFields = true;


    /*************************************************/
    /** Constructors                                **/
    /*************************************************/

    /**
     * Create reader object.
     * @param file the file
     */
    private CsvReader (File file)
    {
        this.file = file;
    }

    /*************************************************/
    /** Local methods                               **/
    /*************************************************/


    /** Push the buffered text as a field. */
    private void flushField ()
    {
        // Reset the buffer before storing the field so the next field starts empty even if
        // addField throws.
        String storedData = fieldBuffer.toString();
        fieldBuffer.setLength(0);
        addField(storedData, currentRow, quoteChar);
    }


    /** Add field to row. */
    private void addField (String fieldData,
                           SmartList aRow, Character aQuote)
    {
        // Trimming follows the instance setting here; parseText always trims.
        addParsedField(fieldData, aRow, aQuote, trimFields);
    }

    /** Add a parsed value. */
    private static void addParsedField (String fieldData,
                                        SmartList aRow,
                                        Character aQuote,
                                        boolean trimFields)
    {
        // Trim before the quote check so spaces outside the quotes do not hide them: ` "a,b" `
        // becomes `a,b`.
        if (trimFields)
            fieldData = fieldData.trim();

        // Both ends must be the quote char and the length must be over 1, so a lone `"` is kept as
        // text.
        if (isQuoted(fieldData, aQuote))
            fieldData = fieldData.substring(1, fieldData.length() - 1);

        // A doubled quote collapses to one: `say ""hi""` becomes `say "hi"`. With a null quote
        // char the text is stored unchanged.
        aRow.add((aQuote != null) ? StringUtils.replaceAll(fieldData, "" + aQuote.charValue()
                                            + aQuote.charValue(), "" + aQuote.charValue()) : fieldData);
    }


    /** Close the reader/writer, closing any files as appropriate. */
    public static void closeQuietly (CsvReader reader)
    {
        if (reader != null)
            reader.close();
    }


    /** Open the file for reading, logging rather than throwing any error. */
    private void openQuietly ()
    {
        // Any failure is only logged. readRow then reads from a null reader, which throws, is
        // caught, and returns null as at end of input.
        try {
            open(false);
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    /** Open CSV file for reading.
     *
     * @param charset specify charset
     * @param stripBom whether to strip BOM, if any, from file
     *
     * @return object for reading */
    public static CsvReader openForReading (File file,
                                             String charset,
                                             boolean stripBom) throws IOException
    {
        CsvReader reader = new CsvReader(file);
        // The BOM flag and charset must be set before open(), which reads both. open(true) passes
        // an open failure to the caller.
        reader.setStripBom(stripBom);
        reader.setCharset(charset);
        reader.open(true);
        return reader;
    }

    /** Parse a single line of CSV text, and return the list of fields contained in it.
     * @param in text to parse
     * @return list of strings
     */
    public static SmartList parseLine (String in, char delim, char quoteChar)
    {
        // Boxed so parseText can take a null quote char to turn quoting off.
        Character delimChar = new Character(delim);
        Character quoteCharChar = new Character(quoteChar);
        return (parseText(in, delimChar, quoteCharChar));
    }

    /** Parse a single line of CSV text, and return the list of fields contained in it.
     * @param in text to parse
     * @return list of strings, or null on error
     */
    public static SmartList parseText (String in,
                                        Character delimiter,
                                        Character quoteChar)
    {
        SmartList row = new SmartList();
        // A null input throws here, outside the try, instead of returning null.
        StringBuilder fieldBuffer = new StringBuilder(in.length());

        try {
            int ci = 0;
            while (ci < in.length()) {
                char currentChar = in.charAt(ci++);

                // Skip leading newlines
                if ((currentChar == '\r') || (currentChar == '\n'))
                    continue;

                // The inner loop runs to the end of input and returns, so the outer loop only
                // skips leading newlines. Empty or newline-only input gives an empty row.
                boolean inQuotedField = false;
                while (true) {
                    // Quotes stay in the buffer so addParsedField can strip the outer pair. A
                    // doubled quote toggles twice and leaves the state unchanged.
                    if ((quoteChar != null) && (currentChar == quoteChar.charValue())) {
                        inQuotedField = (!inQuotedField);
                        fieldBuffer.append(currentChar);
                    } else if ((currentChar == delimiter.charValue()) && (!inQuotedField)) {
                        // Found delimiter / end of field. Add field to current row
                        String fieldData = fieldBuffer.toString();
                        fieldBuffer.setLength(0);
                        // The delimiter must be non-null, since charValue() is called on it.
                        addParsedField(fieldData, row, quoteChar, true);
                    } else {
                        // Regular field char (non-delimiter). Add to buffer.
                        fieldBuffer.append(currentChar);
                    }

                    // Advance to next char, if any. If none, we have hit
                    // end of input, so add the text we've read so far and exit.
                    if (ci >= in.length())
                    {
                        // The last field is always added, so a trailing delimiter gives an empty
                        // field: "a," gives ["a",""].
                        String fieldData = fieldBuffer.toString();
                        fieldBuffer.setLength(0);
                        addParsedField(fieldData, row, quoteChar, true);
                        return row;
                    }
                    currentChar = in.charAt(ci++);
                }
            }
            return row;
        } catch (Throwable e) {
            Logger.logError(e);
            return null;
        }
    }

    /** Is this a quoted field?
     * @param in field data
     * @param quoteChar quote character for file
     * @return true or false
     */
    private static boolean isQuoted (String in,
                                     Character quoteChar)
    {
        return ((quoteChar != null) && (in != null) && (in.length() > 1)
                && (in.charAt(0) == quoteChar.charValue())
                && (in.charAt(in.length() - 1) == quoteChar.charValue()));
    }

    /** Parse the next row.
     * @return The next row, stored as a list of {@link java.lang.String}s */
    private SmartList readRow ()
    {
        // Opens lazily on the first call. Later calls do nothing because reader is already set.
        openQuietly();
        // The same list is reused for every row; readValidatedRow returns a copy.
        currentRow.clear();

        try {
            char currentChar = 0;
            int nextChar = 0;

            // Scan for data start
            for (boolean gotChar = false; !gotChar;) {
                // Blank lines and BOM chars (U+FEFF and its byte-swapped form U+FFFE) are skipped
                // before a row starts. Blank lines never yield empty rows, and end of input here
                // means no more rows.
                nextChar = reader.read();
                if (nextChar == -1)
                    // EOF
                    return null;
                currentChar = (char) nextChar;
                switch (currentChar) {
                    case '\r':
                    case '\n':
                    case /*ZERO_WIDTH_NOBREAK_SPACE*/0xFEFF:
                    case /*ZERO_WIDTH_INVERSE_NOBREAK_SPACE*/0xFFFE:
                        break;

                    default:
                        gotChar = true;
                }
            }

            // Populate line
            char lastChar = 0;
            // Quote state resets per row. CR/LF inside quotes is kept as data, so a quoted field
            // can span lines.
            boolean inQuotedField = false;
            for (boolean haveRow = false; !haveRow;) {
                if ((quoteChar != null) && (currentChar == quoteChar.charValue())) {
                    // Quoted field delimiter
                    inQuotedField = (!inQuotedField);
                    fieldBuffer.append(currentChar);
                } else if (lfOnlyNewlines && (currentChar == '\n') && (lastChar != '\r')) {
                    fieldBuffer.append(currentChar);
                } else if (((currentChar == '\r') || (currentChar == '\n')) && (!inQuotedField)) {
                    // With a non-empty newline string and a known header size, a line break is
                    // replaced by that string until headerSize - 1 fields are complete. With 4
                    // headers, breaks after 0, 1 or 2 fields are replaced; a break after 3 fields
                    // ends the row.
                    if ((!StringUtils.isEmpty(newline, false))
                    && (headerSize > -1)
                    && (currentRow.size() < (headerSize - 1)))
                    {
                        // Insert the custom newline to avoid breaking row into multiple rows
                        fieldBuffer.append(newline);
                    } else {
                        // Normal newline. Add field and complete row
                        flushField();
                        haveRow = true;
                        // Counts every row, header included; only used in the length warning.
                        rowNumber++;
                    }
                } else if ((currentChar == delimiter.charValue()) && (!inQuotedField))
                    // Found delimiter / end of field. Add field to current row
                    flushField();
                else
                    // Regular field char (non-delimiter). Add to buffer.
                    fieldBuffer.append(currentChar);

                // Advance to next char, if any. If none, we have hit
                // end of input rather than newline char, so exit.
                if (!haveRow) {
                    nextChar = reader.read();
                    if (nextChar != -1) {
                        lastChar = currentChar;
                        currentChar = (char) nextChar;
                    } else {
                        // Reached end of input without a newline. Add the text
                        // we've read so far.
                        flushField();
                        haveRow = true;
                        rowNumber++;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
            // A read error looks like end of input to callers.
            return null;
        }

        return currentRow;
    }

    /** Close reader/writer. */
    @Override
    public void close ()
    {
        // Each wrapper is closed before its underlying stream. Because reader is nulled, a later
        // read reopens the file from the start; headerSize and rowNumber are not reset.
        FileUtils.closeWriter(writer);
        writer = null;
        FileUtils.flushAndCloseQuietly(outputStream);
        FileUtils.closeReader(reader);
        reader = null;
        FileUtils.closeInputQuietly(inputStream);
    }

    /** Open the file for reading; assumes that the file has already been setup.
     * @param throwOnError Whether to throw exception on error
     * @throws IOException If error and throwOnError is true */
    public void open (boolean throwOnError) throws IOException
    {
        if (this.reader == null) {
            // Returns without throwing even when throwOnError is set.
            if (this.writer != null) {
                Logger.logWarning("Unable to open CSV file for reading as it is already open for writing.");
                return;
            }

            try {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                if (StringUtils.isNullOrEmpty(charset))
                    charset = StringUtils.detectCharset(inputStream);
                reader = new InputStreamReader(inputStream, charset);

                if (isStripBom())
                    reader = new CharTransformReader(reader);
            } catch (IOException e) {
                // Only IOException is rethrown, which includes an unsupported charset name from
                // InputStreamReader.
                FileUtils.closeInputQuietly(inputStream);
                inputStream = null;
                reader = null;
                if (throwOnError)
                    throw e;
                Logger.logError(e);
            }
        }
    }

    /*************************************************/
    /** Object support methods                      **/
    /*************************************************/

    /** Getter for stripBom property.
     * @return the stripBom property. */
    public boolean isStripBom ()
    {
        return stripBom;
    }

    /**
     * Parse row and, unless told not to, log a warning if its length differs from the header row.
     *
     * @param ignoreLengthMismatch whether to skip the row length check
     * @return the row read
     */
    public SmartList<String> readValidatedRow (boolean ignoreLengthMismatch)
    {
        SmartList row = readRow();

        if (row == null)
            return null;

        int size = row.size();

        // Check the row is same length as header:
        if (headerSize == -1)
            headerSize = size;
        else if ((!ignoreLengthMismatch) && (size != headerSize)) {
            Logger.logWarning("Found row in CSV file which is a different length to header row.\r\nRow " + rowNumber + " of file [" + file.getName() + "] has " + size + " columns but header row has " + headerSize);
            Logger.log("Row dump follows:");

            int index = 0;
            while (index < row.size()) {
                Logger.log("Column " + index + " : " + row.stringAt(index));
                index++;
            }

            if (headerRow != null) {
                Logger.log("Header row dump follows:");

                index = 0;
                while (index < headerRow.size()) {
                    Logger.log("Header " + index + " : " + headerRow.stringAt(index));
                    index++;
                }
            }
        }

        // Copy, because readRow hands back the reused currentRow, which the next read clears.
        return new SmartList(row);
    }

    /**
     * The charset provided would be applied to any input or output stream and is mainly used for reading/writing inputs and outputs from different applications that
     * use character sets like UTF-16/32 (UCS-2/4) etc.
     *
     * @param charset The charset to use for reading inputs and output
     */
    public void setCharset (String charset)
    {
        this.charset = charset;
    }

    /** Setter for stripBom property.
     * @param stripBom the new stripBom value */
    public void setStripBom (boolean stripBom)
    {
        this.stripBom = stripBom;
    }
}
