/*
 * Turns free text typed by the user into a list of matching codes by querying the READCODELOOKUP
 * table once per search word. searchCodes cleans and splits the text and tries a direct lookup for
 * a single five-character entry. Otherwise it passes the words to queryByTerms, which runs one
 * LIKE query per word and groups the rows by code. The rows are then flattened, sorted by
 * frequency and deduplicated. When a list of codes has been supplied, results are limited to those
 * codes and all their descendants in the code hierarchy; that set is built on first use and kept
 * for later searches.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Provides methods for searching codes based on text typed by the user.
 */

public final class CodeSearch
{
    /**
     * Codes that bound the search. While this is null no restriction set is built, so every found
     * code is returned unless setCodeSet supplied a set.
     */
    private SmartList<ReadCode> codes = null;
    /**
     * Allowed codes: every entry of codes plus all of its descendants. Null means no restriction.
     * While it is non-null, buildCodeSet keeps it as it is.
     */
    private HashSet<String> codeSet = null;
    /**
     * When false, each word's query is narrowed to the codes the previous word found. When true,
     * the words are queried independently and the codes are ranked by rankByFirstTerm.
     */
    private boolean includeChildren = false;

    private void buildCodeSet()
    {
        // There is nothing to build without a code list, and a set that already exists, whether
        // built earlier or supplied by setCodeSet, is kept.
        if ((codes == null) || (codeSet != null))
        {
            return;
        }

        SmartList<CodeRelation> list = ReadCode.loadHierarchies();
        // Groups the hierarchy by parent code, so the direct children of any code are found with
        // one map lookup.
        HashMap<String, SmartList<CodeRelation>> childRelations = buildChildMap(list);

        HashSet<String> set = new HashSet<>();
        int size = codes.size();

        for (int i = 0; i < size; i++)
        {
            ReadCode code = codes.get(i);
            String text = code.getCode();

            set.add(text);
            // Adds children, grandchildren and so on, so a result is accepted when it lies
            // anywhere below a listed code.
            addDescendants(text, set, childRelations);
        }

        codeSet = set;
    }

    /**
     * Walks the child map depth first, adding each child and then that child's own children. For a
     * code with child B and grandchild C, both B and C are added. A code with no entry in the map
     * ends its branch.
     */
    private void addDescendants(String code, HashSet<String> codeSet, HashMap<String, SmartList<CodeRelation>> childMap)
    {
        ArrayList<CodeRelation> children = childMap.get(code);

        if (children == null)
        {
            return;
        }

        for (int i = 0, n = children.size(); i < n; i++)
        {
            CodeRelation rel = children.get(i);
            String child = rel.getChildCode();
            codeSet.add(child);

            addDescendants(child, codeSet, childMap);
        }
    }

    /**
     * Maps each parent code to the relations that name it as parent. A code with no children has
     * no key in the map.
     */
    private HashMap<String, SmartList<CodeRelation>> buildChildMap(SmartList<CodeRelation> hierarchies)
    {
        Grouper<String, CodeRelation> grouper = new Grouper<>()
        {
            @Override
            public String getKey(CodeRelation item)
            {
                return(item.getParentCode());
            }
        };

        HashMap<String, SmartList<CodeRelation>> childRelations = grouper.groupBy(hierarchies);
        return(childRelations);
    }

    /**
     * Keeps the codes of source in their current order. It drops any repeat after the first
     * occurrence and, when a restriction set exists, any code outside that set. For the codes A,
     * B, A and the set {A}, the result is just A.
     */
    private SmartList<String> filterCodes(SmartList<LookupFrequency> source)
    {
        // Builds the restriction set on first use so the membership check below can rely on it.
        buildCodeSet();

        HashSet<String> set = new HashSet<>();
        int size = source.size();
        SmartList<String> list = new SmartList<>(size);

        for (int i = 0; i < size; i++)
        {
            String code = source.get(i).getCode();

            // A code can appear in several rows, for example once per matching word, so only its
            // first row counts.
            if (set.contains(code))
            {
                continue;
            }
            if ((codeSet == null) || codeSet.contains(code))
            {
                list.add(code);
                set.add(code);
            }
        }

        return(list);
    }

