/*
 * Turns CSV text into a rectangular table of strings. getRegExp builds one pattern per separator,
 * and getParsedArray applies it line by line to cut each line into fields. Each field is trimmed,
 * its separator removed, surrounding quotes stripped and doubled quotes unescaped. compile sizes a
 * Csvpak to the longest row and copies the fields in, padding shorter rows with empty strings.
 * Empty fields are not kept, so a row holds only its non-empty fields in order.
 */
package com.aldabex.utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Csvpak extends Table<String> {

	private static final long serialVersionUID = 1662400439581591009L;

	public Csvpak(int width, int height) {
		super(width, height);
	}

	public static Csvpak compile(String csv) {
		// Uses a comma as the separator.
		return compile(csv, ","); //$NON-NLS-1$
	}

	public static Csvpak compile(String csv, String spaceMark) {
		List<List<String>> data = null;
		try {
			data = getParsedArray(csv, spaceMark);
		}
		catch (Exception e) {
			e.printStackTrace();
			// On any parse failure the stack trace is printed and null is returned, so callers
			// must check for null.
			return null;
		}

		// リストから使える大きさ測る。いびつなＣＳＶからの切り出しだ。
		int w = 0;
		int h = data.size();
		// The height is the line count and the width is the longest row: rows of 3 and 1 fields
		// give a 3 by 2 table. For empty input both are 0, Table raises them to 1, and the single
		// cell stays null.
		for (int y = 0; y < h; ++y) {
			int currentWidth = data.get(y).size();
			if (currentWidth > w) {
				w = currentWidth;
			}
		}

		// 抜き取ったデータをテーブルに移し替える

		Csvpak result = new Csvpak(w, h);
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				try {
					// Past the end of a shorter row, get throws IndexOutOfBoundsException, which
					// is caught so the cell is filled with an empty string.
					result.set(x, y, data.get(y).get(x));
				}
				catch (Throwable t) {
					result.set(x, y, new String());
				}
			}
		}

		return result;
	}

	private static List<List<String>> getParsedArray(String src, String spaceMark) throws Exception {
		List<List<String>> retval = new ArrayList<List<String>>();

		String regExp = getRegExp(spaceMark);
		BufferedReader in;
		StringReader stringReader = new StringReader(src);
		in = new BufferedReader(stringReader);

		String field = ""; //$NON-NLS-1$
		String strLine;
		while ((strLine = in.readLine()) != null) {
			Pattern pattern = Pattern.compile(regExp);
			Matcher matcher = pattern.matcher(strLine);
			List<String> row = new ArrayList<String>();
			while (matcher.find()) {
				field = matcher.group();
				field = field.trim();
				// Removes exactly one trailing character, which strips the separator when it is
				// one character long.
				if (field.endsWith(spaceMark)) {
					field = field.substring(0, field.length() - 1);
					field = field.trim();
				}
				// For a quoted field the outer quotes are dropped and each doubled quote becomes
				// one, so "a""b" yields a"b.
				if (field.startsWith("\"") && field.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
					field = field.substring(1, field.length() - 1);
					if (isExisted("\"\"", field)) { //$NON-NLS-1$
						field = field.replaceAll("\"\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				// Fields that end up empty are skipped rather than stored.
				if (!"".equals(field)) { //$NON-NLS-1$
					row.add(field);
				}
			}
			retval.add(row);
		}

		in.close();
		return retval;
	}

	// ＣＳＶの項目を切り出す正規表現を組み立てる
	private static String getRegExp(String spaceMark) {
		// [空白文字＋スペース]
		String SPECIAL_CHAR_A = "[^\"" + spaceMark + "\\n \u3000]"; //$NON-NLS-1$ //$NON-NLS-2$

		// [特殊文字＋スペース]
		String SPECIAL_CHAR_B = "[^\"" + spaceMark + "\\n]"; //$NON-NLS-1$ //$NON-NLS-2$

		// 条件抽出
		StringBuffer strRegExps = new StringBuffer();

		// 「aaaaaaaa」又は「aaaaaaaa,aaaaaaaa」は「」で囲まれるケースを取得
		strRegExps.append("\"(("); //$NON-NLS-1$
		// First alternative: a quoted field followed by the separator. SPECIAL_CHAR_A excludes
		// quote, separator, newline, space and U+3000. Inside the quotes, runs may be broken by
		// separators, blanks or doubled quotes.
		strRegExps.append(SPECIAL_CHAR_A + "*[" + spaceMark + "\\n \u3000])*("); //$NON-NLS-1$ //$NON-NLS-2$
		strRegExps.append(SPECIAL_CHAR_A + "*\"{2})*)*"); //$NON-NLS-1$
		strRegExps.append(SPECIAL_CHAR_A + "*\"[ \u3000]*" + spaceMark + "[ \u3000]*"); //$NON-NLS-1$ //$NON-NLS-2$

		// Second alternative: an unquoted field with optional blanks and then its separator.
		strRegExps.append("|"); //$NON-NLS-1$

		// 「aaaaaaaa」又は「aaaaaaaa,aaaaaaaa」でで囲まれないケースを取得
		strRegExps.append(SPECIAL_CHAR_B + "*[ \u3000]*" + spaceMark + "[ \u3000]*"); //$NON-NLS-1$ //$NON-NLS-2$

		// The third and fourth alternatives match the same two shapes without a trailing
		// separator, which catches the last field on a line.
		strRegExps.append("|\"(("); //$NON-NLS-1$
		strRegExps.append(SPECIAL_CHAR_A + "*[" + spaceMark + "\\n \u3000])*("); //$NON-NLS-1$ //$NON-NLS-2$
		strRegExps.append(SPECIAL_CHAR_A + "*\"{2})*)*"); //$NON-NLS-1$
		strRegExps.append(SPECIAL_CHAR_A + "*\"[ \u3000]*"); //$NON-NLS-1$

		strRegExps.append("|"); //$NON-NLS-1$

		// 最後の項目取得
		strRegExps.append(SPECIAL_CHAR_B + "*[ \u3000]*"); //$NON-NLS-1$

		return strRegExps.toString();
	}

	/**
	 * Returns true when argChar occurs anywhere in argStr.
	 */
	private static boolean isExisted(String argChar, String argStr) {
		boolean blnReturnValue = false;
		if (argStr.indexOf(argChar) >= 0 && argStr.indexOf(argChar) <= argStr.length()) {
			blnReturnValue = true;
		}
		return blnReturnValue;
	}

}
