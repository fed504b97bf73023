package com.ibm.tklm.common.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the translated texts of one message bundle. The callers name the bundle by its prefix,
 * e.g. "com.ibm.tklm.messages." reads the bundle com.ibm.tklm.messages (the trailing dot is
 * dropped). A key that the bundle does not hold comes back as the key itself.
 */
public class PropertyResource {

	/** The bundle read when no prefix is given */
	public static final String DEFAULT_PREFIX = "com.ibm.tklm.messages.";

	/**
	 * Never null; the constructor puts DEFAULT_PREFIX in place of a null prefix.
	 */
	private final String prefix;

	private Locale locale;

	/**
	 * Null until the first lookup and cleared again by setLocale, so it always matches the current
	 * locale.
	 */
	private ResourceBundle bundle;

	public PropertyResource() {
		this(Locale.getDefault(), DEFAULT_PREFIX);
	}

	public PropertyResource(String prefix) {
		this(Locale.getDefault(), prefix);
	}

	public PropertyResource(Locale locale, String prefix) {
		this.prefix = (prefix == null) ? DEFAULT_PREFIX : prefix;
		this.locale = (locale == null) ? Locale.getDefault() : locale;
	}

	public void setLocale(Locale locale) {
		this.locale = (locale == null) ? Locale.getDefault() : locale;
		this.bundle = null;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * "com.ibm.tklm.messages." gives "com.ibm.tklm.messages"; a name without a trailing dot is
	 * used unchanged.
	 */
	static String baseName(String prefix) {
		return prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix;
	}

	private ResourceBundle getBundle() {
		if (bundle == null) {
			try {
				// The no-fallback control keeps a caller-chosen locale from silently getting the
				// JVM default locale's texts.
				bundle = ResourceBundle.getBundle(baseName(prefix), locale,
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			} catch (MissingResourceException e) {
				try {
					// Second try with the default control. A null result is not cached, so every
					// later call repeats both lookups.
					bundle = ResourceBundle.getBundle(baseName(prefix), Locale.ROOT);
				} catch (MissingResourceException e1) {
					return null;
				}
			}
		}
		return bundle;
	}

	/**
	 * Whether the bundle holds the key.
	 */
	public boolean containsKey(String key) {
		ResourceBundle b = getBundle();
		return key != null && b != null && b.containsKey(key);
	}

	/**
	 * The text of the key, or the key itself when the bundle does not hold it.
	 */
	public String getString(String key) {
		if (key == null)
			return null;
		ResourceBundle b = getBundle();
		if (b != null && b.containsKey(key))
			return b.getString(key);
		return key;
	}

	/**
	 * The text of the key with its {n} arguments filled in from args. A text without {n} is given
	 * back as it is; an argument the caller did not pass is left empty.
	 */
	public String getFormattedString(String key, Object[] args) {
		String text = getString(key);
		// A text without braces is returned untouched, because MessageFormat would strip its
		// single quotes: "can't" would become "cant".
		if (text == null || text.indexOf('{') < 0)
			return text;
		try {
			MessageFormat format = new MessageFormat(text, locale);
			int count = format.getFormatsByArgumentIndex().length;
			// Sized for the pattern's highest argument index plus one and for the passed args.
			// With the "" fill, "Copied {0} of {1}" and args {"3"} give "Copied 3 of ".
			Object[] values = new Object[Math.max(count, args == null ? 0 : args.length)];
			java.util.Arrays.fill(values, "");
			if (args != null)
				System.arraycopy(args, 0, values, 0, args.length);
			return format.format(values);
		} catch (IllegalArgumentException e) {
			// A pattern that MessageFormat cannot parse comes back as its raw text.
			return text;
		}
	}

	/**
	 * A product text that an OEM build may word differently (e.g. the default backup
	 * description); read from this bundle like getString.
	 */
	public String getOemString(String key) {
		return getString(key);
	}
}
