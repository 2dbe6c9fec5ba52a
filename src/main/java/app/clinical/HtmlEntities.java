package app.clinical;

import java.util.HashMap;

/**
 * Static conversion between characters and HTML entities. The tables are built on the first encode
 * or decode call.
 */
public final class HtmlEntities
{
    /**
     * Every control character below 32 except tab, LF, FF and CR is encoded as this one numeric
     * entity. Decoding that entity yields char 129, not the original character.
     */
    private static int                  UNKNOWN_CHAR_ENTITY_CODE = 129;
    private final static String htmlTag = "<HTML>";
    private static HashMap charToEntityMap = null;
    private static HashMap entityToCharMap = null;
    private static Object tableLock = new Object();
    /**
     * Shared Character instances for 0..255, used as map keys in encodeWithMap.
     */
    private static final Character characterCache[] = new Character[256];
    
    static
    {
        htmlTag.toLowerCase();

        for (int i = 0; i < characterCache.length; i++)
        {
        	characterCache[i] = new Character((char)i);
        }
    }

    /**
     * Make the provided text into valid HTML by wrapping the text in HTML tags, if it is plain text. This
     * method will also optionally replace the newline characters in the text
     * with the HTML line break tag.
     * @param text the string to wrap
     * @param addBrTags add <BR> tags for newline characters
     * @return the modified string
     */
    public static String wrapInHtml(String text, boolean addBrTags)
    {
        // Only plain text is changed. Input that starts with <HTML> or ends with </HTML> is
        // returned as is, with no <BR> substitution.
        if (isPlainText(text))
        {
            if (addBrTags)
            {
                text = StringUtils.replaceAll(text, "\n", "<BR>");
            }

            text = "<HTML>" + text + "</HTML>";
        }
        return text;
    }

    private static void putEntity(HashMap<Character,String> charToEntityMap, HashMap<String,Character> entityToCharMap, int ch, String entity)
    {
        putEntityMapping(charToEntityMap,entityToCharMap,new Character((char)ch),entity);
    }

    /**
     * Both directions are stored so that each named pair encodes and decodes symmetrically.
     */
    private static void putEntityMapping(HashMap<Character,String> charToEntityMap, HashMap<String,Character> entityToCharMap, Character chObj, String entity)
    {
        charToEntityMap.put(chObj,entity);
        entityToCharMap.put(entity,chObj);
    }

