/*
 * Loads a firmware resource from the classpath completely into memory, then serves it as a
 * buffered stream. open() must run first. readHeader() then takes the leading bytes the probe
 * checks, and size counts down the bytes still left to stream. Every failure is reported through
 * the UI and thrown as StLinkException 52.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.StLinkException;
import com.st.stlinkupgrade.app.UpgradeUI;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A firmware image read from the classpath. size counts the bytes still to stream.
 */
public final class FirmwareFile
{
    /**
     * Starts at the full byte count after open(); readHeader() lowers it by the header length.
     */
    public long size;
    public BufferedInputStream stream;
    public byte[] headerData;
    public int headerLength;

    private final UpgradeUI ui;
    private final String name;

    public FirmwareFile(final UpgradeUI ui, final String fileName) {
        this.ui = ui;
        this.name = fileName;
    }

    public void open() throws StLinkException {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The leading "/" makes the name absolute from the classpath root instead of relative to
        // this class's package.
        try (InputStream in = FirmwareFile.class.getResourceAsStream("/" + this.name)) {
            if (in == null) {
                this.ui.showMessage("Can not find firmware file " + this.name);
                throw new StLinkException(52L);
            }
            final byte[] buf = new byte[4096];
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                content.write(buf, 0, n);
            }
        } catch (IOException e) {
            this.ui.showMessage("Failure reading file " + this.name + ": " + e.getMessage());
            throw new StLinkException(52L);
        }
        // The whole content is buffered, so the size is known before streaming begins.
        this.size = content.size();
        this.stream = new BufferedInputStream(new ByteArrayInputStream(content.toByteArray()));
    }

    /**
     * Takes the first length bytes as the header that the probe checks.
     */
    public void readHeader(final long length) throws StLinkException {
        if (this.size < length) {
            this.ui.showMessage("Firmware file " + this.name + " is too short for its header");
            throw new StLinkException(52L);
        }
        // The cast assumes the header length fits in an int.
        this.headerLength = (int) length;
        this.headerData = new byte[this.headerLength];
        try {
            this.stream.read(this.headerData);
        } catch (IOException e) {
            this.ui.showMessage("Failure reading file " + this.name + ": " + e.getMessage());
            throw new StLinkException(52L);
        }
        // For example, a 10000-byte image with a 32-byte header leaves size at 9968.
        this.size -= length;
    }

    public void close() throws StLinkException {
        try {
            this.stream.close();
        } catch (IOException e) {
            throw new StLinkException(52L);
        }
    }
}
