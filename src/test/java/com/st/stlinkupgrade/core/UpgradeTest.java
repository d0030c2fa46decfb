/*
 * Upgrades sample probes of each loader generation through SampleProbes.upgrade and reads the
 * resulting .flash file back, checking image bytes, parameter blocks, packed versions and a marker
 * at generation-specific offsets. Offsets count from the start of flash, since the probe file maps
 * address 0x8000000 to byte 0. Erased flash reads as -1, the signed value of 0xFF. Progress counts
 * are found in the rule's printed output.
 */
package com.st.stlinkupgrade.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.st.stlinkinterface.StLinkException;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/**
 * Programs the sample probes on each loader generation and reads their flash back. The test
 * classpath's f3_1.bin has an erased header, which a DFU v4 probe refuses.
 */
public class UpgradeTest
{
    /**
     * The four bytes each successful upgrade is expected to leave at a generation-specific offset.
     */
    private static final byte[] MARKER = {(byte) 0xD3, 0x27, 0x00, (byte) 0xA5};

    @Rule
    public SampleProbes probes = new SampleProbes();

    /**
     * For example, at(flash, 0x3C00 + 1022, 2) returns the bytes at 0x3FFE and 0x3FFF.
     * Arrays.copyOfRange pads with zeros when the range runs past the end.
     */
    private static byte[] at(final byte[] flash, final int offset, final int length) {
        return Arrays.copyOfRange(flash, offset, offset + length);
    }

    @Test
    public void dfuV2WritesEncryptedImagePatchParametersAndMarker() throws Exception {
        this.probes.upgrade("dfu2-3744", 0);
        byte[] flash = this.probes.flash("dfu2-3744");
        // The classpath image holds zero bytes, as the v3 test shows, so every 16-byte block of it
        // encrypts to this one block under the key made from the phrase. Finding it at 0x4000 and
        // 0xD000 shows that the data there went through the cipher.
        final byte[] key = new byte[16];
        AesCipher.makeKey("best performance", key);
        final byte[] zeroBlock = new byte[16];
        AesCipher.encrypt(new byte[16], zeroBlock, key, 16);
        assertArrayEquals(zeroBlock, at(flash, 0x4000, 16));
        assertArrayEquals(zeroBlock, at(flash, 0xD000, 16));
        // 0x3744 image blocks: 5000 bytes take two, the patch two more.
        assertTrue(this.probes.printed().contains("Progress 7/7"));
        assertEquals(0x4D, flash[0x3C00 + 32]);
        // Versions 1, 13, 4 packed into the last two bytes of the parameter block.
        assertArrayEquals(new byte[] {0x13, 0x44}, at(flash, 0x3C00 + 1022, 2));
        // 128 KiB minus 4 is 0x1FFFC, the last four bytes of the probe's flash.
        assertArrayEquals(MARKER, at(flash, 128 * 1024 - 4, 4));

        // Firmware jtag 27 on a 0x3748 gets a second parameter copy with the variant code.
        this.probes.upgrade("dfu2-3748", 0);
        flash = this.probes.flash("dfu2-3748");
        assertEquals(0x4D, flash[0x3C00 + 32]);
        // On 0x3748 the second copy at 0x1F800 is expected to carry 0x4F where the first has 0x4D.
        // The page at 0x1F400 stays erased, and the data at 0xD000 no longer matches the zero
        // block.
        assertEquals(0x4F, flash[0x1F800 + 32]);
        assertEquals(-1, flash[0x1F400]);
        assertFalse(Arrays.equals(zeroBlock, at(flash, 0xD000, 16)));
        assertArrayEquals(MARKER, at(flash, 128 * 1024 - 4, 4));
    }

