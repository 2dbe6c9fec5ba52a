/*
 * Translates English template strings for a locale. translateArgs and translateFull first warn
 * when the placeholder count and argument count differ, then translateKey runs caller checks and
 * looks the text up through the singleton's cache of per-locale tables. Each table is loaded from
 * a file on first use and may chain to a table for its base language. Arguments that are TreeNode
 * objects are replaced by their labels before MessageFormatter fills the placeholders.
 * Pseudo-localisation appends the English source to the output, and each missing locale/text pair
 * is logged at most once.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every entry point is static; only the table cache belongs to the instance, which is reached
 * through getInstance.
 */
public final class Translator
{
   /** Guards creation of the singleton instance. */
   private static final Object instanceLock = new Object();
   /** Guards the cache of loaded tables. */
   private static final Object cacheLock = new Object();
   /** Matches numbered placeholders such as {0}. */
   private static final Pattern placeholderPattern = Pattern.compile("\\{([0-9]+)\\}");
   /** Holds the process-wide translation loader. */
   private static Translator instance = null;
   /** Records classes whose static-initialiser translations have already been checked. */
   private static final Set<String> staticCallers = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
   /** Records missing translations that have already been reported. */
   private static final Set<String> missingKeys = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
   /** Maps language identifiers to their loaded tables. */
   private final MultiValueMap<String,TranslationTable> tables;

   /**
   * Creates an empty table cache.
   */
   private Translator()
   {
      tables = new MultiValueMap<String,TranslationTable>();
   }

   /**
   * Warns once per class when a translation is made from a static
   * initialiser, unless the helper exempts that class.
   */
   private static void checkStaticCaller(PlatformHelper p_helper)
   {
      // Creating a Throwable without throwing it is a cheap way to read the current call stack,
      // innermost frame first.
      Throwable callStack = new Throwable();
      StackTraceElement[] frames = callStack.getStackTrace();
      for (int frameIndex = 0; frameIndex < frames.length; frameIndex++)
      {
         StackTraceElement frame = frames[frameIndex];
         // The JVM gives static initialisers the method name <clinit>, so only the innermost such
         // frame is examined.
         if (frame.getMethodName().equals("<clinit>"))
         {
            String sourceName = frame.getClassName();
            // Set.add returns true only on first insertion, and the set is concurrent, so each
            // class is considered at most once even across threads.
            boolean unseen = staticCallers.add(sourceName);
            if (unseen)
            {
               if (!p_helper.hasFeature(sourceName))
               {
                  Logger.logWarning("Static translation from class " + sourceName + " - this is a bad pattern, because it means this string will be fixed in the currently selected language. Translate strings at access time (i.e., tx(MY_STATIC_THING) rather than pre-tx'ing it)");
               }
            }
            // Returns after the first static-initialiser frame whether or not it warned; outer
            // static initialisers further up the stack are never checked.
            return;
         }
      }
      return;
   }

   private static String debugDecorate(String r_text, String p_comment, String p_output)
   {
      String output;
      // Outside pseudo-localisation the translation passes through untouched.
      if (!Localization.isPseudoLocalized())
      {
         output = p_output;
      }
      else
      {
         output = buildDebugText(r_text, p_comment, p_output);
      }
      return output;
   }

   /**
   * Appends the source string and optional translation comment required by
   * the pseudo-localisation debugging mode.
   */
   private static String buildDebugText(String r_text, String p_comment, String p_output)
   {
      boolean englishHtml = HtmlRenderer.isHtmlDocument(r_text);
      boolean localizedHtml = HtmlRenderer.isHtmlDocument(p_output);
      String coreText = r_text;
      String decoratedText = p_output;
      boolean htmlDocument;
      // Both strings are unwrapped only when both are HTML documents, so the joined text can be
      // rewrapped once instead of nesting one html element inside another.
      if (englishHtml && localizedHtml)
      {
         coreText = HtmlRenderer.unwrapHtml(r_text);
         decoratedText = HtmlRenderer.unwrapHtml(p_output);
         htmlDocument = true;
      }
      else
      {
         htmlDocument = false;
      }
      decoratedText += " [";
      decoratedText = decoratedText + coreText;
      // Outside test mode the context comment is dropped. Example in test mode: translation
      // "Bonjour", source "Hello", comment "greeting" gives "Bonjour [Hello *Cx: greeting]".
      // Braces in the comment become square brackets because translateFull later runs this text
      // through MessageFormatter, which would treat them as placeholders.
      if (!Localization.isTestMode())
      {
      }
      else if (!(StringUtils.isEmpty(p_comment)))
      {
         decoratedText = decoratedText + " *Cx: " + p_comment.replace('{', '[').replace('}', ']');
      }
      decoratedText += "]";
      String output;
      if (htmlDocument)
      {
         output = "<html>" + decoratedText + "</html>";
      }
      else
      {
         output = decoratedText;
      }
      return output;
   }

