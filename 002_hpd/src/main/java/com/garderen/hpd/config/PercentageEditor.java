package com.garderen.hpd.config;

import java.beans.PropertyEditorSupport;

/**
 * Parses a percentage string into a valid percentage value.  Ignores everything after a '%'.
 */
public class PercentageEditor extends PropertyEditorSupport {
	@Override
	public void setAsText(String text) {
		// ignore trailing chars
		int n = text.indexOf('%');
		if (n >= 0) {
			text = text.substring(0, n);
		}

		// validate int is in range
		int p = Integer.valueOf(text).intValue();
		this.setValue(new Integer(
				p < 0 ? 0 : p > 100 ? 100 : p
				));
	}

	public static int intValue(String text) {
		PercentageEditor e = new PercentageEditor();
		e.setAsText(text);
		int n = ((Integer) e.getValue()).intValue();
		return n > 100 ? 100 : n;
	}
}
