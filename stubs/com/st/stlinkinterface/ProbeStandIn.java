/*
 * Stand-in for the USB probe itself (a device, not to be had here). It is described by a
 * properties file (see stubs/probes/) and keeps its flash in a file of the same name ending in
 * .flash, so that what one run writes the next run reads. It answers the command blocks that
 * StLinkDevice sends, and no others: byte 0 the command, byte 1 an argument, bytes 2-5 an address
 * and bytes 6-9 a length, both little-endian. No timing, no USB detail.
 */
package com.st.stlinkinterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

final class ProbeStandIn
{
    private static final long FLASH_BASE = 0x8000000L;
    private static final int PAGE_SIZE = 1024;
    // Code for a command that the probe refuses in its state, or for a range outside its flash.
    private static final long REFUSED = 50L;

    private final Properties description = new Properties();
    private final File flashFile;
    private byte[] flash;
    private boolean dfuMode;
    private boolean open;

    ProbeStandIn(final File file) {
        try (InputStream in = new FileInputStream(file)) {
            this.description.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.flashFile = new File(file.getPath().replaceAll("\\.probe$", ".flash"));
        this.dfuMode = Boolean.parseBoolean(this.description.getProperty("dfu"));
    }

    String getSerial() {
        return this.description.getProperty("uniqueId");
    }

    short getProductId() {
        return (short) this.number("productId");
    }

    boolean isInUse() {
        return Boolean.parseBoolean(this.description.getProperty("inUse"));
    }

    void open() throws StLinkException {
        if (this.isInUse()) {
            throw new StLinkException(28L);
        }
        this.open = true;
    }

    void close() {
        this.open = false;
    }

    byte[] answer(final byte[] command, final byte[] dataOut) throws StLinkException {
        if (!this.open) {
            throw new StLinkException(REFUSED);
        }
        final ByteBuffer cmd = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        final long address = cmd.getInt(2) & 0xFFFFFFFFL;
        final int length = cmd.getInt(6);
        final ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        if (command[0] > 0x03 && command[0] != 0x0B && !this.dfuMode) {
            throw new StLinkException(REFUSED);
        }
        switch (command[0]) {
            case 0x01: // version
                out.put((byte) this.number("stlinkVersion")).put((byte) this.number("jtagVersion"))
                        .put((byte) this.number("swimVersion")).put((byte) this.number("extraVersion1"))
                        .put((byte) this.number("extraVersion2")).put((byte) this.number("extraVersion3"))
                        .putShort((short) this.number("vendorId")).putShort(this.getProductId());
                break;
            case 0x02: // DFU state
                out.put((byte) (this.dfuMode ? 1 : 0));
                break;
            case 0x03: // GoToUsbLoader: restarts in the loader and leaves the USB bus
            case 0x0B: // leave DFU: restarts the firmware
                if (this.dfuMode == (command[0] == 0x03)) {
                    throw new StLinkException(REFUSED);
                }
                this.dfuMode = command[0] == 0x03;
                this.open = false;
                break;
            case 0x04: // DFU status
                final byte[] serial = this.serialBytes();
                out.putShort((short) this.number("flashSize")).put((byte) this.number("dfuVersion"))
                        .putShort((short) this.number("chipId")).put((byte) this.number("hwType"))
                        .put((byte) this.number("minToolVersion")).put((byte) this.number("firmwareCode"))
                        .put((byte) serial.length).put(serial);
                break;
            case 0x05: // DFU details
                out.put((byte) this.number("loaderMajor")).put((byte) this.number("loaderMinor"))
                        .put((byte) this.number("dfuFlags"));
                break;
            case 0x06: // write, erasing the range first when byte 1 is set
                final int start = this.offset(address, length);
                for (int k = 0; k < length; ++k) {
                    final byte old = command[1] != 0 ? (byte) 0xFF : this.flash[start + k];
                    this.flash[start + k] = (byte) (old & dataOut[k]);
                }
                this.store();
                break;
            case 0x07: // erase
                Arrays.fill(this.flash, this.offset(address, length), this.offset(address, length) + length,
                        (byte) 0xFF);
                this.store();
                break;
            case 0x08: // page erase, length counts pages
                final int first = this.offset(address, length * PAGE_SIZE);
                Arrays.fill(this.flash, first, first + length * PAGE_SIZE, (byte) 0xFF);
                this.store();
                break;
            case 0x09: // read
                final int from = this.offset(address, length);
                return Arrays.copyOfRange(this.flash, from, from + length);
            case 0x0A: // firmware header check: erased or empty data is no firmware header
                if (dataOut.length == 0 || isFilled(dataOut, (byte) 0xFF) || isFilled(dataOut, (byte) 0)) {
                    throw new StLinkException(REFUSED);
                }
                break;
            default:
                throw new StLinkException(REFUSED);
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private int number(final String key) {
        return Integer.decode(this.description.getProperty(key, "0").trim());
    }

    private byte[] serialBytes() {
        final String serial = this.getSerial();
        final byte[] bytes = new byte[serial.length() / 2];
        for (int k = 0; k < bytes.length; ++k) {
            bytes[k] = (byte) Integer.parseInt(serial.substring(2 * k, 2 * k + 2), 16);
        }
        return bytes;
    }

    private static boolean isFilled(final byte[] data, final byte value) {
        for (final byte b : data) {
            if (b != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the flash (erased when no file holds it yet) and gives the range's offset in it.
     */
    private int offset(final long address, final int length) throws StLinkException {
        final int size = this.number("flashSize") * 1024;
        if (this.flash == null) {
            this.flash = new byte[size];
            Arrays.fill(this.flash, (byte) 0xFF);
            if (this.flashFile.exists()) {
                try {
                    final byte[] saved = Files.readAllBytes(this.flashFile.toPath());
                    System.arraycopy(saved, 0, this.flash, 0, Math.min(size, saved.length));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        if (address < FLASH_BASE || length < 0 || address - FLASH_BASE + length > size) {
            throw new StLinkException(REFUSED);
        }
        return (int) (address - FLASH_BASE);
    }

    private void store() {
        try {
            Files.write(this.flashFile.toPath(), this.flash);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