    private static void initEntityTables()
    {
        // Both maps are filled in temporaries and assigned to the static fields only at the end,
        // so a reader never sees a partly filled table. Callers test for null outside the lock, so
        // two threads may both build the tables. The contents are identical either way.
        synchronized(tableLock)
        {
            HashMap<Character,String> charToEntityMapTemp = new HashMap<>(200);
            HashMap<String,Character> entityToCharMapTemp = new HashMap<>(200);

            putEntity(charToEntityMapTemp,entityToCharMapTemp,38 /*&*/,"&amp;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,60 /*<*/,"&lt;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,62 /*>*/,"&gt;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,34 /*"*/,"&quot;");
            entityToCharMapTemp.put("&apos;",new Character((char)0x0027)); // Decoded only; apostrophes are not encoded
            putEntity(charToEntityMapTemp,entityToCharMapTemp,47 /*/*/,"&#47;");
            // All of 160..255 get named entities. Characters 128..159 and above 255 fall through
            // to the decimal form in encodeWithMap.
            putEntity(charToEntityMapTemp,entityToCharMapTemp,160 /*\A0*/,"&nbsp;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,161 /*\A1*/,"&iexcl;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,162 /*\A2*/,"&cent;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,163 /*\A3*/,"&pound;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,164 /*\A4*/,"&curren;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,165 /*\A5*/,"&yen;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,166 /*\A6*/,"&brvbar;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,167 /*\A7*/,"&sect;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,168 /*\A8*/,"&uml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,169 /*\A9*/,"&copy;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,170 /*\AA*/,"&ordf;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,171 /*\AB*/,"&laquo;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,172 /*\AC*/,"&not;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,173 /*\AD*/,"&shy;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,174 /*\AE*/,"&reg;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,175 /*\AF*/,"&macr;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,176 /*\B0*/,"&deg;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,177 /*\B1*/,"&plusmn;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,178 /*\B2*/,"&sup2;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,179 /*\B3*/,"&sup3;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,180 /*\B4*/,"&acute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,181 /*\B5*/,"&micro;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,182 /*\B6*/,"&para;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,183 /*\B7*/,"&middot;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,184 /*\B8*/,"&cedil;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,185 /*\B9*/,"&sup1;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,186 /*\BA*/,"&ordm;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,187 /*\BB*/,"&raquo;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,188 /*\BC*/,"&frac14;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,189 /*\BD*/,"&frac12;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,190 /*\BE*/,"&frac34;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,191 /*\BF*/,"&iquest;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,192 /*\C0*/,"&Agrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,193 /*\C1*/,"&Aacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,194 /*\C2*/,"&Acirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,195 /*\C3*/,"&Atilde;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,196 /*\C4*/,"&Auml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,197 /*\C5*/,"&Aring;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,198 /*\C6*/,"&AElig;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,199 /*\C7*/,"&Ccedil;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,200 /*\C8*/,"&Egrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,201 /*\C9*/,"&Eacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,202 /*\CA*/,"&Ecirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,203 /*\CB*/,"&Euml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,204 /*\CC*/,"&Igrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,205 /*\CD*/,"&Iacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,206 /*\CE*/,"&Icirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,207 /*\CF*/,"&Iuml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,208 /*\D0*/,"&ETH;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,209 /*\D1*/,"&Ntilde;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,210 /*\D2*/,"&Ograve;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,211 /*\D3*/,"&Oacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,212 /*\D4*/,"&Ocirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,213 /*\D5*/,"&Otilde;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,214 /*\D6*/,"&Ouml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,215 /*\D7*/,"&times;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,216 /*\D8*/,"&Oslash;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,217 /*\D9*/,"&Ugrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,218 /*\DA*/,"&Uacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,219 /*\DB*/,"&Ucirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,220 /*\DC*/,"&Uuml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,221 /*\DD*/,"&Yacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,222 /*\DE*/,"&THORN;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,223 /*\DF*/,"&szlig;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,224 /*\E0*/,"&agrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,225 /*\E1*/,"&aacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,226 /*\E2*/,"&acirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,227 /*\E3*/,"&atilde;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,228 /*\E4*/,"&auml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,229 /*\E5*/,"&aring;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,230 /*\E6*/,"&aelig;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,231 /*\E7*/,"&ccedil;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,232 /*\E8*/,"&egrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,233 /*\E9*/,"&eacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,234 /*\EA*/,"&ecirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,235 /*\EB*/,"&euml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,236 /*\EC*/,"&igrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,237 /*\ED*/,"&iacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,238 /*\EE*/,"&icirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,239 /*\EF*/,"&iuml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,240 /*\F0*/,"&eth;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,241 /*\F1*/,"&ntilde;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,242 /*\F2*/,"&ograve;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,243 /*\F3*/,"&oacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,244 /*\F4*/,"&ocirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,245 /*\F5*/,"&otilde;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,246 /*\F6*/,"&ouml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,247 /*\F7*/,"&divide;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,248 /*\F8*/,"&oslash;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,249 /*\F9*/,"&ugrave;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,250 /*\FA*/,"&uacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,251 /*\FB*/,"&ucirc;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,252 /*\FC*/,"&uuml;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,253 /*\FD*/,"&yacute;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,254 /*\FE*/,"&thorn;");
            putEntity(charToEntityMapTemp,entityToCharMapTemp,255 /*\FF*/,"&yuml;");
        
            charToEntityMap = charToEntityMapTemp;
            entityToCharMap = entityToCharMapTemp;
        }
    }
    
    public static String encodeForDisplay(String _sRawHTML, boolean isLargeText)
    {
    	// Plain text is entity-encoded only when isLargeText is true, and is wrapped in either
    	// case. Newlines become <BR> even in HTML input. validateHtml only logs.
    	if (HtmlEntities.isPlainText(_sRawHTML))
        {
            if(isLargeText)
            	_sRawHTML = HtmlEntities.encodeHtml(_sRawHTML);
            _sRawHTML = wrapInHtml(_sRawHTML,false);
        }
    	
        _sRawHTML = StringUtils.replaceAll(_sRawHTML, "\n", "<BR>");
        validateHtml(_sRawHTML);
    	
    	return _sRawHTML;
    }
    