   /**
   * Returns the table for a locale, loading and caching it on first use.
   * An empty locale means the current language.
   */
   private TranslationTable tableFor(String p_locale)
   {
      // A null or empty locale shares the cache entry of the active language.
      String lookupLocale = p_locale;
      if (StringUtils.isEmpty(lookupLocale))
      {
         lookupLocale = Localization.getLanguage();
      }
      TranslationTable cachedTable;
      // The lock stays held while a table loads, so other threads wait rather than load the same
      // file twice. loadTable may call tableFor for a base language; Java monitors are reentrant,
      // so the same thread can enter again.
      synchronized (cacheLock)
      {
         cachedTable = tables.get(lookupLocale);
         if (cachedTable == null)
         {
            cachedTable = loadTable(lookupLocale);
            tables.put(lookupLocale, cachedTable);
         }
      }
      return cachedTable;
   }

   /**
   * Returns the translation file for a locale.
   */
   private File tableFile(String p_locale)
   {
      String helperName = PlatformHelper.getInstance().getName();
      String keyPath = TranslationTable.textTranslateKey(p_locale);
      // The helper name and key path are joined with no separator added between them.
      File lookupFile = new File(helperName + keyPath);
      return lookupFile;
   }

   /**
   * Translates one English template in an optional context, using the supplied
   * locale file when one is available and returning the source on a miss.
   */
   private String translateInContext(String p_text, String p_comment, String p_locale)
   {
      TranslationTable dictionary = tableFor(p_locale);
      String resolved = p_text;
      String sourceText;
      if (dictionary != null)
      {
         sourceText = p_text;
         if (!StringUtils.isEmpty(p_comment))
         {
            // The context is joined to the source with the marker "#!#!#", so one English text can
            // have a different entry per context. Example: "Bed" with comment "ward bed" is looked
            // up as "Bed#!#!#ward bed".
            sourceText = StringBuilders.concat(sourceText, "#!#!#", p_comment);
         }
         String translation = dictionary.lookup(sourceText);
         // A missing table (file absent or unreadable) returns the source text without any
         // missing-translation report.
         if (translation == null)
         {
            reportMissing(p_locale, sourceText);
         }
         if (translation != null)
         {
            // Only hits are decorated; on a miss the plain English source is returned.
            resolved = debugDecorate(p_text, p_comment, translation);
         }
      }
      return resolved;
   }

   /**
   * Logs each missing translation once, when the helper asks for it,
   * skipping the TESTING and English locales.
   */
   private void reportMissing(String r_locale, String r_text)
   {
      PlatformHelper currentHelper = PlatformHelper.getInstance();
      boolean started = currentHelper.isBusy();
      // Nothing is reported unless the helper reports isBusy.
      if (started)
      {
         String resolvedLocale = r_locale;
         if (StringUtils.isEmpty(resolvedLocale))
         {
            resolvedLocale = Localization.getLanguage();
         }
         boolean testingPlatform = resolvedLocale.equals("TESTING");
         if (!testingPlatform)
         {
            boolean englishLocale = Localization.isEnglish(resolvedLocale);
            if (!englishLocale)
            {
               String missingComposite = StringBuilders.concat(resolvedLocale, ": ", r_text);
               // The composite is recorded before isSupported is checked, so a miss seen while
               // unsupported is never logged later either.
               boolean added = missingKeys.add(missingComposite);
               if (added)
               {
                  boolean platformSupported = currentHelper.isSupported();
                  if (platformSupported)
                  {
                     Logger.logWarning("Missing translation: " + missingComposite);
                  }
               }
            }
         }
      }
   }

   private TranslationTable loadTable(String r_locale)
   {
      File dictionaryFile = tableFile(r_locale);
      TranslationTable loadedTable;
      // With no file, null is returned and stored in the cache by tableFor.
      if (!dictionaryFile.exists())
      {
         loadedTable = null;
         Logger.log("Failed to find translation file for language " + r_locale + ": " + dictionaryFile + " check contact log is open");
      }
      else
      {
         String baseLanguage = Localization.getLanguageBase(r_locale);
         TranslationTable fallbackTable = null;
         // The base-language table is loaded and cached through tableFor first, but only when that
         // language is non-English and its file exists.
         if (baseLanguage != null && Localization.isNonEnglish(baseLanguage))
         {
            File fallbackFile = tableFile(baseLanguage);
            if (fallbackFile.exists())
            {
               fallbackTable = tableFor(baseLanguage);
            }
         }
         loadedTable = TranslationTable.open(dictionaryFile);
         // The fallback is attached before load runs, and it may be null.
         loadedTable.setFallback(fallbackTable);
         try
         {
            long readStarted = System.currentTimeMillis();
            loadedTable.load();
            long readElapsed = System.currentTimeMillis() - readStarted;
            Logger.log("Took " + readElapsed + "ms to read " + dictionaryFile);
         }
         catch (IOException error)
         {
            Logger.log("Error reading " + dictionaryFile);
            Logger.logError(error);
            loadedTable = null;
         }
      }
      return loadedTable;
   }

