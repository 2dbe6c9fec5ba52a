/*
 * Splits free-text address rows into the fields of an AddressFields object. setAddressFromLines
 * pads the rows and passes them to setAddressFromUnstructuredLines, which breaks each row at
 * commas into one working list. assignFirstLines then reads a house name, number and road from the
 * first one or two rows, and blank rows after those are dropped. assignRemainingLines walks the
 * rest from the bottom up, trying the bottom rows as the value TimeLabels.isDelegateMatch accepts
 * (stored through setFullAddress) and as a county, then filling post town, locality and road.
 * parseRoadLine can insert rows into the shared list before that walk.
 */
package app.clinical;

import java.util.ArrayList;

public class AddressParser
{
    public static boolean enabled = true;

    /**
     * True only when the row splits into exactly two comma-separated parts and the trimmed second
     * part is non-empty and starts with a digit; "Rose Cottage, 12 Mill Lane" passes because its
     * second part starts with 1.
     */
    private static boolean isHouseNumberLine(String line)
    {
        SmartList<String> lines = StringUtils.split(line, ",");
        int len = lines.size();

        if (len != 2)
        {
            return false;
        }

        String house = lines.get(1);
        house = house.trim();
        if (StringUtils.isEmpty(house))
        {
            return false;
        }

        // Minimal check?
        String firstChar = house.substring(0, 1);
        if (!StringUtils.startsWithDigit(firstChar))
        {
            return false;
        }

        return true;
    }

    // Stores the post code, if found (otherwise empty string), and returns the line without it
    private static String extractPostcode(AddressFields address, String last)
    {
        // Both searches run on a whitespace-cleaned copy, but when neither finds a match the
        // caller gets the argument back unchanged, not the cleaned text.
        String cleaned = StringUtils.cleanWhitespace(last);

        SmartList<String> split;

        // First, check if a space exists before what would be the post code - if so that has priority over full-stops
        // e.g.  XXXXXX WTF 99 9SI
        final String space = " ";
        // The last two space-separated tokens form one candidate: for "A B C" the candidate is "B
        // C", and if it is accepted both tokens are dropped and "A" is returned.
        split = StringUtils.split(cleaned, space);
        int len = split.size();

        String postCode = "";
        if (len >= 2)
        {
            postCode = split.stringAt(len-2) + space + split.stringAt(len-1);
            if (TimeLabels.isDelegateMatch(postCode))
            {
                split.pollLastN(2);
                last = SmartList.join(split, space);
            }
            else
            {
                postCode = "";
            }
        }
        
        // If we didn't find a space postcode, check for delimeter postcode
        if (StringUtils.isEmpty(postCode))
        {
            int ch = 0;
            boolean checkRest = false;
            // Only one delimiter is tried: a full stop wins over a comma when both appear, and
            // only the piece after the last delimiter is the candidate, so for "A.B.C" the
            // candidate is "C" and "A.B" is returned if it is accepted.
            if (cleaned.indexOf(".")>-1)
            {
                ch = '.';
                checkRest = true;
            }
            else if (cleaned.indexOf(",")>-1)
            {
                ch = ',';
                checkRest = true;
            }

            if (checkRest)
            {
                split = StringUtils.split(cleaned, "" + (char)ch);
                len = split.size();
                if (len >= 2)
                {
                    postCode = split.get(len-1);
                    if (TimeLabels.isDelegateMatch(postCode))
                    {
                        split.pollLastN(1);
                        last = SmartList.join(split, "" + (char)ch);
                    }
                    else
                    {
                        postCode = "";
                    }
                }
            }
        }

        
        // setFullAddress runs on every path, so a failed search stores an empty string in place of
        // any earlier value.
        String uc = postCode.toUpperCase();
        address.setFullAddress(uc);

        return last;
    }

    /**
     * Lower-case endings, each with a leading space so that endsWithRoadSuffix only matches a
     * whole final word: "high st" matches " st" but "forest" does not.
     */
    private static SmartList roadSuffixes = AddressParser.buildRoadSuffixes();

    private static SmartList buildRoadSuffixes()
    {
        SmartList<String> suffixes = new SmartList<String>();
        suffixes.add(" rd");
        suffixes.add(" road");
        suffixes.add(" street");
        suffixes.add(" st");
        suffixes.add(" grove");
        suffixes.add(" grv");
        suffixes.add(" close");
        suffixes.add(" cls");
        suffixes.add(" gardens");
        suffixes.add(" garden");
        suffixes.add(" terrace");
        suffixes.add(" ter");
        suffixes.add(" avenue");
        suffixes.add(" av");

        return suffixes;
    }

