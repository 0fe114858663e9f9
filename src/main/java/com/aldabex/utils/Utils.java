package com.aldabex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
	private Utils() {}

	private static final Pattern number = Pattern.compile("-?[0-9]+");

	/**
	 * The first whole number in a text, with its leading minus: "\V[12]" gives 12, " 3" 3, "-1" -1.
	 */
	public static int getNumberi(String s) {
		Matcher m = number.matcher(s);
		m.find();
		return Integer.parseInt(m.group());
	}

	/**
	 * The digits of a text, e.g. "\V[12]" gives "12".
	 */
	public static String getNumbers(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	public static <T> boolean include(T[] array, T value) {
		for (T t : array) {
			if (t == null ? value == null : t.equals(value)) return true;
		}
		return false;
	}

	public static String autoadd(String s, int n) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < n; i++) result.append(s);
		return result.toString();
	}

	/**
	 * Dates in the csv files are written yyyy-MM-dd.
	 */
	public static Date string2date(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(s.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	/**
	 * Year, month 1-12 and day of a date.
	 */
	public static int[] date2ymd(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH) };
	}
}
