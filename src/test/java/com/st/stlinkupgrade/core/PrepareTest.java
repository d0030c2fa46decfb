/*
 * Checks prepare() through the SampleProbes rule: each refusal is compared with an expected code,
 * and the rule's collected output is searched for the matching message. Later tests cover firmware
 * type selection and the query and setter calls a front end uses on a prepared upgrader.
 */
package com.st.stlinkupgrade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stlinkinterface.jni.STLinkDevInfo;

import org.junit.Rule;
import org.junit.Test;

/**
 * prepare() against the sample probes: the device checks, the choice of firmware, and the calls
 * that a front end makes.
 */
public class PrepareTest
{
    @Rule
    public SampleProbes probes = new SampleProbes();

    /**
     * The collected output is passed as the assertion message, so a failed check shows everything
     * that was printed.
     */
    private void assertPrinted(final String message) {
        assertTrue(this.probes.printed(), this.probes.printed().contains(message));
    }

    @Test
    public void deviceChecksStopWithTheProbesState() throws Exception {
        // Each add gives a probe name, a sample name, and key=value fields that set that probe's
        // values.
        this.probes.add("old", "dfu2-3748", "jtagVersion=10", "swimVersion=3");
        this.probes.add("recent", "dfu3", "hwType=2");
        this.probes.add("newer-tool", "dfu3", "minToolVersion=3");
        this.probes.add("small-flash", "dfu3", "flashSize=256");
        this.probes.add("small-two-file", "dfu4-two-file", "flashSize=1024");

        // The unknown ID "00" is refused with 20, and a probe in use with 28.
        assertEquals(20L, this.probes.refusalOf("00", 0));
        assertPrinted("Can not find device on system with ID = 00");
        assertEquals(28L, this.probes.refusal("in-use", 0));
        assertPrinted("Access to ST-Link was denied by the system.");
        assertEquals(50L, this.probes.refusal("old", 0));
        assertPrinted("ST-Link is not in the DFU mode. Please restart it.");
        assertEquals(52L, this.probes.refusal("recent", 0));
        assertPrinted("STLink hardware probably too recent for this upgrade version.");
        assertEquals(52L, this.probes.refusal("newer-tool", 0));
        assertPrinted("STLink hardware requires a more recent upgrade version.");
        assertEquals(52L, this.probes.refusal("small-flash", 0));
        // Both flash size probes are refused with 52, but only the two-file probe's message is
        // checked.
        assertEquals(52L, this.probes.refusal("small-two-file", 0));
        assertPrinted("Unexpected flash size for ST-Link micro.");
    }

    @Test
    public void goesToTheLoaderAndBackToNormalMode() throws Exception {
        // A successful prepare of the dfu3 probe returns 0 and prints its DFU details line.
        assertEquals(0L, this.probes.refusal("dfu3", 0));
        assertPrinted("DFU v3, (v3.0 flags:0) HwType:0 MinToolVer:1");
        final STLinkDevInfo info = new STLinkDevInfo();
        int index = 0;
        // Scans the listing until the serial matches, stopping if getDeviceInfo stops returning 1.
        while (this.probes.enumerator.getDeviceInfo(0, index, info) == 1L
                && !info.m_enumUniqueID.equals(this.probes.serial("dfu3"))) {
            ++index;
        }
        final StLinkDevice device = new StLinkDevice(this.probes.enumerator);
        device.open(0, index, true);
        device.readDfuState();
        // Opening the same probe again shows that it is no longer in DFU mode.
        assertFalse(device.isInDfuMode());
    }

    @Test
    public void choosesTheFirmwareType() throws Exception {
        this.probes.add("blank-v4", "blank", "dfuVersion=4");
        this.probes.add("up-to-date", "dfu3", "jtagVersion=15", "extraVersion1=7");

        // No requested type on this probe selects type 4.
        assertEquals(0L, this.probes.refusal("dfu2-3748", 0));
        assertEquals(4, this.probes.upgrader.getFirmwareType());
        assertEquals(52L, this.probes.refusal("blank", 0));
        assertPrinted("ST-Link is blank. You must choose which firmware to program.");
        // A blank probe needs an explicit type: with 0 it is refused with 52, and with 7 it is
        // accepted and keeps 7.
        assertEquals(0L, this.probes.refusal("blank", 7));
        assertEquals(7, this.probes.upgrader.getFirmwareType());
        // A blank probe at DFU v4 with type 9 and no -prod parameter is refused with 20.
        assertEquals(20L, this.probes.refusal("blank-v4", 9));
        assertPrinted("ST-Link is blank. Missing prod parameter.");
        assertEquals(52L, this.probes.refusal("dfu3", 9));
        assertPrinted("The specified firmware type does not match the detected one: can not update.");
        // An up-to-date probe gives 53, and forcing the programming makes the upgrader ready.
        assertEquals(53L, this.probes.refusal("up-to-date", 0));
        assertPrinted("Detected firmware is up to date; use -force_prog to enforce reprogramming.");
        this.probes.prepare("up-to-date", 0, true);
        assertTrue(this.probes.upgrader.isReady());
        this.probes.upgrader.close();
    }

    @Test
    public void frontEndCalls() throws Exception {
        // Product IDs 0x3744, 0x3753 and 0x3757 map to modes 1, 3 and 4.
        assertEquals(1, StLinkUpgrader.modeForProduct((short) 0x3744));
        assertEquals(3, StLinkUpgrader.modeForProduct((short) 0x3753));
        assertEquals(4, StLinkUpgrader.modeForProduct((short) 0x3757));
        assertTrue(StLinkUpgrader.isModeTwoOrFour(4));
        assertTrue(StLinkUpgrader.isModeZeroOneThree(0));
        assertFalse(StLinkUpgrader.isModeZeroOneThree(2));

        final StLinkUpgrader upgrader = this.probes.newUpgrader();
        upgrader.prepare(this.probes.serial("dfu4"), false, 0, false, false, false);
        assertTrue(upgrader.isReady());
        assertEquals(3, upgrader.getMode());
        assertTrue(upgrader.checkHwType());
        assertFalse(upgrader.isHwTypeZero());
        upgrader.setOptionByte((byte) 0x58, (byte) 0x03);
        // With 0x58, the high bits come back as 0x50 and the low bits as the second argument,
        // 0x03.
        assertEquals(0x50, upgrader.getOptionHighBits());
        assertEquals(0x03, upgrader.getOptionLowBits());
        upgrader.setOptionByte((byte) 0xFF, (byte) 0x03);
        // A first argument of 0xFF makes the low bits read back as 0xFF.
        assertEquals((byte) 0xFF, upgrader.getOptionLowBits());
        upgrader.setTargetType(2);
        // Target type 2 selects a target with jtag version 15 and swim version 0.
        assertEquals(15, upgrader.getTargetInfo().jtagVersion);
        assertEquals(0, upgrader.getTargetInfo().swimVersion);
        upgrader.close();
    }
}
