/*
 * Checks, through the SampleProbes rule, which parameters a later run reports as stored on a
 * sample probe, and which settings are refused. Each test fills probes.settings and upgrades a
 * probe, which writes its .flash file. It then calls assertStored, which runs a prepare-only pass
 * and searches the rule's printed output for the "Stored parameters" line. That output collects
 * everything printed during the test, and each refusal checks only the returned error code.
 */
package com.st.stlinkupgrade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * The parameters written by one run and read back by the next, and validateSettings()'s rules.
 */
public class UpgradeSettingsTest
{
    @Rule
    public SampleProbes probes = new SampleProbes();

    /**
     * Fresh settings keep the test's own values out of the read-back pass, so the line shows only
     * what the probe holds. The refusal code is ignored. The line separator ends the match, so a
     * longer value such as "PROBE3X" would fail.
     */
    private void assertStored(final String name, final String parameters) throws Exception {
        this.probes.settings = new UpgradeSettings();
        this.probes.refusal(name, 0);
        assertTrue(this.probes.printed(),
                this.probes.printed().contains("Stored parameters: " + parameters + System.lineSeparator()));
    }

    @Test
    public void commandLineValuesAreReadBackOnTheNextRun() throws Exception {
        this.probes.settings.setUsbMaxCurrent(300);
        this.probes.settings.setOptionByte((byte) 0x5B);
        this.probes.settings.setOptionString("PROBE3");
        this.probes.settings.setMscOption((byte) 0x56);
        this.probes.upgrade("dfu3", 0);
        assertStored("dfu3", "product ID 0x374F, production level none, msc option 0x56, option byte 0x5B, "
                + "USB max current 300 mA, option string \"PROBE3\"");

        // DFU v4: -prod writes the parameter block, a later run without it the settings block.
        this.probes.settings = new UpgradeSettings();
        this.probes.settings.setProductId((short) 0x3752);
        this.probes.settings.setProdLevel(0);
        this.probes.upgrade("dfu4", 0);
        // A fresh settings object lets this second dfu4 run carry only the option string, yet the
        // expected report still holds product ID 0x3752 from the first run.
        this.probes.settings = new UpgradeSettings();
        this.probes.settings.setOptionString("V4");
        this.probes.upgrade("dfu4", 0);
        assertStored("dfu4", "product ID 0x3752, production level 1, msc option 0x56, option byte none, "
                + "USB max current none, option string \"V4\"");
    }

    @Test
    public void frontEndKeepsStoredValuesUnlessItSetsThem() throws Exception {
        this.probes.settings.setOptionByte((byte) 0x5B);
        this.probes.settings.setOptionString("KEPT");
        this.probes.upgrade("dfu3", 0);

        this.probes.settings = new UpgradeSettings();
        // The front-end call passes false for the last three prepare flags, unlike the
        // console-style calls. 0x50 is the high nibble of the stored 0x5B. setOptionByte(0x40,
        // 0x02) is then expected back as 0x42. "KEPT" survives because this run never sets an
        // option string.
        final StLinkUpgrader upgrader = this.probes.newUpgrader();
        upgrader.prepare(this.probes.serial("dfu3"), false, 0, false, false, false);
        assertEquals(0x50, upgrader.getOptionHighBits());
        upgrader.setMode(4);
        upgrader.setOptionByte((byte) 0x40, (byte) 0x02);
        upgrader.upgrade();
        upgrader.close();
        assertStored("dfu3", "product ID 0x374F, production level none, msc option 0x57, option byte 0x42, "
                + "USB max current none, option string \"KEPT\"");
    }

    @Test
    public void validateSettingsRules() throws Exception {
        this.probes.settings.setUsbMaxCurrent(600);
        assertEquals(52L, this.probes.refusal("dfu3", 0));
        assertTrue(this.probes.printed().contains("-usb_max_current Val: max current expected on USB bus"));

        // Hardware type 1 clamps the current to 500.
        this.probes.settings = new UpgradeSettings();
        this.probes.settings.setUsbMaxCurrent(600);
        this.probes.settings.setProductId((short) 0x3753);
        this.probes.upgrade("dfu4", 0);
        assertStored("dfu4", "product ID 0x3753, production level 1, msc option 0x4D, option byte none, "
                + "USB max current 500 mA, option string none");

        // A type that takes no USB current does not program it.
        this.probes.settings.setUsbMaxCurrent(300);
        this.probes.upgrade("dfu2-3748", 0);
        assertStored("dfu2-3748", "product ID 0x3748, production level none, msc option 0x56, option byte none, "
                + "USB max current none, option string none");

        // On DFU v4 a USB current, and a production level still to raise, need -prod.
        this.probes.settings = new UpgradeSettings();
        this.probes.settings.setUsbMaxCurrent(300);
        // Both refusals compare only the code. The -prod message is looked for after the second
        // one, though the output of the whole test is searched.
        assertEquals(20L, this.probes.refusal("dfu4", 0));
        this.probes.settings = new UpgradeSettings();
        assertEquals(52L, this.probes.refusal("dfu4-two-file", 0));
        assertTrue(this.probes.printed().contains("Missing -prod option to program production parameters."));
    }
}
