/*
 * Captures standard output while What.main runs with no arguments, restoring System.out in finally
 * even if main throws. It then expects exactly three lines after trimming, each starting with
 * @(#).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * What prints the three build identification lines.
 */
public class WhatTest
{
    @Test
    public void printsThreeIdentificationLines()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            What.main(new String[0]);
        }
        finally
        {
            System.setOut(saved);
        }
        String[] lines = out.toString().trim().split("\n");
        assertEquals(3, lines.length);
        for (String line : lines)
        {
            assertTrue(line, line.startsWith("@(#)"));
        }
    }
}
