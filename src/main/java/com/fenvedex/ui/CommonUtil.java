/*
 * Static helpers for the UI: lazily cached icons loaded from the classpath image folder, date and
 * number formatting, a fixed table of month abbreviations, and splitting of dotted qualified
 * names. The two icon getters keep their icon in a static field after the first successful load,
 * while loadIcon builds a new icon on every call.
 */
package com.fenvedex.ui;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;

public class CommonUtil
{
	private static Class resourceClass = (new CommonUtil()).getClass();

	private static ImageIcon emptyIcon;

	public static ImageIcon getEmptyIcon()
	{
		// A failed load leaves the field null, so the lookup runs again on each later call.
		if (emptyIcon == null)
		{
			URL emptyIconUrl = resourceClass.getResource("/com/fenvedex/image/empty.gif");

			// a missing image leaves the icon null
			if (emptyIconUrl != null)
			{
				emptyIcon = new ImageIcon(emptyIconUrl);
			}
		}

		return emptyIcon;
	}

	private static ImageIcon separatorIcon;

	public static ImageIcon getSeparatorIcon()
	{
		if (separatorIcon == null)
		{
			separatorIcon = loadIcon("separator.gif");
		}

		return separatorIcon;
	}

	public static ImageIcon loadIcon(String iconName)
	{
		URL iconUrl = resourceClass.getResource("/com/fenvedex/image/" + iconName);

		// a missing image yields null
		if (iconUrl != null)
		{
			return new ImageIcon(iconUrl);
		}

		return null;
	}

	public static String formatDateTime(Date date)
	{
		// Uses medium date and time styles in the default locale, with a new formatter on every
		// call.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}

	public static String[] getMonthNames()
	{
		// Returns the shared array itself, not a copy, so a caller writing into it changes what
		// every later caller sees.
		return monthNames;
	}

	private final static String[] monthNames = new String[]
	{
		"Jan", "Feb", "Mar",
		"Apr", "May", "Jun",
		"Jul", "Aug", "Sep",
		"Oct", "Nov", "Dec"
	};

	/**
	 * Returns the specified number value formatted with commas separating each three digits, from right to left.
	 */
	public static String formatWithCommas(long n)
	{
		if (n == 0)
		{
			return "0";
		}

		String s = null;
		boolean negative = (n < 0);

		// Takes three digits per pass from the right: for 1002003 the passes give "3", then
		// "2,003", then "1,002,003".
		while (n != 0)
		{
			if (s == null)
			{
				s = Long.toString(Math.abs(n % 1000));
			}
			else
			{
				// Left-pads with zeros to a length of 4k-1, because every group but the leading
				// one must show three digits; "3" becomes "003" and "2,003" becomes "002,003".
				while ((s.length() % 4) < 3)
				{
					s = "0" + s;
				}

				s = (Math.abs(n % 1000) + "," + s);
			}

			n /= 1000;
		}

		return negative ? "-" + s : s;
	}

	public static String getSimpleName(String qualifiedName)
	{
		if (qualifiedName == null)
		{
			return null;
		}

		final char PACKAGE_SEPARATOR = '.';

		int index = qualifiedName.lastIndexOf(PACKAGE_SEPARATOR);

		if (index < 0)
		{
			return qualifiedName;
		}

		// "java.util.Date" gives "Date", and a name without a dot comes back unchanged.
		return qualifiedName.substring(index + 1);
	}

	public static String getPackageName(String qualifiedName)
	{
		final char PACKAGE_SEPARATOR = '.';

		int index = qualifiedName.lastIndexOf(PACKAGE_SEPARATOR);

		if (index < 0)
		{
			return null;
		}

		// "java.util.Date" gives "java.util", and a name without a dot gives null.
		return qualifiedName.substring(0, index);
	}
}
