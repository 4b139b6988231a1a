package com.wm.util;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message table whose messages belong to one facility.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {

	public abstract int getFacility();

	/**
	 * The bundle's text for key, with placeholders {0}, {1} and so on filled from args. An
	 * unknown key gives the key itself.
	 */
	public static String getMessage(Class<?> bundle, String key, Object... args) {
		String text;
		try {
			text = ResourceBundle.getBundle(bundle.getName()).getString(key);
		} catch (MissingResourceException mre) {
			return key;
		}
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
