/*
 * Maps a regeneration policy number to its word: -1 always, 0 never, 1 auto.
 */
package com.garderen.hpd.util;

/**
 * Formats a regeneration policy with the words ContextDefaultsSAXHandler reads.
 */
public class RegenPolicyPropertyFormatter implements PropertyFormatter
{
    public String getAsText(Object val)
    {
        // Null and non-numbers give a placeholder, and other numbers print as given.
        if (!(val instanceof Number)) return "???";
        long policy = ((Number) val).longValue();
        if (policy == -1l) return "always";
        if (policy == 0l) return "never";
        if (policy == 1l) return "auto";
        return val.toString();
    }
}