    /**
     * Null or empty input is returned unchanged. Named entities are looked up in the map, and
     * numeric ones are parsed as decimal or hex: "&#65;" and "&#x41;" both give 'A'. An unknown
     * named entity, or a '&' with no later ';', leaves the '&' in place and continues from the
     * next character.
     */
    private static String decodeEntities(String htmlin, HashMap entityMap, boolean debug) throws StringIndexOutOfBoundsException
    {
    	String result;
    	    	
    	if (StringUtils.isNullOrEmpty(htmlin))
        {
            result = htmlin;
        }
        else
        {
	        try
	        {
	            int l = htmlin.length();
	            StringBuilder bufhtmlout = new StringBuilder ();
	
	            for (int i=0;i<l;++i)
	            {
	                char c = htmlin.charAt(i);
	                if (c != '&')
	                {
	                	bufhtmlout.append(c);
	                    continue;
	                }
	                // The entity runs to the next ';' anywhere later in the string. In "a & b; c",
	                // the lookup is for "& b;".
	                int p = htmlin.indexOf(';',i);
	                if (p == -1)
	                {
	                	bufhtmlout.append(c);
	                    continue;
	                }
	
	                String entity = htmlin.substring(i,p+1);
	                Character ch = (Character)entityMap.get(entity);
	                if (ch != null)
	                {
	                	bufhtmlout.append(ch.charValue());
	                    i = p;
	                    continue;
	                }
	
	                try
	                {
	                    if (entity.startsWith("&#"))
	                    {
	                        String ents = entity.substring(2,entity.length()-1);
	                        int thebase = 10;
	                        if(ents.startsWith("x"))
	                        {
	                            thebase = 16;
	                            ents = ents.substring(1);
	                        }
	                        // A parse failure such as "&#;" or "&#zz;" is logged. The '&' is then
	                        // kept and i is not advanced.
	                        int ascii_decim_code = Integer.parseInt(ents,thebase);
	                        c = (char)(ascii_decim_code);
	                        i = p;
	                    }
	                }
	                catch (Throwable e)
	                {
	                    Logger.log("Entity = " + entity);
	                    Logger.logError(e);
	                }
	                bufhtmlout.append(c);
	            }
	
	            result = bufhtmlout.toString();
	        }
	        catch (StringIndexOutOfBoundsException e)
	        {
	        	if (debug)
	        	{
	        		Logger.log("Error trying to decode " + htmlin);
	        	}
	        	throw e;
	        }
        }
    	
        return result;
    }

    /**
     * Check if the given string is not HTML based on certain constraints,
     * e.g. does not start with "<HTML>" or end with "</HTML>"
     * @param plainText the string to check
     * @return returns whether the string is plain text
     */
    public static boolean isPlainText(String plainText)
    {
    	boolean result;
    	        
        // Case-insensitive check: "<html>x" and "x</Html>" are not plain text. The text must be
        // non-null.
        plainText = plainText.toUpperCase();
        result = !(plainText.startsWith(htmlTag) || plainText.endsWith("</HTML>"));

        return result;
    }

    /**
     * The checks run in this order: named entity, then the ignore list, then control characters,
     * then ASCII passthrough, then the decimal entity. For example, 'é' gives "&eacute;", U+20AC
     * gives "&#8364;" and U+0001 gives "&#129;". The ignore list is consulted only for characters
     * without a named entity, so it cannot keep '&' or '<' raw.
     */
    private static String encodeWithMap(String htmlin, HashMap map, SmartList ignore)
    {
    	String result;
    	    	
        if (StringUtils.isNullOrEmpty(htmlin))
        {
            result = htmlin;
        }
        else
        {        
	        StringBuilder bufhtmlout = new StringBuilder ();
	        int l = htmlin.length();
	
	        for (int i= 0; i < l; ++i)
	        {
	            char ch = htmlin.charAt(i);
	
	            Character chObj = cachedCharacter(ch);
	            String entity = (String)map.get(chObj);
	
	            if (entity == null)
	            {
	                if ((ignore != null) && ignore.contains(chObj))
	                {
	                	bufhtmlout.append(ch);
	                }
	                else if (needsNumericEntity(ch))
	                {
	                	bufhtmlout.append('&');
	                	bufhtmlout.append('#');
	                	bufhtmlout.append(UNKNOWN_CHAR_ENTITY_CODE);
	                	bufhtmlout.append(';');
	                }
	                else if (ch < 128)
	                {
	                	bufhtmlout.append(ch);
	                }
	                else
	                {
	                	bufhtmlout.append('&');
	                	bufhtmlout.append('#');
	                	bufhtmlout.append((int)ch);
	                	bufhtmlout.append(';');
	                }
	            }
	            else
	            {
	            	bufhtmlout.append(entity);
	            }
	        }
	        result = bufhtmlout.toString();
        }
        
        return result;
       
    }