    /**
     * Scores each code by counting its rows across all word groups and adding 999999 for each row
     * under the first search word, then returns the codes ordered by that count. A code found once
     * under the first word and once under another word scores 1 + 999999 + 1 = 1000001, far above
     * codes seen only under other words.
     */
    private SmartList<String> rankByFirstTerm(MultiValueMap<String, SmartList<LookupFrequency>> groups, SmartList<String> searchTerms)
    {
        FrequencyMap<String> scores = new FrequencyMap<>();
        final String firstTerm = searchTerms.get(0);

        ArrayList<String> keys = SmartList.keysOf(groups);
        for (int i = 0, n = keys.size(); i < n; i++)
        {
            String term = keys.get(i);

            boolean matchesFirstTerm = term.equals(firstTerm);
            ArrayList<LookupFrequency> matchingCodes = groups.get(term);

            for (int j = 0, m = matchingCodes.size(); j < m; j++)
            {
                LookupFrequency freq = matchingCodes.get(j);

                String code = freq.getCode();
                scores.increment(code);

                if (matchesFirstTerm)
                {
                    scores.incrementBy(code, 999999L);
                }
            }
        }

        SmartList<String> rankedCodes = scores.keysSortedByCount();
        return(rankedCodes);
    }

    /**
     * Runs one lookup query per cleaned word and records each word's rows in groups. combinedCodes
     * holds the distinct codes just found; those codes are passed to resolveCodes and the
     * collected rows are returned grouped by code. An empty or all-blank word list returns an
     * empty map without querying.
     */
    private HashMap<String, SmartList<LookupFrequency>> queryByTerms(SmartList<String> terms)
    {
        final SmartList<String> searchTerms = cleanTerms(terms);
        if (CollectionUtils.isNullOrEmpty(searchTerms))
        {
            return(new HashMap<>());
        }

        if (!includeChildren)
        {
            // Puts the words in a fixed text order. In this mode each query is limited to the
            // codes found by the one before, so this order decides which word narrows which.
            searchTerms.sortAndMaybeReverse(StringUtils.TEXT_ORDER, true);
        }

        final SmartList<String> combinedCodes = new SmartList<>();
        final SmartList<LookupFrequency> results = new SmartList<>();
        final MultiValueMap<String, SmartList<LookupFrequency>> groups = new MultiValueMap<>();

        int size = searchTerms.size();
        for (int i = 0; i < size; i++)
        {
            final String searchTerm = searchTerms.get(i);
            // One-based query number, used only in the timing log line; searchTerm and zi are
            // final so the anonymous Runnable can capture them.
            final int zi = i + 1;

            MainThreadRunner.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    long time1 = System.currentTimeMillis();

                    SmartList<String> searchList = null;
                    results.clear();

                    // The query is limited to the codes the previous word found. For the first
                    // word that list is still empty, and queryReadCodes adds no IN clause for an
                    // empty list, so the first query is unrestricted. For example, if ASTHMA finds
                    // codes X and Y, the next word is searched only within X and Y.
                    if (!includeChildren)
                    {
                        searchList = combinedCodes;
                    }

                    SmartList<LookupFrequency> termResults = queryReadCodes(searchTerm, searchList);
                    results.addAll(termResults);
                    groups.put(searchTerm, termResults);

                    long time2 = System.currentTimeMillis();
                    long diff = time2 - time1;
                    AppLogger.logInfo("SQL query " + zi + " of " + size + " duration " + diff + " millis");

                    // Replaces combinedCodes with the distinct codes of this word's rows; these
                    // become the restriction for the next word.
                    HashSet<String> set = new HashSet<>();
                    for (int k = 0, n = results.size(); k < n; k++)
                    {
                        LookupFrequency freq = results.get(k);
                        String code = freq.getCode();
                        set.add(code);
                    }

                    combinedCodes.clear();
                    combinedCodes.addAll(set);
                }
            });
        }

        // In this mode combinedCodes is replaced by all the codes ranked across every word group,
        // instead of the codes of the final query.
        if (includeChildren)
        {
            SmartList<String> rankedCodes = rankByFirstTerm(groups, searchTerms);
            combinedCodes.clear();
            combinedCodes.addAll(rankedCodes);
        }

        ReadCode.resolveCodes(combinedCodes);

        Grouper<String, LookupFrequency> grouper = new Grouper<>()
        {
            @Override
            public String getKey(LookupFrequency item)
            {
                return(item.getCode());
            }
        };

        // Regroups the rows by code, so a code matched by several rows maps to all of them.
        return(grouper.groupBy(results));
    }

    /**
     * Trims the words and drops blanks and duplicates. It then removes any word that is a prefix
     * of another word, and the filler words OF and NOT; for example, ASTHMA, AST and OF give just
     * ASTHMA. The resulting order follows HashSet iteration, not the order in which the words were
     * typed.
     */
    private SmartList<String> cleanTerms(SmartList<String> searchTerms)
    {
        HashSet<String> set = new HashSet<>(searchTerms.size());
        for (int i = 0; i < searchTerms.size(); i++)
        {
            String term = searchTerms.get(i);
            term = term.trim();

            if (!StringUtils.isNullOrEmpty(term))
            {
                set.add(term);
            }
        }

        SmartList<String> list = new SmartList<>(set);
        HashSet<String> startTerms = new HashSet<>();
        int size = list.size();

        // Find terms that are the start of other terms to be removed.

        for (int i = 0; i < size; i++)
        {
            String longer = list.get(i);

            for (int j = 0; j < size; j++)
            {
                String shorter = list.get(j);
                if (i == j)
                {
                    continue;
                }
                // The set already removed duplicates and i differs from j, so this only catches a
                // strict prefix, such as AST in ASTHMA.
                if (longer.startsWith(shorter))
                {
                    startTerms.add(shorter);
                }
            }
        }

        // Removal waits until the scan ends, so every word is compared against the full list.
        list.removeAll(startTerms);

        // The word "OF" is not searched for.

        list.remove("OF");

        // If there are other terms, NOT is not searched for.

        if (list.size() > 1)
        {
            list.remove("NOT");
        }

        list = new SmartList<>(list);

        return(list);
    }

    /**
     * Joins every code group into one list and sorts it with LookupFrequency.frequencyKey, passing
     * true as the reverse flag. An empty map gives an empty list.
     */
    private SmartList<LookupFrequency> flattenResults(HashMap<String, SmartList<LookupFrequency>> map)
    {
        SmartList<LookupFrequency> combined = new SmartList<>();

        for (SmartList<LookupFrequency> value: map.values())
        {
            combined.addAll(value);
        }

        combined.sortAndMaybeReverse(LookupFrequency.frequencyKey, true);
        return(combined);
    }

    /**
     * Searches for code items that match the specified search text.
     *
     * @param source the search text entered by the user
     * @return the list of code items found
     */

    public SmartList<String> searchCodes(String source)
    {
        source = source.trim();
        // Drops every character other than letters, digits, underscore, dots and whitespace, so
        // quote characters and % never reach the query text; for example "ast-hma%" becomes
        // "asthma".
        source = source.replaceAll("[^\\w\\.\\s]", "");

        // Text that the cleanup reduces to nothing returns no codes.
        if (StringUtils.isNullOrEmpty(source))
        {
            return new SmartList<>();
        }

        // The words are upper-cased and split on spaces.
        SmartList<String> searchTerms = StringUtils.splitToList(source.toUpperCase(), " ");
        int size = searchTerms.size();

        // On Windows at least one word must have three or more characters, or no search runs: "AB
        // C" returns an empty list, while "ABC" goes on.
        if (AppState.getOsName().equals("Windows"))
        {
            boolean nonEmpty = false;

            for (int i = 0; i < size; i++)
            {
                String term = searchTerms.get(i);
                if (term.length() >= 3)
                {
                    nonEmpty = true;
                    break;
                }
            }

            if (!nonEmpty)
            {
                return new SmartList<>();
            }
        }

        // A single five-character entry is first tried as an exact code. If that code exists and
        // the restriction set allows it, it is returned alone, with no text query; otherwise the
        // text search below runs as usual.
        if ((size == 1) && (source.length() == 5))
        {
            ReadCode code = ReadCode.findByCode(source);
            if (!ReadCode.isNullOrMissing(code))
            {
                String str = code.getCode();

                buildCodeSet();
                if ((codeSet == null) || codeSet.contains(str))
                {
                    SmartList<String> list = new SmartList<>(1);
                    list.add(str);
                    return(list);
                }
            }
        }

        HashMap<String, SmartList<LookupFrequency>> combined = queryByTerms(searchTerms);
        SmartList<LookupFrequency> flattened = flattenResults(combined);
        return(filterCodes(flattened));
    }

    /**
     * Builds and runs a LIKE query on READCODELOOKUP for one word, optionally limited to the given
     * codes, and returns the loaded rows ordered by lookup text. A new LookupFrequency supplies
     * the selected columns through its label and also converts the result rows.
     */
    public SmartList<LookupFrequency> queryReadCodes(String searchText, SmartList<String> codes)
    {
        StringBuilder sb = new StringBuilder();
        LookupFrequency freq = new LookupFrequency();

        sb.append("SELECT ");
        sb.append(freq.getLabel());
        sb.append(" FROM READCODELOOKUP WHERE LOOKUP LIKE '");

        // Online users get a leading wildcard for words of two or more characters, so '%ASTH%'
        // matches the word anywhere in the lookup text. Everyone else, and any one-character word,
        // gets a prefix match such as 'ASTH%'.
        if (AccessRules.isOnlineUser())
        {
            if (searchText.length() >= 2)
            {
                sb.append('%');
            }
        }

        // The word is escaped before it is placed inside the quoted pattern.
        searchText = StringUtils.escapeSql(searchText);
        sb.append(searchText);
        sb.append("%'");

        if (!SmartList.isNullOrEmpty(codes))
        {
            // Each code takes eight characters: a quote, five code characters, a quote and a
            // comma, with no comma after the last code, which gives 8n - 1. Two codes give the 15
            // characters 'ABCDE','FGHIJ'. Only the first five characters of each code are copied,
            // and a shorter code makes System.arraycopy throw IndexOutOfBoundsException outside
            // the try below.
            char[] array = new char[(8 * codes.size()) - 1];

            for (int i = 0, n = codes.size(); i < n; i++)
            {
                String code = codes.get(i);

                int baseIdx = 8 * i;
                array[baseIdx] = '\'';
                System.arraycopy(code.toCharArray(), 0, array, baseIdx + 1, 5);
                array[baseIdx + 6] = '\'';

                if (i < (n - 1))
                {
                    array[baseIdx + 7] = ',';
                }
            }

            sb.append(" AND CODE IN (");
            sb.append(array);
            sb.append(")");
        }

        sb.append(" ORDER BY LOOKUP ASC");

        SmartList<LookupFrequency> list = null;
        String query = sb.toString();

        try
        {
            // The query type given to executeQuery comes from the database entry registered for
            // this entity number.
            DatabaseEntry entry = DatabaseEntry.getForEntity(40);
            int queryType = entry.getType();

            DatabaseService db = DatabaseService.getInstance();
            SmartList<LookupFrequency> loaded = (SmartList<LookupFrequency>) freq.reload(db.executeQuery(query, queryType), null);

            SmartList.dumpVector(loaded);
            list = loaded;
        }
        catch (Exception e)
        {
            // Any failure is logged and an empty list is returned.
            AppLogger.logThrowable(e);
            list = new SmartList<>();
        }

        return(list);
    }

    /**
     * Sets the codes that bound the search. A restriction set that was already built or supplied
     * is not rebuilt from the new list.
     */
    public void setCodes(SmartList<ReadCode> codes)
    {
        this.codes = codes;
    }

    /**
     * Supplies a ready restriction set, which buildCodeSet keeps instead of computing its own.
     * Null removes the restriction and, if codes is set, lets the set be rebuilt on the next
     * search.
     */
    public void setCodeSet(HashSet<String> codeSet)
    {
        this.codeSet = codeSet;
    }
}
