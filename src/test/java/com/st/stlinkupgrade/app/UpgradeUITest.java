/*
 * Runs the console entry point three times against the sample probes, all into one output buffer.
 * Later checks therefore search text gathered from every earlier run.
 */
package com.st.stlinkupgrade.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.st.stlinkupgrade.core.SampleProbes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * The console start against the sample probes.
 */
public class UpgradeUITest
{
    @Rule
    public SampleProbes probes = new SampleProbes();

    @Test
    public void listsProbesAndUpgradesOne() throws Exception {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream out = new PrintStream(printed, true);

        assertEquals(0, UpgradeUI.run(new String[0], out));
        // The line separator right after "ST-Link" checks that a probe not in use prints no
        // suffix.
        assertTrue(printed.toString().contains("37480000000000000000000000000002  ST-Link" + System.lineSeparator()));
        assertTrue(printed.toString().contains("37480000000000000000000000000007  ST-Link (in use)"));

        assertEquals(0, UpgradeUI.run(new String[] {"-sn", "37480000000000000000000000000002", "-type", "4"}, out));
        assertTrue(printed.toString().contains("Target version:  stlink 2, jtag 45, swim 7"));
        // A count of 5 of 5 matches the exit status 0 asserted above.
        assertTrue(printed.toString().contains("Progress 5/5"));

        assertEquals(2, UpgradeUI.run(new String[] {"-sn"}, out));
        // The error text is followed directly by the usage text.
        assertTrue(printed.toString().contains("Missing value after -sn" + System.lineSeparator() + "Usage:"));
    }
}
