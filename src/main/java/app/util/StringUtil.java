/*
 * String helpers for capitalizing, splitting into integers, joining, stripping URLs and replacing
 * lowercase accented vowels.
 */
package app.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {


    public static String capitalize(String s) {

        String sSafe = ObjectUtil.firstNonNull(s, "");

        // Null and empty input come back unchanged; otherwise "hELLO" becomes "Hello".
        if (sSafe.isEmpty()) {
            return s;
        }

        return sSafe.substring(0, 1).toUpperCase() + sSafe.substring(1).toLowerCase();
    }


    public static ArrayList<Integer> parseIntList(String delimiter, String text) {

        ArrayList<Integer> list = new ArrayList<Integer>();
        // delimiter is a regular expression, so "|" or "." must be escaped. Pieces that are not
        // integers are dropped, so "1,x,3" with "," gives [1, 3].
        String[] splitTexts = text.split(delimiter);

        for (String splitText : splitTexts) {

            try {
                list.add(Integer.parseInt(splitText));
            } catch (NumberFormatException ex) {

            }
        }

        return list;
    }


    /**
     * Unlike ObjectUtil.joinList, list must not be null here.
     */
    public static <T> String joinList(String delimiter, ArrayList<T> list) {

        String joined = "";

        for (T item : list) {
            joined += item.toString() + delimiter;
        }

        if (joined.length() > 0) {
            joined = joined.substring(0, joined.length() - delimiter.length());
        }

        return joined;
    }


    public static String removeUrls(String text) {

        String urlPattern = "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)";

        Pattern urlRegex = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);

        Matcher m = urlRegex.matcher(text);

        while (m.find()) {
            text = text.replace(m.group(), "").trim();
        }

        return text;
    }


    public static String normalizeAccents(String s) {

        // Only lowercase vowels and their HTML entities change. The ñ entity becomes ñ, not n.
        return s
                .replaceAll("á", "a")
                .replaceAll("&aacute;", "a")
                .replaceAll("é", "e")
                .replaceAll("&eacute;", "e")
                .replaceAll("í", "i")
                .replaceAll("&iacute;", "i")
                .replaceAll("ó", "o")
                .replaceAll("&oacute;", "o")
                .replaceAll("ú", "u")
                .replaceAll("&uacute;", "u")
                .replaceAll("&ntilde;", "ñ");
    }


} // class