    private static Character cachedCharacter(char ch)
    {
    	Character result;
    	    	
        // Characters above 255 get a fresh instance. Map lookups still work because HashMap
        // compares keys with equals.
        if (ch < HtmlEntities.characterCache.length)
        {
        	result = HtmlEntities.characterCache[ch];
        }
        else
        {
        	result = new Character(ch);
        }
        
        return result;
    }

    public static String decodeHtml(String htmlin)
    {
    	return decodeHtmlWithLogging(htmlin, true);
    }
    public static String decodeHtmlWithLogging(String htmlin, boolean debug)
    {
        if (HtmlEntities.entityToCharMap == null)
        {
            initEntityTables();
        }

        return decodeEntities(htmlin, HtmlEntities.entityToCharMap, debug);
    }

    /**
     * Encode the characters to a form suitable
     *  for embedding in HTML. This is necessary for safely storing text that
     * may otherwise get confused with actual HTML. This currently deals with
     * the following special HTML characters:
     *  & < > " and /
     * The equivalent HTML entities used for encoding these unsafe characters
     * are:
     *  &amp; &lt; &gt; &quot; &#47;
     * Other non-ASCII characters are also encoded as entities.
     * @param s the text to encode
     * @return the encoded text
     */
    public static String encodeHtml(String s)
    {
        return encodeHtmlExcept(s,null);
    }

    public static String encodeHtmlExcept(String s, SmartList ignore)
    {
        if (HtmlEntities.charToEntityMap == null)
        {
            initEntityTables();
        }

        return encodeWithMap(s, HtmlEntities.charToEntityMap, ignore);
    }

    public static String toHtmlLineBreaks(String p)
    {
        // Encoding happens before <BR/> is inserted, so the inserted tags are not escaped. CRLF
        // and lone CR are both normalised to LF first: "a\r\nb\rc" becomes "a<BR/>b<BR/>c".
        p = encodeHtml(p);
        p = p.replace("\r\n", "\n");
        p = p.replace("\r", "\n");
        p = p.replace("\n", "<BR/>");

        return p;
    }

    /**
     * Only logs warnings and never changes or rejects the string.
     */
    public static void validateHtml(String html)
    {
        if (html == null)
        {
            return;
        }

        // Strings containing this method's own warning text are skipped.
        if (html.contains("Rendering HTML string which looks like it contains"))
        {
            return;
        }

        if (html.contains("&amp;lt;") || html.contains("&amp;gt;"))
        {
            Logger.logWarning("Rendering HTML string which looks like it contains double-encoded text [" + html
                + "]");
        }

        int cOpen = StringUtils.countOccurrences(html, "<");
        int cClose = StringUtils.countOccurrences(html, ">");

        // Any mismatch between the counts is logged. "a < b" has one '<' and no '>'.
        if (cOpen != cClose)
        {
            Logger.logWarning("Rendering HTML string which looks like it contains text that hasn't been encoded [" + html
                + "]");
        }
    }
    
    /**
     * True only for characters below 32 other than tab, LF, FF and CR.
     */
    private static boolean needsNumericEntity(char c)
    {
    	boolean result = false;
    	    	
        if (c < 32) // lines etc
        {
            switch (c)
            {
                case 0x09: // tab
                    break;
                case 0x0A: // newline
                    break;
                case 0x0C: // form feed
                    break;
                case 0x0D: // carriage return
                    break;
                default:
                {
                    result = true;
                }
            }
        }
        
        return result;
    }
}
