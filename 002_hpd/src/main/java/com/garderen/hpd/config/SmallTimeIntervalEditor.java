package com.garderen.hpd.config;

import java.beans.PropertyEditorSupport;

/**
 * Converts time intervals expressed in terms of milliseconds (ms), seconds (s), minutes (min) or hours (hr) into
 * a scalar number of milliseconds
 */
public class SmallTimeIntervalEditor extends PropertyEditorSupport {
	private static final int ONE_MILLISECOND = 1;
	/**
	 * Units in milliseconds: 1s = 1000, 1min = 60000, 1hr = 3600000.
	 */
	private static final int ONE_SECOND = 1000 * ONE_MILLISECOND;
	private static final int ONE_MINUTE = 60 * ONE_SECOND;
	private static final int ONE_HOUR = 60 * ONE_MINUTE;

	private static class SuffixDescriptor {
		public SuffixDescriptor(String suffix, int multiplier) {
			this.suffix = suffix;
			this.multiplier = multiplier;
		}
		public String suffix;
		public int multiplier;
	}
	/**
	 * Order matters because the first suffix that matches wins. "hours" must precede "s", or
	 * "2hours" would leave "2hour". "msec" must precede "sec" and "ms" must precede "s", or
	 * "5msec" and "5ms" would leave "5m".
	 */
	private static final SuffixDescriptor[] suffixes = new SuffixDescriptor[] {
			// expected case
			new SuffixDescriptor("hours", ONE_HOUR),
			new SuffixDescriptor("hour", ONE_HOUR),
			new SuffixDescriptor("msec", ONE_MILLISECOND),
			new SuffixDescriptor("sec", ONE_SECOND),
			new SuffixDescriptor("min", ONE_MINUTE),

			// alternative case
			new SuffixDescriptor("ms", ONE_MILLISECOND),
			new SuffixDescriptor("hr", ONE_HOUR),
			new SuffixDescriptor("s", ONE_SECOND),
	};

	private Class resultType;

	/**
	 * Accepts Integer.class or Long.class
	 */
	public SmallTimeIntervalEditor(Class resultType) {
		this.resultType = resultType;
	}

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		// Case-insensitive, and spaces are allowed before the suffix. "2 Min" gives 2 * 60000 =
		// 120000.
		text = text.trim().toLowerCase();

		// default
		int multiplier = 1;

		// process suffixes
		for (SuffixDescriptor desc : suffixes) {
			if (text.endsWith(desc.suffix)) {
				multiplier = desc.multiplier;
				text = text.substring(0, text.length() - desc.suffix.length()).trim();
				break;
			}
		}

		// return int value
		if (resultType.equals(Integer.class)) {
			int base = Integer.parseInt(text);
			// The product is computed as long, checked to fit in an int, and then cast to int.
			long product = (long) base * multiplier;
			if (product > Integer.MAX_VALUE || product < Integer.MIN_VALUE) {
				throw new IllegalArgumentException("Value out of int range: " + text);
			}
			setValue(new Integer((int) product));

			// return long value
		} else if (resultType.equals(Long.class)) {
			long base = Long.parseLong(text);
			// The multiplier is widened, so the product is computed in long.
			setValue(new Long(base * multiplier));
		}
	}

	public static long longValue(String text) {
		SmallTimeIntervalEditor sti = new SmallTimeIntervalEditor(Long.class);
		sti.setAsText(text);
		return ((Long) sti.getValue()).longValue();
	}

	public static int intValue(String text) {
		SmallTimeIntervalEditor sti = new SmallTimeIntervalEditor(Integer.class);
		sti.setAsText(text);
		return ((Integer) sti.getValue()).intValue();
	}
}
