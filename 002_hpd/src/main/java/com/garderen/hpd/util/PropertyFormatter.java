package com.garderen.hpd.util;

/**
 * A PropertyFormatter knows how to turn specific types into their Property*Map string representation.
 * It does the opposite of PropertyReaderHandler.handleVal()
 */
public interface PropertyFormatter {

    /**
     * Returns the value as Property*Map text that PropertyReader can read back.
     */
    String getAsText(Object value);
}
