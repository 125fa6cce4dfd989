/*
 * Translates UI strings into the configured locale by building a lookup key from the window's key
 * parent, the component code and the text, then looking that key up in a current mapping and an
 * English master mapping. init must run first: it picks the locale, loads both mappings and, when
 * a development directory is configured, sets up the working files. Without debugging,
 * translateFull only looks up and recomposes text. In debug mode it also records unknown keys and
 * code/master mismatches in shared maps, whose writes to the development files scheduleSave
 * batches through a delayed task, and it reloads the current mapping whenever the dev mapping file
 * changes.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Internationalization support. */
public class I18n
{
	public final static String localeProperty = Config.getString("i18n");

	/**
	 * When on, a translated string is shown after a shortened copy of its English source and this
	 * separator.
	 */
	private final static boolean dualLanguage = Config.getBoolean("i18n.dualLanguage", false);
	private final static String dualLanguageSeparator = Config.getString("i18n.dualLanguage.separator", "|");
	private final static int dualLanguageEnglishMax = Config.getInt("i18n.dualLanguage.englishMax", 10, Integer.MAX_VALUE, Integer.MAX_VALUE);

	// Debug of i18n development
	private final static boolean collectUnknownOnly = Config.getBoolean("debug.i18n.collectUnknownOnly", false);
	private final static boolean markUntranslated = Config.getBoolean("debug.i18n.markUntranslated", false);
	private final static boolean markUnmapped = Config.getBoolean("debug.i18n.markUnmapped", false);
	private final static boolean markTranslatable = Config.getBoolean("debug.i18n.markTranslatable", false);
	/**
	 * A non-null development or master directory, or collectUnknownOnly, turns on debug
	 * bookkeeping through debugEnabled.
	 */
	private final static String developmentDir = Config.getString("debug.i18n.development", (String)null);
	private final static String masterDir = Config.getString("debug.i18n.master", (String)null);
	private final static String markerUntranslated = Config.getString("debug.i18n.markerUntranslated", "■ ");
	private final static String markerUnmapped = Config.getString("debug.i18n.markerUnmapped", "□ ");
	private final static String markerTranslatable = Config.getString("debug.i18n.markerTranslatable", "·");
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final static boolean debugEnabled = collectUnknownOnly || developmentDir != null || masterDir != null;

	/**
	 * Filled in init from the master mapping and merged into the written mapping file on every
	 * save.
	 */
	private final static Map masterValues = new HashMap();  // K: pattern, V: value
	/**
	 * Escaped suffix → escaped English text, for translatable strings that have no master entry.
	 */
	private final static Map unknownKeys = new HashMap();
	/**
	 * Key parent → store of component → first text seen, used to detect a second distinct text for
	 * a component that must be unique in its window.
	 */
	private final static Map parentItems = new HashMap();
	/**
	 * mismatchCodes and mismatchMappings share suffix keys: the text the code now uses and the
	 * master value it differs from. init prunes them so a suffix stays only when both maps hold
	 * it.
	 */
	private final static Map mismatchCodes = new HashMap();
	private final static Map mismatchMappings = new HashMap();

	private static Locale defaultLocale;
	/**
	 * Null means translation is off, and every translate method returns its input unchanged.
	 */
	private static Locale currentLocale;
	/**
	 * Set only for locales that are not dual-language, which need the development and master
	 * directories.
	 */
	private static Locale developmentLocale;
	@Nullable private static Path localeMappingFile;
	@Nullable private static Path devMappingFile;
	/**
	 * Size and modification time of mapping.dev when last seen. They start at 0, so the first
	 * debug lookup normally regenerates the locale mapping.
	 */
	private static long devFileSize;
	private static long devFileTime;
	@Nullable private static Path mappingFile;
	@Nullable private static Path unknownFile;
	@Nullable private static Path mismatchCodeFile;
	@Nullable private static Path mismatchMappingFile;

	/**
	 * Written into a new unknown-keys file; an existing file keeps its recorded build.
	 */
	private static int build;
	private static PatternBundle currentMapping = PatternBundle.create();
	private static PatternBundle masterMapping = PatternBundle.create();
	private static DelayedTask saveTask;
	private static Class resourceOwner;

