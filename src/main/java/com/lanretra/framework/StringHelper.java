/*
 * Static string utilities: capitalization, URL encoding, joining with a delimiter, and regex-based
 * trimming or collapsing of trailing dots, whitespace and line breaks.
 */
package com.lanretra.framework;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StringHelper {

	public static final String LAST_POINTS_AND_WHITE_SPACES_REGULAR_EXPRESSION = "[\\s\\.\\r\\n]+$";

	public static String capitalizeFirstCharacter(String str) {
		
		// Null and empty input both yield "" rather than null.
		if (str == null  || str.length() == 0) {
			return "";
		}
		

		char firstCharacter = str.charAt(0);
		if (!Character.isUpperCase(firstCharacter)) {
			return Character.toUpperCase(firstCharacter) + str.substring(1);
		}
		
		return str;
		
	}
	
	public static String getEncodedString(String str) {
		String encoded = str;
		try {
			encoded = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {}

		return encoded;
	}
	
	public static String join(final String delimiter, final Collection<String> strings) {

		StringBuilder builder = new StringBuilder();
		
		boolean firstItem = true;
		
		// The delimiter is written before every item except the first, so join(",", "a", "b")
		// gives "a,b" and an empty collection gives "".
		for (String str : strings) {
			if (firstItem) {
				firstItem = false;
			} else {
				builder.append(delimiter);
			}
			
			builder.append(str);
		}
		
		return builder.toString();
	}
	
	public static String join(final String delimiter, final String... strings) {
		
		List<String> strList = new ArrayList<String>();
		Collections.addAll(strList, strings);
		
		return join(delimiter, strList);
	}
	
	/**
	 * Example: "Done.. \n" becomes "Done", because the whole trailing run of dots and whitespace
	 * matches.
	 */
	public static String removeLastPointsAndWhiteSpaces(String message) {
		// 마지막 '.'와 white space 제거
		return message.replaceAll(LAST_POINTS_AND_WHITE_SPACES_REGULAR_EXPRESSION, "");
	}
	
	public static String replaceThreeTimesOrMoreLineBreaksToTwo(final String str) {
		// Each CR and LF counts separately, so "a\r\n\r\nb" (four break characters) becomes
		// "a\n\nb".
		return str.replaceAll("[\\r\\n]{3,}", "\n\n");
	}
	
	public static String replaceTwiceOrMoreLineBreaksToOne(final String str) {
		// A single "\r\n" pair already counts as two breaks, so it becomes one "\n".
		return str.replaceAll("[\\r\\n]{2,}", "\n");
	}
	
	/**
	 * Trim line break and white spaces except middle part.
	 * @param str : target string
	 * @return result string which white spaces and breaks are trimmed.
	 */
	public static String trimWhiteSpacesAndLineBreaks(String str) {
		// Null, empty and all-whitespace input all return "".
		if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())) {
			return "";
		}
		
		// String.trim removes every leading and trailing character at or below U+0020, CR and LF
		// included, so "\r\n hi \n" becomes "hi".
		str = str.trim();
		
		char index = str.charAt(0);
		if (index == 13 || index == 10) { // '\r\n'
			str = str.replaceAll("^[\\s]+", "");
		}
		
		if (str.length() != 0) {
			index = str.charAt(str.length() - 1);
			if (index == 13 || index == 10) { // '\r\n'
				str = str.replaceAll("[\\s]+$", "");
			}
		}
		
		return str;
	}
}
