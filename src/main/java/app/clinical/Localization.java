/*
 * Resolves the active interface language, tags text with a bracketed marker that can name its
 * language, and maps language and country codes onto a fixed list of supported keys. getLanguage
 * checks an injected provider first, then the TPP.LANGUAGE system property, defaulting to "en".
 * findLanguage uses matchLanguage and getLanguageBase to try a regional key before a plain one.
 * The PlatformHelper flags are false when no instance exists.
 */
package app.clinical;

public class Localization 
{
	public static TextProvider languageProvider;
	private static boolean languageCached;
	private static String cachedLanguage;
	
	public static boolean isLocalizationActive()
	{
		PlatformHelper helper = PlatformHelper.getInstance();
		if(helper == null)
			return false;
		return helper.isLocalizationEnabled();
	}
	
	public static String localizeText(String text, String language)
	{
		// The language part is dropped when it equals the current language. With "en" active,
		// ("Hi","en") gives "z[Hi]" and ("Hi","fr") gives "z[fr:Hi]".
		return tagText(text,"z",((language != null)&&language.equals(getLanguage()) ? null : language));
	}

	/**
	 * Mark a piece of text with a -lang- tag.
	 */
	public static String tagText(String text, String tag, String lang)
	{
		String prefix = tag + "[";
		if(!StringUtils.isEmpty(lang))
			prefix += lang + ":";
		
		// With the marker present, only the text before it is wrapped: tag "z", lang "fr" and
		// "A#!#!#B" give "z[fr:A]". With the HTML pair present, the brackets go inside the tags so
		// the markup stays outside.
		if(StringUtils.contains(text,"#!#!#"))
		{
			String text2 = getTextBeforeMarker(text);
			return prefix + text2 + "]";
		}
		else if(StringUtils.contains(text,"<HTML>") && StringUtils.contains(text,"</html>"))
		{
			text = StringUtils.replace(text,"<HTML>","<HTML>"+prefix);
			return StringUtils.replace(text,"</html>","]"+ "</html>");
		}
		return prefix + text + "]";
	}

	public static String getLanguage()
	{
		// A non-empty provider value wins. Otherwise the property is read: once and then kept in
		// cachedLanguage when languageCached is set, or on every call when it is not.
		if(languageProvider != null)
		{
			String language = languageProvider.text();
			if(!StringUtils.isEmpty(language))
				return language; 
		}
		if(languageCached)
		{
			if(cachedLanguage == null)
			{
				cachedLanguage = System.getProperty("TPP.LANGUAGE","en");
			}
			return cachedLanguage;
		}
		return System.getProperty("TPP.LANGUAGE","en");
	}

	public static String getLanguageBase(String language)
	{
		// Returns the part before the first hyphen, so "en-sco" gives "en". A code with no hyphen,
		// such as "en", gives null, and language must not be null.
		int separator = language.indexOf('-');
		if(separator > -1)
			return language.substring(0,separator);
		return null;
	}
	
	public static boolean isTestMode()
	{
		PlatformHelper helper = PlatformHelper.getInstance();
		if(helper == null)
			return false;
		return helper.isAvailable();
	}

	public static SmartList<KeyValueItem<String,String>> getSupportedLanguages()
	{
		SmartList<KeyValueItem<String,String>> languages = new SmartList<KeyValueItem<String,String>>();
		languages.add(KeyValueItem.create("en","English"));
		languages.add(KeyValueItem.create("ar","Arabic"));
		languages.add(KeyValueItem.create("zh-cn","Mandarin"));
		languages.add(KeyValueItem.create("en-ind","English (Indian)"));
		languages.add(KeyValueItem.create("pt-br","Portuguese"));
		languages.add(KeyValueItem.create("fin","Finnish"));
		languages.add(KeyValueItem.create("en-sau","English (Saudi)"));
		languages.add(KeyValueItem.create("en-kwt","English (Kuwait)"));
		languages.add(KeyValueItem.create("de","German"));
		languages.add(KeyValueItem.create("en-sco","English (Scotland)"));
		languages.add(KeyValueItem.create("en-qat","English (Qatar)"));
		languages.add(KeyValueItem.create("en-mys","English (Malaysia)"));
		languages.add(KeyValueItem.create("fr","French"));
		languages.add(KeyValueItem.create("fr-cmr","French (Cameroon)"));
		languages.add(KeyValueItem.create("en-cmr","English (Cameroon)"));
		return languages;
	}
	