    @Test
    public void dfuV3WritesPlainImageParametersAndMarker() throws Exception {
        this.probes.upgrade("dfu3", 0);
        final byte[] flash = this.probes.flash("dfu3");
        // On v3 the image is stored unencrypted, so 5000 zero bytes appear as they are. The erased
        // byte right after them shows that nothing past 5000 was written.
        assertArrayEquals(new byte[5000], at(flash, 0x20000, 5000));
        assertEquals(-1, flash[0x20000 + 5000]);
        assertEquals(0x45, flash[0x10000 + 32]);
        assertArrayEquals(new byte[] {3, 0, 15, 7}, at(flash, 0x10000 + 1016, 4));
        assertArrayEquals(MARKER, at(flash, 0x800C, 4));

        // Programming a blank probe keeps none of the parameters its flash still holds.
        this.probes.settings.setOptionString("OLD");
        // The first run leaves "OLD" in the blank probe's flash. The second run, with empty
        // settings and the same explicit type 7, must leave the checked byte erased.
        this.probes.upgrade("blank", 7);
        this.probes.settings = new UpgradeSettings();
        this.probes.upgrade("blank", 7);
        assertEquals(-1, this.probes.flash("blank")[0x10000 + 48 + 7]);
    }

    @Test
    public void dfuV4WritesSettingsBlockParametersAndMarker() throws Exception {
        this.probes.settings.setProductId((short) 0x3753);
        this.probes.upgrade("dfu4", 0);
        final byte[] flash = this.probes.flash("dfu4");
        assertArrayEquals(new byte[] {3, 1, 15, 7, 5}, at(flash, 0xC000 + 1016, 5));
        assertEquals(0x46, flash[0x10000 + 32]);
        // 0x53 matches the low byte of the product ID 0x3753 set above.
        assertEquals(0x53, flash[0x10000 + 48]);
        assertEquals(0, flash[0x20000]);
        assertArrayEquals(MARKER, at(flash, 0xD00C, 4));
        assertTrue(this.probes.printed().contains("Progress 5/5"));
    }

    @Test
    public void twoFileTypeWritesBothImagesAndLongMarker() throws Exception {
        this.probes.settings.setProductId((short) 0x3757);
        this.probes.upgrade("dfu4-two-file", 0);
        final byte[] flash = this.probes.flash("dfu4-two-file");
        // Both images are checked: the first by its start at 0x80000, the second by its last byte
        // 4999 and the erased byte 5000 after it.
        assertEquals(0, flash[0x80000]);
        assertEquals(0, flash[0x100000 + 4999]);
        assertEquals(-1, flash[0x100000 + 5000]);
        assertArrayEquals(new byte[] {4, 0, 5, 0, 1, 6}, at(flash, 0x40000 + 1016, 6));
        assertEquals(0x50, flash[0x60000 + 32]);
        assertArrayEquals(MARKER, at(flash, 0x4100C, 4));
        assertTrue(this.probes.printed().contains("Progress 7/7"));
    }

    @Test
    public void tooBigImageAndRefusedHeaderLeaveFlashAlone() throws Exception {
        // Type 8 on 64 KiB with the reserved area: 30000 bytes against a limit of 27648.
        this.probes.add("small", "dfu2-3748", "flashSize=64", "dfuFlags=2", "firmwareCode=0x47");
        // 30000 − 27648 gives the 2352 bytes reported, and 27648 is 27 × 1024. The probe writes
        // its .flash file only on write or erase commands. A missing file therefore shows that no
        // command changed the flash.
        try {
            this.probes.upgrade("small", 0);
            fail();
        } catch (StLinkException e) {
            assertEquals(52L, e.getErrorCode());
        }
        assertTrue(this.probes.printed().contains("(2352 bytes in excess)"));
        assertFalse(new File(this.probes.folder, "small.flash").exists());

        this.probes.add("erased-header", "dfu4", "firmwareCode=0x45");
        this.probes.settings.setProductId((short) 0x3753);
        // Unlike the oversized case, this upgrade returns without throwing. The canceled message
        // and the absent .flash file show that the header check stopped it before any write.
        this.probes.upgrade("erased-header", 0);
        assertTrue(this.probes.printed().contains("Upgrade canceled, corrupted firmware data."));
        assertFalse(new File(this.probes.folder, "erased-header.flash").exists());
    }
}
