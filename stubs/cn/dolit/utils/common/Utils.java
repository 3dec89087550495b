// Stand-in for the DolitBT SDK (served by no registry): the formatting helpers that the app calls.
package cn.dolit.utils.common;

import java.util.Locale;

public class Utils {

	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	public static String getDisplayFileSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
	}

	public static String floatToStr(float value) {
		return String.format(Locale.US, "%.2f", value);
	}

	public static String secondToStr(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