	/**
	 * Finds a translation for a language or region.
	 * @param language Two letter language ISO code. E.g. en, fi, fr.
	 * @param countryUpper Three letter country ISO code. E.g. GBR.
	 * @return The key for the language we translate to or null.
	 */
	public static String findLanguage(String language, String countryUpper)
	{
		SmartList<KeyValueItem<String,String>> languages = getSupportedLanguages();
			
		// Both codes must be non-null, and lowercasing lets mixed-case input match the lowercase
		// keys.
		String country = countryUpper.toLowerCase();
		language = language.toLowerCase();
		// Finnish is keyed by its three letter code.
		if(language.equals("fi"))
			language = "fin";
		
		// Try the language, with the country if given.
		String translation = matchLanguage(languages,language,country);
		// A hyphenated language with no match is retried with its base. For example, "zh-tw" with
		// country "CHN" misses as "zh-tw-cn" and as "zh-tw", then matches "zh-cn".
		if(translation == null)
		{
			// Fall back to the base language.
			String baseLanguage = getLanguageBase(language);
			if(baseLanguage != null)
				translation = matchLanguage(languages,baseLanguage,country);
		}
		
		return translation;
	}
		
	public static boolean isEnglish(String language) 
	{
		// The base check covers regional codes such as "en-ind". Plain "en" needs its own test
		// because getLanguageBase returns null for it.
		return (language.equalsIgnoreCase("en"))||("en".equals(getLanguageBase(language)));
	}
		
	public static boolean isTesting() 
	{
		return getLanguage().equalsIgnoreCase("TESTING");
	}
	
	public static boolean isDefaultLanguage()
	{
		return getLanguage().equalsIgnoreCase("en");
	}

	public static boolean isChinese()
	{
		return getLanguage().equalsIgnoreCase("zh-cn");
	}

	public static String getTextBeforeMarker(String text)
	{
		int markerIndex = StringUtils.indexOf(text,"#!#!#");
		
		final int BASELINE = 0;
		return StringUtils.substring(text,BASELINE,markerIndex);
	}
	
	/** 
	 * Matches a language with an optional country suffix.
	 */
	private static String matchLanguage(SmartList<KeyValueItem<String,String>> languages, String language, String country)
	{
		// CHN and BRA become the two-letter codes used in "zh-cn" and "pt-br". Other countries
		// keep their lowercased three letters, as in "en-sau". When the country is empty or no
		// regional key exists, the plain language is tried.
		if(!StringUtils.isEmpty(country))
		{
			// Special areas.
			if(country.equalsIgnoreCase("CHN"))
				country = "cn";
			else if(country.equalsIgnoreCase("BRA"))
				country = "br";
			
			String regional = StringUtils.joinWith(language,country,"-");
			
			if(KeyValueItem.containsKey(languages,regional))
				return regional;
		}
		
		if(KeyValueItem.containsKey(languages,language))
			return language;
		return null;
	}

	public static boolean matchesActiveLanguage(String language, String regionSuffix)
	{
		// Not inited yet.
		if(StringUtils.isEmpty(language))
			return false;

		// Not active.
		if(!isLocalizationActive())
			return false;

		// Not matching.
		if(!language.equalsIgnoreCase(regionSuffix))
			return false;

		return true;
	}

	public static boolean isPseudoLocalized()
	{
		PlatformHelper helper = PlatformHelper.getInstance();
		if(helper == null)
			return false;
		return helper.isConnected();
	}

	public static boolean isNonEnglishLocale()
	{
		// Only an exact match counts, so a regional English such as "en-sco" is non-English here,
		// unlike in isEnglish.
		return !getLanguage().equalsIgnoreCase("en");
	}

	public static boolean isNonEnglish(String language)
	{
		if(StringUtils.isEmpty(language))
			return isNonEnglishLocale();
		else
			return !language.equalsIgnoreCase("en");
	}
}