	/**
	 * Inverse of settingToLocale. With a dual-language default, English or null is stored as
	 * "false" and the default locale as null. Otherwise null stands for English. Example: default
	 * ja_JP and locale ja_JP give null, which settingToLocale maps back to ja_JP.
	 */
	@Nullable
	public static String localeToSetting(@Nullable Locale locale)
	{
		if (isDualLanguage(defaultLocale))
		{
			if (locale == null || Locale.ENGLISH.equals(locale))
				return "false";

			if (defaultLocale.equals(locale))
				return null;

			return locale.toLanguageTag();
		}
	
		// non double language:
		if (locale == null || Locale.ENGLISH.equals(locale))
			return null;

		return locale.toLanguageTag();
	}

	/**
	 * Null and "true" mean the default locale when it is dual-language, otherwise translation off.
	 * Any other value is a language tag, and underscores are accepted: "zh_CN" becomes "zh-CN".
	 */
	@Nullable
	public static Locale settingToLocale(@Nullable String setting)
	{
		if (setting == null || "true".equals(setting))
			return isDualLanguage(defaultLocale) ? defaultLocale : null;

		if ("false".equals(setting))
			return null;

		return Locale.forLanguageTag(setting.replace("_", "-"));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Setup
	///////////////////////////////////////////////////////////////////////////////////////////////

	public static void init(@NotNull Class resourceOwner, @NotNull String ext, int build, @NotNull Logger log) throws IOException
	{
		// Stored before any early return so openBundledMapping can load resources.
		I18n.resourceOwner = resourceOwner;
		defaultLocale = Locale.getDefault();
		I18n.build = build;

		String locstr = Config.getString("i18n", (String)null);
		var locale = settingToLocale(locstr);
		if (locale == null)
		{
			log.info("Internationalization turned off.");
			return;
		}

		var development = developmentDir != null ? Paths.get(developmentDir) : null;
		var master = masterDir != null ? Paths.get(masterDir) : null;
		InputStream mapping;

		// Locales that are not dual-language have no bundled mapping, so their mapping must come
		// from the development directory, and an empty one is created on first use.
		if (!isDualLanguage(locale))
		{
			if (development == null || master == null)
			{
				log.warn("Internationalization property '" + localeProperty + "' only works in combination with '" + developmentDir + "' and '" + masterDir + "'");
				return;
			}

			developmentLocale = locale;

			var file = development.resolve(mappingFileName(locale));
			if (!Files.isRegularFile(file))
			{
				var dir = file.getParent();
				if (!Files.isDirectory(dir))
				{
					log.warn("Directory '" + dir + "' does not exist");
					return;
				}

				log.info("Creating empty mapping file '" + file + "'");
				Files.createFile(file);
			}

			try
			{
				mapping = Files.newInputStream(file);
			}
			catch (IOException e)
			{
				log.warn("Could not open '" + file + "'");
				return;
			}
		}
		else
		{
			// Null when the resource is absent, which the check below reports.
			mapping = openBundledMapping(locale);
		}

		if (mapping == null)
		{
			log.error("Missing mapping file '" + locale + "'");
			return;
		}

		currentLocale = locale;
		log.info("Internationalization set to '" + locale.toLanguageTag() + "'");

		localeSuffix(currentLocale);  // evaluate
		var fileName = mappingFileName(currentLocale);
		// Closes the mapping stream on every path, including the early return of the non-debug
		// branch.
		try (mapping)
		{
			if (development == null)
			{
				// NO debug mode:
				currentMapping = PatternBundle.load(mapping);

				// The master mapping supplies the literal master value that the current mapping is
				// looked up against.
				try (var in2 = resourceOwner.getResourceAsStream("/i18n/mapping"))
				{
					masterMapping = PatternBundle.load(Preconditions.checkNotNull(in2));
				}

				return;
			}

			Files.createDirectories(development);

			localeMappingFile = FileUtil.resolve(development, fileName);
			devMappingFile = development.resolve("mapping.dev");
			// The first run seeds mapping.dev from the selected mapping. Later runs keep the
			// editable copy and regenerate the locale file from it.
			if (!Files.exists(devMappingFile))
			{
				try (var out = Files.newOutputStream(devMappingFile))
				{
					StreamUtil.copy(mapping, out);
				}
			}

			var devMap = PatternBundle.load(devMappingFile);
			PatternBundle.save(localeMappingFile, devMap, "DON'T EDIT, this file will be rewritten!\n");
		}

		currentMapping = PatternBundle.load(localeMappingFile);  // will be reloaded in debug mode

		// Dots in the extension become underscores in the names of the four debug output files.
		var n = ext.replace(".", "_");
		mappingFile = development.resolve("mapping." + n);
		unknownFile = development.resolve("unknown." + n);
		mismatchCodeFile = development.resolve("mismatch.code." + n);
		mismatchMappingFile = development.resolve("mismatch.mapping." + n);

		FileUtil.ensureFile(mappingFile);
		FileUtil.ensureFile(unknownFile);
		FileUtil.ensureFile(mismatchCodeFile);
		FileUtil.ensureFile(mismatchMappingFile);

		// The master comes from a file, from "mapping" inside a directory, or from the bundled
		// resource when no master directory is configured.
		try (var in = master != null ? Files.newInputStream(Files.isDirectory(master) ? master.resolve("mapping") : master) : resourceOwner.getResourceAsStream("/i18n/mapping"))
		{
			if (in == null)
				throw new IOException("Missing master mapping file.");

			masterMapping = PatternBundle.load(in);
			// Validation runs only outside development builds.
			if (!BuildInfo.isDevelopment())
				PatternBundle.validate(masterMapping);

			for (String pattern : (List<String>)PatternBundle.sortKeys(masterMapping.getKeys()))
			{
				var pair = masterMapping.getPattern(pattern);
				var e = masterMapping.getValue(pair);
				masterValues.put(pattern, e.getText());
			}

			PatternBundle.loadInto(unknownFile, unknownKeys);
			PatternBundle.loadInto(mismatchCodeFile, mismatchCodes);
			PatternBundle.loadInto(mismatchMappingFile, mismatchMappings);

			// Non-short-circuit | makes all three prunes run. Unknown keys now present in the
			// master are dropped, and a mismatch entry is dropped when the master lacks it or when
			// its partner map lacks the same key. The last prune sees codes already pruned.
			boolean changed =
				removeMatching(unknownKeys, (Function<String, Boolean>)key -> masterMapping.findWithContext(key, null, null) != null) |
				removeMatching(mismatchCodes, (Function<String, Boolean>)key -> masterMapping.findWithContext(key, null, null) == null || mismatchMappings.get(key) == null) |
				removeMatching(mismatchMappings, (Function<String, Boolean>)key -> masterMapping.findWithContext(key, null, null) == null || mismatchCodes.get(key) == null);

			if (changed)
				scheduleSave();
		}
	}

	@Nullable
	public static Locale getLocale()
	{
		return currentLocale;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Translation
	/////////////////////////////////////////////////////////////////////////////////////////////

	@NotNull public static String translateLabel(@NotNull String text, @NotNull Composite parent, @NotNull String keyParent)
	{
		return translateWithKey(text, ThemeComponent.label, parent, keyParent);
	}

	/** For Nls-annotated non-null strings. */
	@Nullable
	public static String translate(@Nullable String text, @NotNull ThemeComponent component, @Nullable Composite parent)
	{
		if (text == null)
			return null;

		return translateCore(null, text, false, component, parent);
	}

	/** For Nls-annotated nullable strings. */
	@Nullable
	public static String translateOrNull(@Nullable String keyMethod, @Nullable String text, @NotNull ThemeComponent component, @Nullable Composite parent)
	{
		return translateKeyed(keyMethod, text, false, component, parent);
	}

	@NotNull public static String translateWithKey(@NotNull String text, @NotNull ThemeComponent component, @NotNull Composite parent, @NotNull String keyParent)
	{
		return translateCore(keyParent, text, true, component, parent);
	}

	/** For Nls-annotated nullable strings. */
	@Nullable
	public static String translateKeyed(@Nullable String keyMethod, @Nullable String text, boolean keyParent, @NotNull ThemeComponent component, @Nullable Composite parent)
	{
		if (text == null)
			return null;

		return translateCore(keyMethod, text, keyParent, component, parent);
	}

	/** For Nls-annotated non-null strings. */
	@NotNull public static String translateNonNull(@NotNull String text, @NotNull ThemeComponent component, @Nullable Composite parent)
	{
		return translateCore(null, text, false, component, parent);
	}

	/**
	 * Derives the window context from the parent widget's shell and delegates to translateFull.
	 */
	@NotNull public static String translateCore(@Nullable String keyOrNull, @NotNull String text, boolean asParent, @NotNull ThemeComponent component, @Nullable Composite parent)
	{
		if (currentLocale == null || Strings.isBlank(text))
			return text;

		var window = parent != null ? findShell(parent) : null;  // may be null
		// The window key becomes the key parent only when it is a String.
		var keyParent = window != null ? window.getData("norterex.wndKey") : null;  // may be null, may be a non-String

		if (!(keyParent instanceof String))
		{
			// Menus outside a keyed window get the fixed parent "wnd" when the platform keys menus
			// by window.
			if ((component == ThemeComponent.menu || component == ThemeComponent.menuItem) && PlatformFlags.isWindowKeyed())
				keyParent = "wnd";
			else
				keyParent = null;
		}

		var uniques = window != null ? (List)window.getData("norterex.wndUniqueItems") : null;
		// A shell marked with "norterex.wndIgnore" yields untranslatable text; text with no shell
		// stays translatable.
		var translatable = window == null || window.getData("norterex.wndIgnore") == null;

		return translateFull(keyOrNull, text, asParent, component, (String)keyParent, uniques, translatable);
	}

	/**
	 * Strips affixes and mnemonics, builds the key, looks it up and reattaches the affixes. In
	 * debug mode it also updates the unknown and mismatch records and can prefix markers.
	 */
	@NotNull public static String translateFull
		(@Nullable String keyOrNull, @NotNull String text, boolean asParent, @NotNull ThemeComponent component, @Nullable String keyParent, @Nullable List uniques, boolean translatable)
	{
		if (currentLocale == null || Strings.isBlank(text))
			return text;

		var preCode = new StringBuilder();
		var postCode = new StringBuilder();
		text = extractAffixes(component, text, preCode, postCode);
		// A second pass moves affixes that are exposed only after the first. Example: for a menu,
		// "Open" followed by two ellipsis constants leaves "Open" with both ellipses in postCode.
		text = extractAffixes(component, text, preCode, postCode);
		text = stripMnemonics(component, text);

		// The first lookup uses unique mode, in which a component listed as unique for its window
		// is keyed without its text.
		var entry = lookupEntry(keyOrNull, text, component, keyParent, uniques, true, asParent, !translatable);

		if (!debugEnabled)
		{
			// no debugging:
			// return plain translation
			var masterValue = masterMapping.getLiteral(entry.key);
			var e = currentMapping.findWithContext(entry.key, masterValue, text);
			var s = e != null ? e.value : text;
			return composeText(s, text, preCode, postCode);
		}

		reloadDevMapping();

		boolean changed = false;

		var keyEntry = entry;
		var masterValue = masterMapping.getLiteral(keyEntry.key);
		var master = masterMapping.findWithContext(keyEntry.key, masterValue, text);

		{  // use the alternative key for the current translation if it has a master translation
			if (master == null)
			{
				// Falls back to the text-quoted key when the unique key has no master entry. The
				// first entry's suffix still keys the bookkeeping below; only the
				// current-translation lookup switches keys.
				var entryB = lookupEntry(keyOrNull, text, component, keyParent, uniques, false, asParent, !translatable);

				var masterValueB = masterMapping.getLiteral(entryB.key);
				if (masterMapping.findWithContext(entryB.key, masterValueB, text) != null)
				{
					masterValue = masterValueB;
					keyEntry = entryB;
				}
			}
		}

		// Locks are taken codes before mappings, the same order the save task uses.
		synchronized (mismatchCodes)
		{
			synchronized (mismatchMappings)
			{
				// code mismatch
				if (master == null || master.value.equals(text))
				{
					// unused mapping(s)
					var code = mismatchCodes.remove(entry.suffix);
					var mapping = mismatchMappings.remove(entry.suffix);
					if (code != null || mapping != null)
						changed = true;
				}
				else  // mismatch
				{
					var code = entry.suffix;
					var escapedText = Escaper.escape(text, false);
					var mapping = Escaper.escape(master.value, false);

					var oldCode = mismatchCodes.put(code, escapedText);
					var oldMapping = mismatchMappings.put(code, mapping);

					if (!Objects.equals(escapedText, oldCode) || !Objects.equals(mapping, oldMapping))
						changed = true;
				}
			}
		}

		synchronized (unknownKeys)
		{
			// keyed as unknown
			// report as unknown only if there is no master translation
			if (!translatable || master != null)
			{
				if (unknownKeys.remove(entry.suffix) != null)
					changed = true;
			}
			else
			{
				if (unknownKeys.put(entry.suffix, Escaper.escape(text, false)) == null)
					changed = true;
			}
		}

		var current = currentMapping.findWithContext(keyEntry.key, masterValue, text);

		if (changed)
			scheduleSave();

		// outdated mapped
		boolean outdated =
			markUntranslated &&
				translatable && master != null && (current == null || Objects.equals(master.value, current.value) && !current.flag);

		// This mode returns the English text with at most one marker and never uses the current
		// translation or the dual-language form.
		if (collectUnknownOnly)
		{
			String s = text;
			if (outdated)
				s = markerUntranslated + s;
			else if (markUnmapped && master == null)
				s = markerUnmapped + s;
			else if (markTranslatable && translatable)
				s = markerTranslatable + s;

			return preCode.toString() + s + postCode.toString();
		}

		// use current, if there is
		var s = current != null ? current.value : text;

		// mark not-overwritten untranslated text
		if (outdated)
			s = markerUntranslated + s;
		else
		if (markTranslatable && translatable)
			if (master == null)
				s = markerTranslatable + s;

		return composeText(s, text, preCode, postCode);
	}

	public static Locale getDevelopmentLocale()
	{
		return developmentLocale;
	}

	/**
	 * Only simplified Chinese (zh_CN) and Japan (ja_JP) count; other locales, including null, do
	 * not.
	 */
	public static boolean isDualLanguage(@Nullable Locale locale)
	{
		if (locale == null)
			return false;

		return Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.JAPAN.equals(locale);
	}

	public static boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Implementation
	/////////////////////////////////////////////////////////////////////////////////////////////

	// returns true if anything was removed
	private static boolean removeMatching(@NotNull Map map, @NotNull Function matches)
	{
		boolean changed = false;
		var keys = new HashSet(map.keySet());
		for (Object key : keys)
		{
			if ((Boolean)matches.apply(key))
			{
				map.remove(key);
				changed = true;
			}
		}
		return changed;
	}

	@Nullable
	private static InputStream openBundledMapping(@NotNull Locale locale)
	{
		return resourceOwner.getResourceAsStream("/i18n/" + mappingFileName(locale));
	}

	@NotNull
	private static String mappingFileName(@NotNull Locale locale)
	{
		return "mapping." + localeSuffix(locale);
	}

	@NotNull
	private static String localeSuffix(@NotNull Locale locale)
	{
		// "language_country"
		return locale.getLanguage() + "_" + locale.getCountry();
	}

	/**
	 * With dual language on and an actual translation, the result is a prefix of the English text
	 * capped by dualLanguageEnglishMax, then the separator, then the translation, inside the
	 * affixes. Example: "Save" translated to T with separator "|" gives "Save|T". Untranslated
	 * text is returned once.
	 */
	@NotNull
	private static String composeText(@NotNull String text, @NotNull String english, @NotNull StringBuilder preCode, @NotNull StringBuilder postCode)
	{
		var pre = preCode.toString();
		var post = postCode.toString();
		if (dualLanguage && !english.equals(text))
		{
			return pre + Strings.prefix(english, 0, dualLanguageEnglishMax) + dualLanguageSeparator + text + post;
		}
		else
		{
			return pre + text + post;
		}
	}

	/**
	 * Moves leading whitespace into preCode and trailing decorations into postCode so the key
	 * holds only the core text. Example: a menu item "  Open\tCtrl+O" leaves "Open", with pre "  "
	 * and post "\tCtrl+O".
	 */
	private static String extractAffixes(@NotNull ThemeComponent component, @NotNull String text, @NotNull StringBuilder preCode, @NotNull StringBuilder postCode)
	{
		int spaces = 0;
		while (spaces < text.length() && Character.isWhitespace(text.charAt(spaces)))
			spaces++;

		if (spaces > 0)
		{
			preCode.append(text.substring(0, spaces));
			text = text.substring(spaces);
		}

		if (component == ThemeComponent.menu || component == ThemeComponent.menuItem)
		{
			int tab = text.indexOf("\t");
			// tab > 0 keeps a tab at position 0 in the text.
			if (tab > 0)
			{
				postCode.append(text.substring(tab));
				text = text.substring(0, tab);
			}

			if (text.endsWith(TextConstants.ellipsis))
			{
				int i = text.length() - TextConstants.ellipsis.length();
				// Inserted at the front so the ellipsis comes before the shortcut already taken
				// from after the tab.
				postCode.insert(0, text.substring(i));  // before tab part
				text = text.substring(0, i);
			}
		}

		if (component == ThemeComponent.button)
		{
			if (text.endsWith(TextConstants.ellipsis))
			{
				int i = text.length() - TextConstants.ellipsis.length();
				postCode.append(text.substring(i));
				text = text.substring(0, i);
			}
		}

		if (component == ThemeComponent.toolBarTip)
		{
			// For tool bar tips, the text from the first run of three spaces onward goes to
			// postCode, as long as it does not start the text.
			int i = text.indexOf("   ");
			if (i > 0)
			{
				postCode.append(text.substring(i));
				text = text.substring(0, i);
			}
		}

		return text;
	}

	private static String stripMnemonics(ThemeComponent component, String text)
	{
		// Every '&' is removed, so "&File" becomes "File" and "A&&B" becomes "AB".
		if (component == ThemeComponent.menu || component == ThemeComponent.menuItem)
		{
			int amp = text.indexOf("&");
			while (amp >= 0)
			{
				text = text.substring(0, amp) + text.substring(amp + 1);
				amp = text.indexOf("&");
			}
		}
		return text;
	}

	/**
	 * Builds the key and its escaped counterpart side by side: the optional key parent and ".",
	 * then the component code, then either the normalized preKey (followed by the quoted text when
	 * asParent) or the quoted text. Example: key parent "dlg", no preKey, text "OK", not unique,
	 * gives "dlg." + code + "\"OK\"".
	 */
	@NotNull
	private static LookupResult lookupEntry
		(@Nullable String preKey, @NotNull String text, @NotNull ThemeComponent component,
		 @Nullable String keyParent, @Nullable List uniques, boolean unique, boolean asParent, boolean ignoreDuplicateKey)
	{
		var sb = new StringBuilder();
		var sb2 = new StringBuilder();

		String keyParent2 = null;
		String keyParent3 = null;
		if (keyParent != null)
		{
			// A quoted key parent keeps its raw value in the key and its escaped value in the
			// escaped string.
			if (keyParent.endsWith("\""))
			{
				var quote = keyParent.indexOf("\"");
				var value = keyParent.substring(quote + 1, keyParent.length() - 1);
				keyParent2 = keyParent.substring(0, quote) + "\"" + value + "\"";
				keyParent3 = keyParent.substring(0, quote) + "\"" + Escaper.escape(value, true) + "\"";
			}
			else
			{
				// an unquoted key parent must be a literal key
				Preconditions.check(KeyPattern.literal(keyParent).getSource().equals(keyParent));

				keyParent2 = keyParent3 = keyParent;
			}
		}

		if (keyParent2 != null)
		{
			append(keyParent2, keyParent3, sb, sb2);
			append(".", ".", sb, sb2);
		}

		append(component.code, component.code, sb, sb2);
		if (preKey != null)
		{
			append(Strings.normalize(preKey), Strings.normalize(preKey), sb, sb2);
			if (asParent)
				appendQuoted(text, sb, sb2);
		}
		else
		{
			// In unique mode the text is left out of the key. The first text seen for this parent
			// and component is remembered, and a different later text is reported unless the
			// master already has an entry for it or duplicates are ignored.
			if (unique && keyParent2 != null && uniques != null && uniques.contains(component))
			{
				var store = (PropertyStore)parentItems.computeIfAbsent(keyParent, key -> new PropertyStore());
				var unique2 = (String)store.map.computeIfAbsent(component, c -> text);
				if (!text.equals(unique2))
				{
					String key = sb.toString();
					var master = masterMapping.getLiteral(key);
					var e = masterMapping.findWithContext(key, master, text);
					// Non-strict development builds only log the duplicate; other builds throw.
					if (e == null && !ignoreDuplicateKey)
						if (BuildInfo.isDevelopment() && !BuildInfo.strict)
							getLogger().error("Parent with two elements for which there should be only a single, unique one: " + sb.toString());
						else
							throw new NonUniqueKeyException("non-unique-key: " + sb.toString(), sb.toString() + "\n\n" + text + "\n\n" + unique2);
				}
			}
			else
			{
				appendQuoted(text, sb, sb2);
			}
		}

		return new LookupResult(sb.toString(), sb2.toString());
	}

	private static void appendQuoted(@NotNull String text, StringBuilder key, StringBuilder code)
	{
		append("\"", "\"", key, code);

		append(text, Escaper.escape(text, true), key, code);

		append("\"", "\"", key, code);
	}

	private static void append(String transformed, String escaped, StringBuilder key, StringBuilder code)
	{
		key.append(transformed);
		code.append(escaped);
	}

	/**
	 * Walks up the parent chain and returns null when no ancestor is a Shell.
	 */
	@Nullable
	private static Shell findShell(Composite parent)
	{
		while (parent != null)
		{
			if (parent instanceof Shell)
				return (Shell)parent;
			parent = parent.getParent();
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Save / load
	///////////////////////////////////////////////////////////////////////////////////////////////

	private static void scheduleSave()
	{
		// Only debug mode with a development directory sets all four files, so saves are skipped
		// otherwise.
		if (unknownFile == null || mappingFile == null || mismatchCodeFile == null || mismatchMappingFile == null)
			return;

		if (saveTask == null)
		{
			// Created once with a 1 * 1000 delay; each later change only calls request on it.
			saveTask = DelayedTask.create(1 * 1000, () -> {
				synchronized (unknownKeys)
				{
					var build2 = build;
					// Reads leading '#' lines for "BUILD: n" to keep the build already recorded.
					// Example: "# BUILD: 1234" keeps 1234. A non-empty file without a parsable
					// BUILD line gets 0; an empty file gets the current build.
					if (FileUtil.size(unknownFile) > 0)
					{
						// keep the build number already recorded in the file
						int oldBuild = 0;
						try (BufferedReader in = Files.newBufferedReader(unknownFile))
						{
							var line = in.readLine();
							while (line != null && line.startsWith("#"))
							{
								line = line.substring(1).trim();
								if (line.startsWith("BUILD: "))
								{
									try
									{
										oldBuild = Integer.parseInt(line.substring("BUILD: ".length()).trim());
										break;
									}
									catch (NumberFormatException ignore) {}
								}

								line = in.readLine();
							}
						}
						catch (IOException ignore)
						{
						}

						build2 = oldBuild;
					}

					try
					{
						var map = unknownKeys;
						PatternBundle.write(unknownFile, map, Map.of(), "DON'T EDIT, this file will be rewritten!\n\nBUILD: " + build2 + "\n", null);
					}
					catch (IOException e)
					{
						getLogger().error(e.getMessage(), e);
					}

					try
					{
						var map = new HashMap(unknownKeys);
						// Master values are added last, so they replace any unknown entry under
						// the same key.
						map.putAll(masterValues);
						PatternBundle.write(mappingFile, map, Map.of(), "DON'T EDIT, this file will be rewritten!\n", null);
					}
					catch (IOException e)
					{
						getLogger().error(e.getMessage(), e);
					}
				}

				synchronized (mismatchCodes)
				{
					synchronized (mismatchMappings)
					{
						try
						{
							var map = mismatchCodes;
							PatternBundle.write(mismatchCodeFile, map, Map.of(), "DON'T EDIT, this file will be rewritten!\n", null);

							var map2 = mismatchMappings;
							PatternBundle.write(mismatchMappingFile, map2, Map.of(), "DON'T EDIT, this file will be rewritten!\n", null);
						}
						catch (IOException e)
						{
							getLogger().error(e.getMessage(), e);
						}
					}
				}
			});
		}

		saveTask.request();
	}

	private static void reloadDevMapping()
	{
		if (localeMappingFile != null && devMappingFile != null)
		{
			// Size and modification time are compared with the last values seen, so edits to
			// mapping.dev take effect at the next debug lookup.
			if (FileUtil.size(devMappingFile) != devFileSize || FileUtil.lastModified(devMappingFile) != devFileTime)
			{
				try
				{
					devFileTime = FileUtil.lastModified(devMappingFile);
					devFileSize = FileUtil.size(devMappingFile);
					var devMap = PatternBundle.load(devMappingFile);
					PatternBundle.save(localeMappingFile, devMap, "DON'T EDIT, this file will be rewritten!\n");
					currentMapping = PatternBundle.load(localeMappingFile);
				}
				catch (IOException e)
				{
					// After a failed reload, lookups find no current translations and fall back to
					// the English text.
					currentMapping = PatternBundle.create();
					getLogger().error(e.getMessage(), e);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Support
	///////////////////////////////////////////////////////////////////////////////////////////////

	private static Logger getLogger()
	{
		return LoggerFactory.getLogger("i18n");
	}
}
