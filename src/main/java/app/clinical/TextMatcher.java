package app.clinical;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class that looks for the terms of episodes in a text.
 */
public final class TextMatcher {

    /**
     * Maps each record code of the episode to matches. A code already in the index keeps the
     * earlier episode's list, and all codes of one episode share a single list instance.
     */
    private static void indexTerms(
            MultiValueMap<String, SmartList<String>> index,
            EpisodeSource episode, SmartList<String> matches) {
        ArrayList<String> ctv3Codes = readRecordCodes(episode);

        for (int i = 0; i < ctv3Codes.size(); i++) {
            String key = ctv3Codes.get(i);

            if (!index.containsKey(key)) {
                index.put(key, matches);
            }
        }
    }

    /**
     * Determines whether the area between the start and end of the matcher are
     * bounded by non word characters.
     *
     * @param source the source string
     * @param start  the start index
     * @param end    the end index
     * @return whether the character before the start position and the character
     * after the end position are neither letters nor digits
     */
    public static boolean isWordBoundary(String source, int start, int end) {
        boolean wordBoundary = true;
        int i = start - 1;

        if (i >= 0) {
            char previous = source.charAt(i);
            wordBoundary = !Character.isDigit(previous)
                    && !Character.isLetter(previous);
        }

        if (wordBoundary && end < source.length()) {
            char after = source.charAt(end);
            wordBoundary = !Character.isDigit(after) && !Character.isLetter(after);
        }

        return wordBoundary;
    }

    /**
     * Quotes each space-separated word and joins the words with \s+, so runs of whitespace or line
     * breaks still match. Example: "heart  failure" gives \Qheart\E\s+\Qfailure\E. A blank needle
     * gives an empty pattern.
     */
    private static String buildPattern(String needle) {
        ArrayList<String> lines = CsvReader.parseLine(needle, ' ', '\0');
        StringBuilder sb = StringBuilders.newBuilder();

        for (int i = 0; i < lines.size(); i++) {
            String word = lines.get(i);

            // Blank pieces from repeated spaces are skipped so they add no empty segment.
            if (!StringUtils.isNullOrBlank(word)) {
                String quoted = quoteLiteral(word);

                if (sb.length() > 0) {
                    sb.append("\\s+");
                }

                sb.append(quoted);
            }
        }

        return StringBuilders.toStringAndWipe(sb);
    }

    /**
     * Builds an index from the record codes of the episodes to the terms of
     * each episode found in the text. Only episodes whose sort time is 1 are
     * considered, and the first episode seen for a code wins.
     *
     * @param description the text to scan for matches
     * @param episodes    the episodes to scan for matches
     * @return the index of record codes to matched terms
     */
    public static MultiValueMap<String, SmartList<String>> buildTermIndex(
            String description,
            SmartList<? extends EpisodeSource> episodes) {
        MultiValueMap<String, SmartList<String>> index = new MultiValueMap<String, SmartList<String>>();

        for (int i = 0; i < episodes.size(); i++) {
            EpisodeSource episode = episodes.get(i);

            if (episode.getSortTime() == 1L) {
                SmartList<String> matches = matchTerms(description, episode);

                if (!SmartList.isNullOrEmpty(matches)) {
                    indexTerms(index, episode, matches);
                }
            }
        }

        return index;
    }

    /**
     * Collects every non-overlapping match, keeping only whole words when wholeWord is set. The
     * pattern is compiled on each call.
     */
    public static SmartList<String> findMatches(String description,
                                                String pattern, int flags, boolean wholeWord) {
        SmartList<String> matches = new SmartList<String>();
        Pattern regex = Pattern.compile(pattern, flags);
        Matcher matcher = regex.matcher(description);
        boolean found = matcher.find();

        while (found) {
            int start = matcher.start();
            int end = matcher.end();

            if (!wholeWord || isWordBoundary(description, start, end)) {
                String text = description.substring(start, end);
                matches.add(text);
            }

            found = matcher.find();
        }

        return matches;
    }

    public static SmartList<String> readRecordCodes(EpisodeSource episode) {
        String record = episode.getDescription();
        // The description must name an existing tag, because the lookup result is dereferenced.
        XmlTag diagnosis = XmlTag.lookupByName(record);
        SmartList<String> codes = new SmartList<String>();
        ArrayList<XmlTag> recordCodes = diagnosis.getChildrenNamed("RC");

        for (int i = 0; i < recordCodes.size(); i++) {
            XmlTag recordCode = recordCodes.get(i);
            String ctv3Code = recordCode.getValue();
            codes.add(ctv3Code);
        }

        return codes;
    }

    /**
     * Case-insensitive. Whether only whole words count depends on TimeLabels.isNotDelegate(). The
     * caller treats null as no match.
     */
    private static String firstMatch(String description, String needle) {
        String pattern = buildPattern(needle);
        SmartList<String> items = findMatches(description, pattern,
                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE,
                TimeLabels.isNotDelegate());
        return items.first();
    }

    /**
     * Each ';'-separated term of the title is searched. An inactive episode keeps its partial
     * matches, while an active one gets nothing unless every term is found.
     */
    private static SmartList<String> matchTerms(String description, EpisodeSource episode) {
        boolean active = episode.isActive();
        String displayTitle = episode.getDisplayTitle();
        ArrayList<String> list = StringUtils.split(displayTitle, ";");
        SmartList<String> matches = new SmartList<String>();

        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);
            String match = firstMatch(description, value);

            if (match != null) {
                matches.add(match);
            } else if (active) {
                // An active episode needs every term in the text; a missing
                // term excludes the episode.
                return new SmartList<String>();
            }
        }

        return matches;
    }

    /**
     * \E cannot appear inside \Q...\E, so each \E closes the quote, is emitted escaped, and the
     * quote reopens. Example: a\Eb gives \Qa\E\\E\Qb\E.
     */
    private static String quoteLiteral(String value) {
        if (value.indexOf("\\E") == -1) {
            return "\\Q" + value + "\\E";
        } else {
            int last = 0;
            StringBuilder sb = StringBuilders.newBuilder();
            sb.append("\\Q");
            int next = value.indexOf("\\E", last);

            while (next != -1) {
                sb.append(value, last, next);
                last = next + 2;
                sb.append("\\E\\\\E\\Q");
                next = value.indexOf("\\E", last);
            }

            sb.append(value.substring(last));
            sb.append("\\E");
            return StringBuilders.toStringAndWipe(sb);
        }
    }

}
