package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.DeviceEnumerator;
import com.st.stlinkinterface.StLinkException;
import com.st.stlinkupgrade.app.UpgradeUI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.rules.TemporaryFolder;

/**
 * A rule that copies the sample probes of stubs/probes into a fresh folder, points the stand-in at
 * it and runs StLinkUpgrader as the console start joins it, keeping what it prints.
 */
public final class SampleProbes extends TemporaryFolder
{
    /**
     * Root of the fresh folder; set in before(), so null until the rule has run.
     */
    public File folder;
    /**
     * Every upgrader this rule makes prints here, so the buffer holds all runs of a test, and a
     * contains() check can match output from an earlier run.
     */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final UpgradeUI ui = new UpgradeUI(new PrintStream(this.printed, true));
    public UpgradeSettings settings = new UpgradeSettings();
    public DeviceEnumerator enumerator;
    public StLinkUpgrader upgrader;

    @Override
    protected void before() throws Throwable {
        // Creates the root folder, which getRoot() needs.
        super.before();
        this.folder = this.getRoot();
        // The path is relative, so tests must run with the project folder as working directory.
        for (final File sample : new File("stubs/probes").listFiles((d, name) -> name.endsWith(".probe"))) {
            Files.copy(sample.toPath(), new File(this.folder, sample.getName()).toPath());
        }
        // Must be set before any DeviceEnumerator is built, because its constructor reads the
        // property.
        System.setProperty("stlink.probes", this.folder.getPath());
    }

    /**
     * Writes probe name: the sample's description with its own ID and the given key=value changes.
     */
    public void add(final String name, final String sample, final String... changes) throws IOException {
        final Properties description = new Properties();
        try (InputStream in = new FileInputStream(new File(this.folder, sample + ".probe"))) {
            description.load(in);
        }
        // The 32-bit hash, taken unsigned and padded to 32 hex digits: "a" hashes to 97 and gives
        // 30 zeros then "61". Names with equal hashes get the same ID.
        description.setProperty("uniqueId", String.format("%032X", name.hashCode() & 0xFFFFFFFFL));
        for (final String change : changes) {
            // Each change is key=value, split at "=".
            description.setProperty(change.split("=")[0], change.split("=")[1]);
        }
        try (OutputStream out = new FileOutputStream(new File(this.folder, name + ".probe"))) {
            description.store(out, null);
        }
    }

    public String serial(final String name) throws IOException {
        final Properties description = new Properties();
        try (InputStream in = new FileInputStream(new File(this.folder, name + ".probe"))) {
            description.load(in);
        }
        return description.getProperty("uniqueId");
    }

    /**
     * A new upgrader on the probes as they are described now.
     */
    public StLinkUpgrader newUpgrader() {
        // A new enumerator rereads the folder, so it sees probes added since and flash written by
        // earlier runs. Settings are taken now, so replace them before this call.
        this.enumerator = new DeviceEnumerator();
        this.upgrader = new StLinkUpgrader(this.ui, this.enumerator, this.settings);
        return this.upgrader;
    }

    /**
     * Prepares probe name with an explicit type, as the console start does.
     */
    public void prepare(final String name, final int type, final boolean force) throws IOException {
        this.newUpgrader().prepare(this.serial(name), true, type, force, true, true);
    }

    /**
     * Prepares probe name and closes it again; returns the error code, 0 when it got ready.
     */
    public long refusal(final String name, final int type) throws IOException {
        return this.refusalOf(this.serial(name), type);
    }

    public long refusalOf(final String id, final int type) {
        try {
            this.newUpgrader().prepare(id, true, type, false, true, true);
            return 0L;
        } catch (Exception e) {
            return ((StLinkException) e).getErrorCode();
        } finally {
            // Runs when prepare fails too, so the probe is closed before the next run opens it.
            this.upgrader.close();
        }
    }

    /**
     * Prepares and upgrades probe name, then closes it.
     */
    public void upgrade(final String name, final int type) throws Exception {
        try {
            this.prepare(name, type, true);
            this.upgrader.requestType(type);
            this.upgrader.upgrade();
        } finally {
            this.upgrader.close();
        }
    }

    public byte[] flash(final String name) throws IOException {
        // Throws when no write or erase ever reached this probe.
        return Files.readAllBytes(new File(this.folder, name + ".flash").toPath());
    }

    public String printed() {
        return this.printed.toString();
    }
}
