package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.StLinkException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The parameters requested for this run (from the command line, or set by StLinkUpgrader) and
 * those stored on the probe. Both the parameter block and the DFU v4 settings block hold them at
 * offset 48, in one layout: bytes 0-1 product ID, 2 production level, 3 msc option, 4 option byte,
 * 5-6 USB max current in mA (little-endian), 7 option string length, then the option string.
 * Bytes left at 0xFF mean "not set".
 */
public final class UpgradeSettings
{
    private static final int MAX_STRING_LENGTH = 32;
    /**
     * 8 fixed bytes plus the longest string: 40.
     */
    private static final int DATA_LENGTH = 8 + MAX_STRING_LENGTH;

    // Requested values; -1 or null while not requested.
    private int productId = -1;
    private int prodLevel = -1;
    /**
     * Stored as a byte, so requesting 0xFF cannot be told from not requesting.
     */
    private byte mscOption = -1;
    /**
     * Kept as 0-255 by setOptionByte, so -1 stays distinct from a requested 0xFF.
     */
    private int optionByte = -1;
    private String optionString;
    private int usbMaxCurrent = -1;
    // -1 when the firmware takes no USB max current, so none is programmed.
    private int usbCurrentLimit = 0;
    private boolean blankProgramming;

    // Values read from the probe.
    private short ownProductId;
    private int storedProductId = -1;
    private int storedProdLevel = -1;
    private byte storedMscOption = -1;
    private byte storedOptionByte = -1;
    private String storedOptionString;
    private int storedUsbMaxCurrent = -1;

    /**
     * Reads the stored values: from the DFU v4 settings block where it holds them, else from the
     * parameter block. Blank programming ignores what the flash holds.
     */
    public void readFrom(final StLinkDevice device) throws StLinkException {
        this.ownProductId = device.getVersion().productId;
        final boolean multiFile = device.getChipId() == 0x0450;
        byte[] data = new byte[DATA_LENGTH];
        // Starts all 0xFF, so blank programming reads every field as not set.
        Arrays.fill(data, (byte) -1);
        if (!this.blankProgramming) {
            // Before DFU v4 data stays blank, so the parameter block below is read.
            if (device.getDfuVersion() >= 4) {
                data = device.readMemory((multiFile ? 0x8040000L : 0x800C000L) + 48L, DATA_LENGTH);
            }
            // Falls back to the parameter block whenever the settings block is all 0xFF.
            if (isBlank(data)) {
                final long paramAddress;
                if (device.getDfuVersion() >= 3) {
                    paramAddress = multiFile ? 0x8060000L : 0x8010000L;
                } else {
                    paramAddress = 0x8003C00L;
                }
                data = device.readMemory(paramAddress + 48L, DATA_LENGTH);
            }
        }
        this.storedProductId = value(data, 0, 2);
        this.storedProdLevel = value(data, 2, 1);
        this.storedMscOption = data[3];
        this.storedOptionByte = data[4];
        this.storedUsbMaxCurrent = value(data, 5, 2);
        final int length = value(data, 7, 1);
        // Length 0xFF or above 32 means no string; length 0 gives an empty string.
        if (length == -1 || length > MAX_STRING_LENGTH) {
            this.storedOptionString = null;
        } else {
            this.storedOptionString = new String(data, 8, length, StandardCharsets.US_ASCII);
        }
    }

    public String describe() {
        // hex() prints both -1 and 0xFF as none.
        return "Stored parameters: product ID " + hex(this.storedProductId)
                + ", production level " + (this.storedProdLevel == -1 ? "none" : this.storedProdLevel)
                + ", msc option " + hex(this.storedMscOption & 0xFF)
                + ", option byte " + hex(this.storedOptionByte & 0xFF)
                + ", USB max current " + (this.storedUsbMaxCurrent == -1 ? "none" : this.storedUsbMaxCurrent + " mA")
                + ", option string " + (this.storedOptionString == null ? "none" : "\"" + this.storedOptionString + "\"");
    }

    public boolean hasProdParameter() {
        return this.productId != -1;
    }

    public void setProductId(final short pid) {
        // Masked so that a negative short stays positive and never equals -1: (short) 0x8000 gives
        // 32768.
        this.productId = pid & 0xFFFF;
    }

    /**
     * The -prod product ID, else the probe's own.
     */
    public short getProductId() {
        // ownProductId is 0 until readFrom has run.
        return this.hasProdParameter() ? (short) this.productId : this.ownProductId;
    }

    public short getStoredProductId() {
        return this.storedProductId != -1 ? (short) this.storedProductId : this.ownProductId;
    }

    /**
     * The production level requested or set for this run, else the stored one.
     */
    public int getProdLevel() {
        // A level of -1 for this run falls back to the stored one.
        return this.prodLevel != -1 ? this.prodLevel : this.storedProdLevel;
    }

    public int getStoredProdLevel() {
        return this.storedProdLevel;
    }

