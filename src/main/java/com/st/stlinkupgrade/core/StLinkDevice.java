/*
 * Drives one probe by index through DeviceEnumerator, packing each command into a 16-byte
 * little-endian block and decoding the reply into fields. open() must run first, because it
 * records the interface type, index and share flag that reopen() and goToUsbLoader() reuse, and it
 * reads the version. dfuMode reflects only the last readDfuState() call. The DFU status and
 * details fields stay zero until readDfuStatus() and readDfuDetails() have been called.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.DeviceEnumerator;
import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkinterface.StLinkException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One probe as StLinkUpgrader drives it. Each command is a 16-byte block sent through the
 * enumerator's USB access: byte 0 the command, byte 1 an argument, bytes 2-5 an address and bytes
 * 6-9 a length, both little-endian. The answers are decoded into the fields below.
 */
public final class StLinkDevice
{
    /**
     * Command byte values, placed in byte 0 of the block.
     */
    private static final byte GET_VERSION = 0x01;
    private static final byte GET_DFU_STATE = 0x02;
    private static final byte GO_TO_USB_LOADER = 0x03;
    private static final byte DFU_STATUS = 0x04;
    private static final byte DFU_DETAILS = 0x05;
    private static final byte WRITE = 0x06;
    private static final byte ERASE = 0x07;
    private static final byte ERASE_PAGES = 0x08;
    private static final byte READ = 0x09;
    private static final byte CHECK_FIRMWARE = 0x0A;
    private static final byte LEAVE_DFU = 0x0B;

    public int firmwareCode;
    public byte[] uniqueId = new byte[0];

    private final DeviceEnumerator enumerator;
    private int interfaceType;
    private int index;
    private boolean shared;
    private boolean open;
    /**
     * Refreshed only by readDfuState(), so it can be stale after a restart until the state is read
     * again.
     */
    private boolean dfuMode;
    private FirmwareVersion version;
    private int flashSize;
    private int dfuVersion;
    private int chipId;
    private int hwType;
    private int minToolVersion;
    private int dfuFlags;
    private int loaderMajorVersion;
    private int loaderMinorVersion;

    public StLinkDevice(final DeviceEnumerator enumerator) {
        this.enumerator = enumerator;
    }

    /**
     * Opens the probe at index and reads its version.
     */
    public void open(final int type, final int devIndex, final boolean share) throws StLinkException {
        // If openDevice throws, none of the fields below change and the device stays closed.
        this.enumerator.openDevice(type, devIndex, share);
        this.interfaceType = type;
        this.index = devIndex;
        this.shared = share;
        this.open = true;
        // Reading the version here means getVersion() is filled after every successful open,
        // including a reopen.
        this.readVersion();
    }

    public boolean isOpen() {
        return this.open;
    }

    public void close() throws StLinkException {
        // The guard makes a second close() do nothing.
        if (this.open) {
            this.open = false;
            this.enumerator.closeDevice(this.index);
        }
    }

    /**
     * Closes and opens the probe again, first sending it out of DFU mode when leaveDfu is set.
     */
    public void reopen(final boolean leaveDfu) throws StLinkException {
        if (leaveDfu && this.dfuMode) {
            // LEAVE_DFU is sent only when the last state read said DFU.
            this.send(LEAVE_DFU, 0, 0L, 0, null);
        }
        this.close();
        this.open(this.interfaceType, this.index, this.shared);
        // The state is read again because the probe may have changed mode across the reopen.
        this.readDfuState();
    }

    public FirmwareVersion getVersion() {
        return this.version;
    }

    public void readDfuState() throws StLinkException {
        // Only a first reply byte of exactly 1 counts as DFU mode.
        this.dfuMode = this.send(GET_DFU_STATE, 0, 0L, 0, null)[0] == 1;
    }

    public boolean isInDfuMode() {
        return this.dfuMode;
    }

    /**
     * The probe restarts in its loader; it is opened again, so that the state can be read next.
     * A probe that cannot be opened after the restart gives 4.
     */
    public void goToUsbLoader() throws StLinkException {
        this.send(GO_TO_USB_LOADER, 0, 0L, 0, null);
        this.close();
        try {
            this.open(this.interfaceType, this.index, this.shared);
        } catch (StLinkException stde) {
            // Any failure to reopen after the restart is replaced by code 4, and the original
            // exception is dropped.
            throw new StLinkException(4L);
        }
    }

