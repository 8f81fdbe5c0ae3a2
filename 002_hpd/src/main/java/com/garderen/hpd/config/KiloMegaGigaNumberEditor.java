package com.garderen.hpd.config;

import java.beans.PropertyEditorSupport;

/**
 * Converts numeric values with binary kilo (k), mega (m) or giga (g) suffixes to scalars
 */
public class KiloMegaGigaNumberEditor extends PropertyEditorSupport {
	/**
	 * Binary units: 1k = 1024, 1m = 1048576, 1g = 1073741824.
	 */
	private static final long ONE_KILO = 1024;
	private static final long ONE_MEG  = 1024 * ONE_KILO;
	private static final long ONE_GIG  = 1024 * ONE_MEG;

	private static class SuffixDescriptor {
		public SuffixDescriptor(String suffix, long multiplier) {
			this.suffix = suffix;
			this.multiplier = multiplier;
		}
		public String suffix;
		public long multiplier;
	}
	/**
	 * "kb" is tried before "k". "2kb" works either way, since "kb" does not end in "k".
	 */
	private static final SuffixDescriptor[] suffixes = new SuffixDescriptor[] {
			// expected case
			new SuffixDescriptor("kb", ONE_KILO),
			new SuffixDescriptor("mb", ONE_MEG),
			new SuffixDescriptor("gb", ONE_GIG),

			// alternative case
			new SuffixDescriptor("k", ONE_KILO),
			new SuffixDescriptor("m", ONE_MEG),
			new SuffixDescriptor("g", ONE_GIG),
	};

	private Class resultClass;

	public KiloMegaGigaNumberEditor(Class resultClass) {
		this.resultClass = resultClass;
	}

	@Override
	public void setAsText(String text) {
		// Suffix matching is case-insensitive, and spaces are allowed before the suffix. "4 MB"
		// gives 4 * 1048576 = 4194304.
		text = text.trim().toLowerCase();

		// default
		long multiplier = 1;

		// process suffixes
		for (SuffixDescriptor desc : suffixes) {
			if (text.endsWith(desc.suffix)) {
				multiplier = desc.multiplier;
				text = text.substring(0, text.length() - desc.suffix.length()).trim();
				break;
			}
		}

		// return int value
		if (resultClass.equals(Integer.class)) {
			int base = Integer.parseInt(text);
			// The product is computed as long, checked to fit in an int, and then cast to int.
			long product = base * multiplier;
			if (product > Integer.MAX_VALUE || product < Integer.MIN_VALUE) {
				throw new IllegalArgumentException("Value out of int range: " + text);
			}
			setValue(new Integer((int) product));

			// return long value
		} else if (resultClass.equals(Long.class)) {
			long base = Long.parseLong(text);
			setValue(new Long(base * multiplier));
		}
	}
	
	public static long longValue(String text) {
		KiloMegaGigaNumberEditor kmge = new KiloMegaGigaNumberEditor(Long.class);
		kmge.setAsText(text);
		return ((Long) kmge.getValue()).longValue();
	}

	public static int intValue(String text) {
		KiloMegaGigaNumberEditor kmge = new KiloMegaGigaNumberEditor(Integer.class);
		kmge.setAsText(text);
		return ((Integer) kmge.getValue()).intValue();
	}
}