    public void setProdLevel(final int level) {
        this.prodLevel = level;
    }

    /**
     * Whether this run programs a USB max current, which is kept among the production parameters.
     */
    public boolean needsProdParameters() {
        // Needs a requested current and a firmware limit other than -1.
        return this.usbMaxCurrent != -1 && this.usbCurrentLimit != -1;
    }

    /**
     * The stored production data, with this run's msc option, option byte and option string.
     */
    public byte[] getProdData() {
        // Product, level and current come from the probe; layout adds this run's msc option,
        // option byte and string.
        return this.layout(this.getStoredProductId(), this.storedProdLevel, this.storedUsbMaxCurrent);
    }

    /**
     * The parameters this run writes into the parameter block.
     */
    public byte[] getNameData() {
        return this.layout(this.getProductId() & 0xFFFF,
                this.getProdLevel(),
                this.needsProdParameters() ? this.usbMaxCurrent : this.storedUsbMaxCurrent);
    }

    /**
     * Whether the probe holds stored parameters to keep.
     */
    public boolean getKeepFlag() {
        // Depends only on the stored product ID, not on the other fields.
        return this.storedProductId != -1;
    }

    public void setBlankProgramming(final boolean blank) {
        this.blankProgramming = blank;
    }

    public byte getMscOption() {
        return this.mscOption;
    }

    public void setMscOption(final byte option) {
        this.mscOption = option;
    }

    /**
     * The stored msc option is the one that StLinkUpgrader maps to mode 4.
     */
    public boolean isMscAlwaysOff() {
        return this.storedMscOption == 0x57;
    }

    public boolean isOptionSet() {
        // The stored byte counts too, through getOptionByte.
        return this.getOptionByte() != (byte) 0xFF;
    }

    /**
     * The option byte as set for this run, else the stored one.
     */
    public byte getOptionByte() {
        return this.optionByte != -1 ? (byte) this.optionByte : this.storedOptionByte;
    }

    public byte getStoredOptionByte() {
        return this.storedOptionByte;
    }

    /**
     * The option byte requested on the command line; without one the stored byte is kept.
     */
    public byte getRequestedOptionByte() {
        return this.getOptionByte();
    }

    public void setOptionByte(final byte option) {
        this.optionByte = option & 0xFF;
    }

    public boolean hasOptionString() {
        // A requested empty string is not null, so it hides the stored string and counts as none.
        return this.getOptionString() != null && !this.getOptionString().isEmpty();
    }

    /**
     * The option string as set for this run, else the stored one.
     */
    public String getOptionString() {
        return this.optionString != null ? this.optionString : this.storedOptionString;
    }

    public void setOptionString(final String oString) {
        this.optionString = oString;
    }

    public int getUsbMaxCurrent() {
        return this.usbMaxCurrent;
    }

    public void setUsbMaxCurrent(final int current) {
        this.usbMaxCurrent = current;
    }

    public void setUsbCurrentLimit(final int limit) {
        this.usbCurrentLimit = limit;
    }

    private byte[] layout(final int product, final int level, final int current) {
        final byte[] data = new byte[DATA_LENGTH];
        Arrays.fill(data, (byte) -1);
        // Little-endian: 0x3748 is written 48 37.
        data[0] = (byte) product;
        data[1] = (byte) (product >> 8);
        // A level of -1 is written 0xFF, not set.
        data[2] = (byte) level;
        // This run's msc option only, never the stored one; unset is 0xFF.
        data[3] = this.mscOption;
        data[4] = this.getOptionByte();
        if (current != -1) {
            // 500 mA is written F4 01. Bits above 16 are lost.
            data[5] = (byte) current;
            data[6] = (byte) (current >> 8);
        }
        if (this.getOptionString() != null) {
            final byte[] text = this.getOptionString().getBytes(StandardCharsets.US_ASCII);
            // Strings over 32 bytes are cut to 32. Unused string bytes stay 0xFF.
            data[7] = (byte) Math.min(text.length, MAX_STRING_LENGTH);
            System.arraycopy(text, 0, data, 8, data[7]);
        }
        return data;
    }

    // A field whose bytes are all 0xFF is not set: -1.
    private static int value(final byte[] data, final int offset, final int length) {
        int result = 0;
        boolean set = false;
        // Reads little-endian from the last byte down: F4 01 gives 500, and FF 01 gives 0x01FF.
        for (int k = length - 1; k >= 0; --k) {
            result = result << 8 | data[offset + k] & 0xFF;
            set |= data[offset + k] != -1;
        }
        return set ? result : -1;
    }

    private static boolean isBlank(final byte[] data) {
        for (final byte b : data) {
            if (b != -1) {
                return false;
            }
        }
        return true;
    }

    private static String hex(final int number) {
        return number == -1 || number == 0xFF ? "none" : "0x" + Integer.toHexString(number).toUpperCase();
    }
}