    public void readDfuStatus(final byte request) throws StLinkException {
        final ByteBuffer answer = this.answer(DFU_STATUS, request);
        // Reply layout: bytes 0-1 flash size, 2 DFU version, 3-4 chip ID, 5 hardware type, 6
        // minimum tool version, 7 firmware code, 8 ID length n, then n ID bytes. The masks read
        // each byte unsigned, so 0xFF gives 255, not -1.
        this.flashSize = answer.getShort() & 0xFFFF;
        this.dfuVersion = answer.get() & 0xFF;
        this.chipId = answer.getShort() & 0xFFFF;
        this.hwType = answer.get() & 0xFF;
        this.minToolVersion = answer.get() & 0xFF;
        this.firmwareCode = answer.get() & 0xFF;
        this.uniqueId = new byte[answer.get() & 0xFF];
        answer.get(this.uniqueId);
    }

    public void readDfuDetails() throws StLinkException {
        final ByteBuffer answer = this.answer(DFU_DETAILS, 0);
        // Reply bytes 0, 1 and 2 hold the loader's major version, minor version and flags.
        this.loaderMajorVersion = answer.get() & 0xFF;
        this.loaderMinorVersion = answer.get() & 0xFF;
        this.dfuFlags = answer.get() & 0xFF;
    }

    public int getFlashSize() {
        return this.flashSize;
    }

    public int getDfuVersion() {
        return this.dfuVersion;
    }

    public int getChipId() {
        return this.chipId;
    }

    public int getHwType() {
        return this.hwType;
    }

    public int getMinToolVersion() {
        return this.minToolVersion;
    }

    public int getDfuFlags() {
        return this.dfuFlags;
    }

    public int getLoaderMajorVersion() {
        return this.loaderMajorVersion;
    }

    public int getLoaderMinorVersion() {
        return this.loaderMinorVersion;
    }

    /**
     * Writes the first length bytes of data at address; with erase set the range is erased first.
     */
    public void writeMemory(final long address, final byte[] data, final long length, final boolean erase)
            throws StLinkException {
        // The argument byte is 1 to erase first. Arrays.copyOf trims data to length, or pads it
        // with zeros if data is shorter.
        this.send(WRITE, erase ? 1 : 0, address, (int) length, Arrays.copyOf(data, (int) length));
    }

    public void eraseMemory(final long address, final long length) throws StLinkException {
        this.send(ERASE, 0, address, (int) length, null);
    }

    public void erasePages(final long address, final long count) throws StLinkException {
        // The page count travels in the length field of the block.
        this.send(ERASE_PAGES, 0, address, (int) count, null);
    }

    public byte[] readMemory(final long address, final int length) throws StLinkException {
        return this.send(READ, 0, address, length, null);
    }

    /**
     * The probe checks a firmware header before anything is erased; a refused one throws.
     */
    public void checkFirmware(final byte[] header, final int length, final byte fileIndex)
            throws StLinkException {
        // The file index travels in the argument byte, and the header bytes go as the payload.
        this.send(CHECK_FIRMWARE, fileIndex, 0L, length, Arrays.copyOf(header, length));
    }

    private void readVersion() throws StLinkException {
        final ByteBuffer answer = this.answer(GET_VERSION, 0);
        final FirmwareVersion read = new FirmwareVersion();
        // Six version bytes come first, then vendor and product IDs as little-endian shorts. Those
        // shorts are kept signed, so 0x8000 and above read as negative.
        read.stlinkVersion = answer.get() & 0xFF;
        read.jtagVersion = answer.get() & 0xFF;
        read.swimVersion = answer.get() & 0xFF;
        read.extraVersion1 = answer.get() & 0xFF;
        read.extraVersion2 = answer.get() & 0xFF;
        read.extraVersion3 = answer.get() & 0xFF;
        read.vendorId = answer.getShort();
        read.productId = answer.getShort();
        this.version = read;
    }

    private ByteBuffer answer(final byte command, final int argument) throws StLinkException {
        // The reply is read little-endian from position 0.
        return ByteBuffer.wrap(this.send(command, argument, 0L, 0, null)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private byte[] send(final byte command, final int argument, final long address, final int length,
            final byte[] data) throws StLinkException {
        final ByteBuffer block = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Only bytes 0-9 are written, so bytes 10-15 stay zero from allocate. The argument keeps
        // its low 8 bits and the address its low 32 bits.
        block.put(command).put((byte) argument).putInt((int) address).putInt(length);
        // A null payload is sent as an empty array.
        return this.enumerator.sendCommand(this.index, block.array(), data == null ? new byte[0] : data);
    }
}
