/*
 * Captures what VersionInfo.main prints by swapping System.out for a buffer, restoring the console
 * in finally even if main throws. It then checks that the output begins with "version = " followed
 * by two dot-separated numbers.
 */
package com.garderen.hpd.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * VersionInfo on the command line prints the version the build filled in.
 */
public class VersionInfoTest
{
    @Test
    public void printsTheBuiltVersion() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            VersionInfo.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").matches("(?s)version = \\d+\\.\\d+.*"));
    }
}
