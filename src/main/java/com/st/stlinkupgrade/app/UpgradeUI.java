/*
 * Parses the command line, then either lists the attached probes or upgrades the one given with
 * -sn, and returns the exit status that main passes to System.exit. Value options are decoded into
 * UpgradeSettings, and the flags and type are kept in locals for prepare(). The same UpgradeUI
 * instance goes to StLinkUpgrader, which reports through showMessage, startProgress and
 * advanceProgress. After upgrade() returns, run reads the progress counters back to decide
 * success. Exit status 2 means a usage error, 1 a refused or incomplete upgrade, and 0 success.
 */
package com.st.stlinkupgrade.app;

import com.st.stlinkinterface.DeviceEnumerator;
import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.core.StLinkUpgrader;
import com.st.stlinkupgrade.core.UpgradeSettings;

import java.io.PrintStream;

/**
 * The console start: lists the probes, or upgrades the one given with -sn.
 */
public final class UpgradeUI
{
    private static final String USAGE = "Usage: UpgradeUI [-sn ID [-type N] [-force_prog] [-details] [-param_read]\n"
            + "    [-usb_max_current mA] [-prod PRODUCT_ID LEVEL] [-msc_option BYTE] [-option_byte BYTE]\n"
            + "    [-option_string TEXT]]\n"
            + "Without -sn the probes are listed.";

    private final PrintStream out;
    /**
     * Stays -1 until startProgress is called, so run can tell an upgrade that never began counting
     * steps from one that finished them.
     */
    private int progressCount = -1;
    private int progress;

    public UpgradeUI(final PrintStream output) {
        this.out = output;
    }

    public void showMessage(final String msg) {
        this.out.println(msg);
    }

    public void startProgress(final int count) {
        this.progressCount = count;
        this.progress = 0;
    }

    public void advanceProgress() {
        ++this.progress;
        // Each step prints one line such as "Progress 3/5", counting up from the 0 set by
        // startProgress.
        this.out.println("Progress " + this.progress + "/" + this.progressCount);
    }

    public static void main(final String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * Returns the exit status: 0 only when the run did what was asked.
     */
    static int run(final String[] args, final PrintStream output) {
        final UpgradeUI ui = new UpgradeUI(output);
        final UpgradeSettings settings = new UpgradeSettings();
        String id = null;
        int type = 0;
        boolean forceProg = false;
        boolean details = false;
        boolean paramRead = false;
        try {
            // Each option that takes a value claims the next argument through ++i, so the loop
            // resumes after it.
            for (int i = 0; i < args.length; ++i) {
                switch (args[i]) {
                    case "-sn":
                        id = value(args, ++i);
                        break;
                    case "-type":
                        // Integer.decode takes "4", "0x4" or "-4", and a leading 0 reads as octal.
                        // A malformed number throws NumberFormatException, which is an
                        // IllegalArgumentException, so the catch below reports it like an unknown
                        // option.
                        type = Integer.decode(value(args, ++i));
                        break;
                    case "-force_prog":
                        forceProg = true;
                        break;
                    case "-details":
                        details = true;
                        break;
                    case "-param_read":
                        paramRead = true;
                        break;
                    case "-usb_max_current":
                        settings.setUsbMaxCurrent(Integer.decode(value(args, ++i)));
                        break;
                    case "-prod":
                        // -prod takes two values: the product ID and then the level. shortValue
                        // keeps the low 16 bits, so 0x13748 becomes 0x3748.
                        settings.setProductId(Integer.decode(value(args, ++i)).shortValue());
                        settings.setProdLevel(Integer.decode(value(args, ++i)));
                        break;
                    case "-msc_option":
                        // byteValue keeps the low 8 bits, so 0x157 is stored as 0x57.
                        settings.setMscOption(Integer.decode(value(args, ++i)).byteValue());
                        break;
                    case "-option_byte":
                        settings.setOptionByte(Integer.decode(value(args, ++i)).byteValue());
                        break;
                    case "-option_string":
                        settings.setOptionString(value(args, ++i));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown option " + args[i]);
                }
            }
        } catch (IllegalArgumentException e) {
            output.println(e.getMessage());
            output.println(USAGE);
            // A usage error returns 2 before any probe is touched.
            return 2;
        }

        final DeviceEnumerator enumerator = new DeviceEnumerator();
        final StLinkUpgrader upgrader = new StLinkUpgrader(ui, enumerator, settings);
        if (id == null) {
            final STLinkDevInfo info = new STLinkDevInfo();
            // One STLinkDevInfo is refilled for each index. Only entries for which getDeviceInfo
            // returns 1 are printed.
            for (int i = 0; i < enumerator.getDeviceCount(); ++i) {
                if (enumerator.getDeviceInfo(0, i, info) == 1L) {
                    // The in-use flag is set before the upgrader is printed, so its text can mark
                    // a probe that is in use, as in "ST-Link (in use)".
                    upgrader.setInUse(info.m_inUse);
                    output.println(info.m_enumUniqueID + "  " + upgrader);
                }
            }
            // Listing returns 0 even when no probe is found.
            return 0;
        }
        try {
            upgrader.prepare(id, true, type, forceProg, details, paramRead);
            // A probe that prepare() found unfit leaves the upgrader not ready, which gives exit
            // status 1.
            if (!upgrader.isReady()) {
                return 1;
            }
            output.println("Current version: " + describe(upgrader.currentDeviceInfo()));
            output.println("Target version:  " + describe(upgrader.getTargetInfo()));
            upgrader.requestType(type);
            upgrader.upgrade();
            // Success needs counting to have started and every step to have advanced. For example,
            // 5 of 5 gives 0, while 4 of 5 or no count at all gives 1.
            return ui.progressCount >= 0 && ui.progress == ui.progressCount ? 0 : 1;
        } catch (StLinkException e) {
            // A StLinkException becomes status 1. Other exceptions propagate, but the finally
            // block still closes the upgrader.
            return 1;
        } finally {
            upgrader.close();
        }
    }

    /**
     * i is already advanced past the option, so args[i - 1] is the option itself. For {"-sn"}, i
     * is 1, which equals the length, and the message reads "Missing value after -sn".
     */
    private static String value(final String[] args, final int i) {
        if (i >= args.length) {
            throw new IllegalArgumentException("Missing value after " + args[i - 1]);
        }
        return args[i];
    }

    /**
     * The three extra fields are joined with dots, e.g. "extra 7.0.1".
     */
    private static String describe(final FirmwareVersion version) {
        return "stlink " + version.stlinkVersion + ", jtag " + version.jtagVersion
                + ", swim " + version.swimVersion + ", extra " + version.extraVersion1
                + "." + version.extraVersion2 + "." + version.extraVersion3;
    }
}