    /**
     * The quick lookup uses combined as it stands. The full check passes each entry through
     * normalizeSpaces before a case-insensitive comparison, so an entry "12 Mill Lane,Oldtown"
     * matches "12 Mill Lane, Oldtown". combined itself is not normalized.
     */
    private static boolean matchesAnyEntry(String combined, SmartList<String> housenames)
    {
        if (housenames.containsIgnoreCaseNull(combined)) // Quick check
        {
            return true;
        }
        else if (!enabled)
        {
            return false;
        }
        else // Full check
        {
            int len = housenames.size();
            for (int i = 0; i < len; i++)
            {
                String hn = housenames.get(i);
                hn = normalizeSpaces(hn);
                if (hn.equalsIgnoreCase(combined) == true)
                {
                    return true;
                }
            }

            return false;
        }
    }

    private static boolean endsWithRoadSuffix(String locality0)
    {
        String locality = locality0.toLowerCase();
        int len = roadSuffixes.size();
        boolean result = false;
        for (int i = 0; i < len; i++)
        {
            String suffix = (String) roadSuffixes.get(i);
            if (locality.endsWith(suffix) == true)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Trims, puts a space after every comma, then replaces double spaces with single ones, so
     * "A,B" becomes "A, B" and "A, B" goes through "A,  B" back to "A, B".
     */
    private static String normalizeSpaces(String houseNameLine)
    {
        houseNameLine = houseNameLine.trim();
        houseNameLine = StringUtils.replaceAll(houseNameLine, ",", ", ");
        houseNameLine = StringUtils.replaceAll(houseNameLine, "  ", " ");
        return houseNameLine;
    }

    /**
     * Acts only when a house number is already stored. If "number road" matches an entry of
     * housenames, the pair moves into the house name in title case, the number is cleared and true
     * is returned. Otherwise nothing changes and the result is false.
     */
    private static boolean setHouseNameWithNumber(AddressFields address, String road, SmartList<String> housenames)
    {
        String existingHouseNumber = address.getHouseNumber();
        boolean successful = false;
        if (!StringUtils.isEmpty(existingHouseNumber)) 
        {
            String combined = existingHouseNumber + " " + road;
            if (matchesAnyEntry(combined, housenames)) 
            {
                address.setHouseNumber("");
                address.setHouseName(StringUtils.toTitleCase(combined));
                successful = true;
            }
        }
        return successful;
    }

    /**
     * Works on sl.copy() padded with empty strings to at least five entries, so the five-row
     * warning in setAddressFromUnstructuredLines is not logged.
     */
    public static void setAddressFromLines(AddressFields address, SmartList<String> sl)
    {
        sl = sl.copy();
        while (sl.size() < 5) {
            sl.add("");
        }

        AddressParser.setAddressFromUnstructuredLines(address, sl);
    }
    
    public static void setAddressFromUnstructuredLines(AddressFields address, SmartList<String> addresses)
    {
        int inputLen = addresses.size();

        if (inputLen<5)
        {
            Logger.logWarning("Calling PxUdkAddressParser.setAddressFromUnstructuredLinesDangerous with "+ inputLen+" lines - this might break. Consider using PxUdkAddressParser.setAddressFromUnstructuredLines instead, which will pad the lines out.");
        }

        SmartList<String> sl = new SmartList<String>();
        for (int i=0; i<addresses.size(); i++)
        {
            String inAddress = addresses.get(i);

            // Separate any addresses with separator fields into distinct rows
            final String delim = ",";
            SmartList<String> cols = StringUtils.split(inAddress, delim);
            int len = cols.size();
            for (int j=0; j<len; j++)
            {
                sl.add(cols.stringAt(j));
            }

            if (StringUtils.isEmpty(inAddress)) // empty row - record as is
            {
                sl.add(inAddress);
            }
        }

        int len = sl.size();
        String a0 = sl.stringAt(0);
        String a1 = sl.stringAt(1);
        a0 = a0.trim();
        a1 = a1.trim();


        // Base position for first item (housenumber/housename/road)
        int pos0 = assignFirstLines(address, sl, a0, a1);

        // Rows before pos0 are kept as they are; the returned count is the end index that
        // assignRemainingLines walks down from.
        int end = removeBlankLines(sl, len, pos0);

        assignRemainingLines(address, sl, end, pos0);
    }

    /**
     * Decides which of the first two rows hold house name, number and road. It returns the first
     * row still to process: 2 when both rows were used, 1 when only a0 was. Each substring(0, 1)
     * call is reached only after both rows are known to be non-empty.
     */
    private static int assignFirstLines(AddressFields address, SmartList sl, String a0, String a1)
    {
        int pos0 = 2;
        if (StringUtils.isEmpty(a0))
        {
            parseRoadLine(address, sl, a1);
        }
        else if (StringUtils.isEmpty(a1))
        {
            parseRoadLine(address, sl, a0);
        }
        else if (StringUtils.startsWithDigit(a0.substring(0, 1)) == true
                && StringUtils.startsWithDigit(a1.substring(0, 1)) == false)
        {
            // Here a0 starts with a digit and a1 does not. A lone token such as "12" before "Mill
            // Lane" is joined into "12 Mill Lane". A longer a0 such as "12 Mill Lane" is parsed
            // alone, and returning 1 leaves a1 to assignRemainingLines.
            SmartList<String> temp = StringUtils.split(a0, " ");

            if (temp.size() == 1)
            {
                parseRoadLine(address, sl, a0 + " " + a1);
            }
            else
            {
                parseRoadLine(address, sl, a0);
                pos0 = 1;
            }
        }
        else if (StringUtils.startsWithDigit(a0.substring(0, 1)) == true)
        {
            parseRoadLine(address, sl, a0);
            pos0 = 1;
        }
        else if (StringUtils.startsWithDigit(a1.substring(0, 1)) == true)
        {
            address.setHouseName(a0);
            parseRoadLine(address, sl, a1);
        }
        else if (StringUtils.startsWithDigit(a0.substring(0, 1)) == false && isHouseNumberLine(a0) == true)
        {
            // Combined house name and road fields incorrectly
            ArrayList<String> two = StringUtils.split(a0, ",");
            // The same comma split passed isHouseNumberLine with exactly two parts, so get(1) is
            // present.
            String housenumber = two.get(0);
            String road = two.get(1);
            address.setHouseName(housenumber);
            parseRoadLine(address, sl, road);
            pos0 = 1;
        }
        else
        {
            // We don't have a house number at the start, so need this input interpreted as the address line
            address.setHouseName(a0);
            parseRoadLine(address, sl, a1);
        }
        return pos0;
    }

    /**
     * Sets the house number (possibly empty) and the road from line. The first token, with commas
     * stripped, is the number when it is an integer, or when it starts with a digit and either
     * nonDigitPart gives one character that ends the token or separatorPart gives "-" or "/". The
     * other tokens, joined by single spaces, then form the road line. Otherwise the whole line is
     * the road line and the number is empty.
     */
    private static void parseRoadLine(AddressFields address, SmartList sl, String line)
    {
        String house = "";
        String roadLine = "";

        // Lots of housenumber allocation logic by experience
        line = normalizeSpaces(line);
        ArrayList<String> temp = StringUtils.split(line, " ");
        if (temp != null && temp.size() > 0)
        {
            // Ok to make house number without checking we have these fields, because we would only
            // ever parse a house number in these scenarios
            house = temp.get(0);
            house = StringUtils.stripChar(house, ',');
            if (StringUtils.isInteger(house)) // e.g. 1 Main Street
            {
                int len = temp.size();
                for (int i = 1; i < len; i++)
                {
                    roadLine = roadLine + temp.get(i);
                    if (i < len - 1)
                    {
                        roadLine = roadLine + " ";
                    }
                }
            }
            else if (StringUtils.startsWithDigit(house) == true)
            {
                String suffix = StringUtils.nonDigitPart(house);
                String sep = StringUtils.separatorPart(house);
                boolean sepValid = (sep.equals("-") || sep.equals("/"));
                boolean stripped = false;
                if (suffix.length() == 1 && house.endsWith(suffix))
                {
                    stripped = true;
                }
                else if (sepValid)
                {
                    stripped = true;
                }

                if (stripped)
                {
                    int len = temp.size();
                    for (int i = 1; i < len; i++)
                    {
                        roadLine = roadLine + temp.get(i);
                        if (i < len - 1)
                        {
                            roadLine = roadLine + " ";
                        }
                    }
                }
                else
                {
                    roadLine = line;
                    house = "";
                }
            }
            else
            {
                roadLine = line;
                house = "";
            }
        }
        address.setHouseNumber(house);

        String street = "";
        // Only the text before the first comma becomes the road. For "Mill Lane, Oldtown" the road
        // is "Mill Lane", and the text after the comma is inserted two places before the end of
        // sl, where assignRemainingLines reads it as an ordinary row. Nothing is inserted when the
        // road part is empty.
        SmartList<String> streetList = StringUtils.split(roadLine, ",");
        street = streetList.first();
        if (!StringUtils.isEmpty(street))
        {
            for (int i = 1; i < streetList.size(); i++)
            {
                sl.add(sl.size() - 2, streetList.get(i));
            }
            street = StringUtils.toTitleCase(street);
            address.setRoad(street);
        }
    }

    /**
     * Walks rows from end - 1 down to start, so the lowest rows are placed first, and only the
     * bottom two are tried as the setFullAddress value and the county. After that each row fills
     * the post town if empty, then the locality. From the locality step on, a row ending in a road
     * suffix goes to setRoadAndHouseName. The top row becomes the road if none is set, and any
     * other row is put in front of the locality.
     */
    private static void assignRemainingLines(AddressFields address, SmartList sl, int end, int start)
    {
        String fullAddress = address.getFullAddress();
        for (int i = end - 1; i >= start; i--)
        {
            String addressPart = sl.stringAt(i);
            addressPart = addressPart.trim();
            if (i >= end - 2)
            {
                if (TimeLabels.isDelegateMatch(addressPart) == true
                        && StringUtils.isEmpty(fullAddress))
                {
                    addressPart = StringUtils.cleanWhitespace(addressPart);
                    address.setFullAddress(addressPart.toUpperCase());
                    continue;
                }
                else if (StringUtils.isEmpty(address.getFullAddress()))
                {
                    // The matched part is cut from the end of the row, and the rest still goes
                    // through the county and field checks below.
                    addressPart = extractPostcode(address, addressPart);
                }

                String county = address.getCounty();
                if (TimeLabels.isDelegateText(addressPart) == true
                        && StringUtils.isEmpty(county))
                {
                    address.setCounty(StringUtils.toTitleCase(addressPart));
                    continue;
                }
            }
            

            String postTown = address.getPostTown();
            String locality = address.getLocality();
            String road = address.getRoad();
            if (StringUtils.isEmpty(postTown))
            {
                // Example: with rows "Oldtown" and "Bigcity" and no county or special value, the
                // post town becomes "Bigcity" and the locality "Oldtown".
                address.setPostTown(StringUtils.toTitleCase(addressPart));
            }
            else if (StringUtils.isEmpty(locality))
            {
                if (endsWithRoadSuffix(addressPart))
                {
                    setRoadAndHouseName(address, addressPart, road, sl);
                }
                else
                {
                    address.setLocality(StringUtils.toTitleCase(addressPart));
                }
            }
            else if (StringUtils.isEmpty(road) && i == start)
            {
                address.setRoad(StringUtils.toTitleCase(addressPart));
            }
            else if (endsWithRoadSuffix(addressPart) == true)
            {
                setRoadAndHouseName(address, addressPart, road, sl);
            }
            else
            {
                // With locality "Oldtown", a row "Mill End" gives "Mill End, Oldtown" before
                // title-casing.
                addressPart = addressPart + ", " + locality;
                address.setLocality(StringUtils.toTitleCase(addressPart));
            }
        }
    }

    /**
     * After each removal, steps i back and shrinks len so that the row moved into slot i is
     * checked too, then returns the shortened length.
     */
    private static int removeBlankLines(SmartList sl, int len, int pos0)
    {
        for (int i = pos0; i < len; i++)
        {
            //Remove empty lines
            String line = sl.stringAt(i);
            if (StringUtils.isEmpty(line) == true)
            {
                sl.remove(i);
                i--;
                len--;
            }
        }
        return len;
    }

    /**
     * With no house name yet, a current road ending in a road suffix yields the new road "road,
     * addressPart", cut to 70 characters. Otherwise the old road moves into the house name,
     * directly or as number plus road through setHouseNameWithNumber, and addressPart becomes the
     * road. With both a house name and a road, the road is appended to the house name (cut to 50
     * characters) and addressPart becomes the road without title-casing. With a house name but no
     * road, nothing is stored.
     */
    private static void setRoadAndHouseName(AddressFields address, String addressPart, String road, SmartList sl)
    {
        String houseName = address.getHouseName();
        if (StringUtils.isEmpty(houseName) == true)
        {
            if (endsWithRoadSuffix(road))
            {
                addressPart = road + ", " + addressPart;
                if (addressPart.length() > 70)
                {
                    addressPart = addressPart.substring(0, 70);
                }
            }
            else if (!setHouseNameWithNumber(address, road, sl))
            {
                address.setHouseName(StringUtils.toTitleCase(road));
            }
            address.setRoad(StringUtils.toTitleCase(addressPart));
        }
        else if (!StringUtils.isEmpty(road))
        {
            String combined = houseName + ", " + road;
            if (combined.length() > 50)
            {
                combined = combined.substring(0, 50);
            }
            address.setHouseName(combined);
            address.setRoad(addressPart);
        }
    }

}