   /**
   * Runs the helper's caller checks: translation from static initialisers
   * and translation from unsupported packages.
   */
   private static void checkUnsupportedCaller()
   {
      PlatformHelper helper = PlatformHelper.getInstance();
      // The two checks are independent: the static-initialiser check needs isReady, and the
      // package check needs isEnabled.
      if (helper != null && helper.isReady())
      {
         checkStaticCaller(helper);
      }
      if (helper != null && helper.isEnabled())
      {
         SmartList<Class> excluded = new SmartList<Class>();
         excluded.add(Localizer.class);
         excluded.add(Translator.class);
         // Localizer, Translator and the helper's own classes are passed to callerElement as
         // exclusions, so that the reported class is the one asking for the translation.
         Class[] enabledClasses = helper.getClasses().toArray(new Class[0]);
         excluded.addAllArray(enabledClasses);
         String caller = Logger.callerElement(excluded).getClassName();
         ArrayList<String> blockedPrefixes = helper.getErrors();
         // Every matching prefix logs, so a caller that matches two prefixes produces two
         // warnings.
         for (int blockedIndex = 0; blockedIndex < blockedPrefixes.size(); blockedIndex++)
         {
            String blockedPrefix = blockedPrefixes.get(blockedIndex);
            if (caller.startsWith(blockedPrefix))
            {
               Logger.log("To translate in Android, add to strings.xml and then call PxAndroidUtils.getString().");
               Logger.logWarning("Trying to translate from an unsupported package.");
            }
         }
      }
   }

   /**
   * Returns the singleton translator, creating it on first use.
   */
   static Translator getInstance()
   {
      synchronized (instanceLock)
      {
         // Creation happens under the lock, so concurrent first calls share one instance.
         if (instance == null)
         {
            instance = new Translator();
         }
      }
      return instance;
   }

   private static String translateKey(String r_text, String p_comment, String p_locale)
   {
      checkUnsupportedCaller();
      String translatedText;
      boolean hasText = !StringUtils.isEmpty(r_text);
      // Lookup is attempted only for non-empty text in a non-English locale; otherwise the English
      // source is kept.
      boolean localeWarrantsLookup = hasText
      && Localization.isNonEnglish(p_locale);
      if (localeWarrantsLookup)
      {
         Translator lookup = getInstance();
         translatedText = lookup.translateInContext(r_text, p_comment, p_locale);
      }
      else
      {
         translatedText = r_text;
      }
      boolean activeLanguage = Localization.matchesActiveLanguage(r_text, translatedText);
      String resultText;
      // When matchesActiveLanguage is true, the looked-up result is discarded and localizeText of
      // the source, decorated for debugging, is returned instead.
      if (!activeLanguage)
      {
         resultText = translatedText;
      }
      else
      {
         String debugSource = debugDecorate(r_text, p_comment, Localization.localizeText(r_text, p_locale));
         resultText = debugSource;
      }
      return resultText;
   }

   static String translateArgs(String r_text, String p_comment, Object[] p_substitutions)
   {
      return translateFull(r_text, p_comment, p_substitutions, null);
   }

   static String translateFull(String r_text, String p_comment, Object[] p_substitutions, String p_locale)
   {
      // A count mismatch only logs a warning; translation and formatting still go ahead.
      checkParamCount(r_text, p_substitutions);
      String translatedText = translateKey(r_text, p_comment, p_locale);
      boolean hasSubstitutions = p_substitutions != null;
      if (!hasSubstitutions)
      {
         return translatedText;
      }
      else
      {
         // Changes the caller's array in place, so after the call the array holds labels in place
         // of TreeNode objects.
         resolveArgs(p_substitutions);
         String formattedText = MessageFormatter.format(translatedText, p_substitutions);
         return formattedText;
      }
   }

   private static void resolveArgs(Object[] r_substitutions)
   {
      for (int substitutionIndex = 0; substitutionIndex < r_substitutions.length; substitutionIndex++)
      {
         Object substitution = r_substitutions[substitutionIndex];
         if (substitution instanceof TreeNode)
         {
            TreeNode org = (TreeNode) substitution;
            substitution = org.getLabel();
            r_substitutions[substitutionIndex] = substitution;
         }
      }
   }

   private static void checkParamCount(String r_text, Object[] p_substitutions)
   {
      boolean hasText = !StringUtils.isEmpty(r_text);
      int expectedArguments = 0;
      if (!hasText)
      {
      }
      else if (r_text.indexOf('{') > -1)
      {
         Matcher matcher = placeholderPattern.matcher(r_text);
         while (matcher.find())
         {
            String indexText = matcher.group(1);
            // The expected count is the highest index plus one, not the number of placeholders:
            // "{0} of {2}" expects 3 and "{1} {1}" expects 2.
            int argumentIndex = Integer.parseInt(indexText) + 1;
            expectedArguments = Math.max(argumentIndex, expectedArguments);
         }
      }
      int actualArguments;
      if (p_substitutions == null)
      {
         actualArguments = 0;
      }
      else
      {
         actualArguments = p_substitutions.length;
      }
      boolean countMatches = expectedArguments == actualArguments;
      if (!countMatches)
      {
         Logger.logWarning("Incorrect number of paramaters passed in for translation. Parameters in string = " + expectedArguments + ". Parameters provided = " + actualArguments);
      }
   }

}
