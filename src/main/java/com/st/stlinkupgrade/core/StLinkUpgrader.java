/*
 * Upgrades a device's firmware through its DFU loader and reports most problems as UI messages
 * plus a numeric StLinkException. prepare() must run first. It finds the device by enumerator ID,
 * opens it, switches it into DFU mode when needed and checks loader version, chip, hardware type
 * and flash size. It then reads the stored settings and works out firmwareType, variantFlag, mode,
 * optionByte, targetInfo and needsFix. requestType() chooses the type that upgrade() uses.
 * upgrade() writes a header or parameter block, the image file(s) in 3072-byte blocks and finally
 * a marker word, advancing the UI progress once per write. close() reconnects out of DFU mode when
 * this object entered it, then closes the device.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.DeviceEnumerator;
import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkinterface.MessageReporter;
import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.app.UpgradeUI;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StLinkUpgrader implements MessageReporter
{
    /**
     * Only stored and returned through setDeviceId/getDeviceId; prepare() takes its ID as a
     * parameter instead.
     */
    private String deviceId = "";
    /**
     * Cleared at the start of prepare() and by reconnect(); set only as the last step of a
     * prepare() that passed every check.
     */
    private boolean ready;
    /**
     * True only while upgrade() is between its size checks and its last write; each early return
     * clears it again.
     */
    private boolean upgrading;
    private String deviceName = "ST-Link";
    private boolean inUse;
    /**
     * Holds 0 to 4. It comes from modeForProduct or optionToMode in prepare(), and upgrade() turns
     * it back into the option byte it stores in settings.
     */
    private int mode;
    private boolean keepFlag = false;
    private boolean optionFlag = false;
    /**
     * 0xFF and 0xFE are pass-through values that the option getters and setter never mask; 0xFE is
     * the value before prepare() or setOptionByte runs.
     */
    private byte optionByte = (byte) 0xFE;
    private boolean storeFlag = false;
    private String optionString = "";
    /**
     * -1 means no level. prepare() loads it from settings, and validateSettings compares it with
     * the level that the firmware type and hardware type require.
     */
    private int prodLevel;
    private int storedProdLevel;
    /**
     * Counted in units of 1024 bytes, as the shifts by 10 in upgrade() show; on DFU v2 a flag bit
     * can override it to 128.
     */
    private int flashSize = 0;
    /**
     * Bytes held back from the image size limit on DFU v2; it is either 0 or 20480, chosen by flag
     * bit 1 in prepare().
     */
    private int reservedSize = 0;
    /**
     * Set for the firmware-code cases listed second in each pair; upgrade() then adds 2 to the
     * command byte.
     */
    private boolean variantFlag;
    /**
     * Decided at the end of prepare(); on DFU below v3, upgrade() then writes the parameter block
     * a second time.
     */
    private boolean needsFix;
    /**
     * Set only after goToUsbLoader succeeds, so close() tries to reconnect out of DFU mode only
     * for a device this object switched over itself.
     */
    private boolean hasGotoUsb = false;

    /**
     * Maps a USB product ID to mode 1, 2 or 3 through fixed ID lists, and maps any ID not listed
     * to 4. For example 0x3748 gives 2 and 0x1234 gives 4. buildTargetInfo reuses this result to
     * pick its base versions.
     */
    public static int modeForProduct(final short product) {
        int m = 0;
        if (product == 0x3744) {
            m = 1;
        } else if (product == 0x3748 || product == 0x374A || product == 0x374B
                || product == 0x3752) {
            m = 2;
        } else if (product == 0x374D || product == 0x374E || product == 0x374F
                || product == 0x3753 || product == 0x3754) {
            m = 3;
        } else {
            m = 4;
        }
        return m;
    }

    private UpgradeUI ui;
    private DeviceEnumerator enumerator;
    private StLinkDevice device;
    /**
     * 0 until prepare() decodes the firmware code byte; 1 marks a blank device, and 2 to 10 pick
     * the image file and command in upgrade().
     */
    private int firmwareType;
    /**
     * Written by requestType() and read only by upgrade(); 0 or 1 there means keep the detected
     * type.
     */
    private int requestedType;
    private FirmwareVersion targetInfo;
    private FirmwareVersion deviceInfo;
    private UpgradeSettings settings;

    /**
     * Only builds state; nothing touches the device until prepare() opens it through the
     * StLinkDevice made here over the same enumerator.
     */
    public StLinkUpgrader(final UpgradeUI ui, final DeviceEnumerator enumerator, final UpgradeSettings settings) {
        this.ui = ui;
        this.enumerator = enumerator;
        this.device = new StLinkDevice(this.enumerator);
        this.firmwareType = 0;
        this.requestedType = 0;
        this.settings = settings;
        this.ready = false;
        this.upgrading = false;
        this.inUse = false;
        this.variantFlag = false;
        this.needsFix = false;
        this.mode = 0;
        this.keepFlag = false;
        this.optionFlag = false;
        this.storeFlag = false;
        this.prodLevel = -1;
        this.storedProdLevel = -1;
    }

    /**
     * Two independent try blocks, so a failure while leaving DFU mode is reported and the device
     * is still closed.
     */
    public final void close() {
        try {
            if (this.device != null) {
                // The DFU state is read again first because the device may already have left DFU
                // mode by itself.
                if (this.device.isOpen() && this.hasGotoUsb) {
                    this.device.readDfuState();
                    if (this.device.isInDfuMode()) {
                        try {
                            // An interruption is only logged; the reconnect still runs.
                            Thread.sleep(1L);
                        } catch (InterruptedException inte) {
                            Logger.getLogger(UpgradeUI.class.getName()).log(Level.SEVERE, null, inte);
                        }
                        // reconnect() rethrows failures unchecked, and a StLinkException raised
                        // there still lands in the catch below at run time.
                        this.reconnect(true);
                    }
                }
            }
        } catch (StLinkException stde) {
            this.report("Error when leaving upgrade mode: 0x"
                    + Long.toHexString(stde.getErrorCode()));
        }
        // No null check here, unlike the block above; the constructor always sets device, so it is
        // only null if it was cleared some other way.
        try {
            this.device.close();
        } catch (StLinkException stde) {
            this.report("Error during close: 0x" + Long.toHexString(stde.getErrorCode()));
        }
    }

    /**
     * Every message from the upgrade logic goes straight to the UI, so the wording here is what
     * the user sees.
     */
    @Override
    public final void report(final String msg) {
        this.ui.showMessage(msg);
    }

    /**
     * Returns null while the device is closed, even if an earlier prepare() filled deviceInfo.
     */
    public final FirmwareVersion currentDeviceInfo() {
        FirmwareVersion infos = null;
        if (this.device.isOpen()) {
            infos = this.deviceInfo;
        }
        return infos;
    }

    public final FirmwareVersion getTargetInfo() {
        return this.targetInfo;
    }

    public final int getFirmwareType() {
        return this.firmwareType;
    }


    public final int getMode() {
        return this.mode;
    }

    public final void setMode(final int m) {
        this.mode = m;
    }

    /**
     * True for mode 2 or 4, the two modes that upgrade() turns into option bytes 0x56 and 0x57.
     */
    public static boolean isModeTwoOrFour(final int m) {
        boolean res = false;
        if (m == 2 || m == 4) {
            res = true;
        }

        return res;
    }

    /**
     * Mode 4 is the only value below 5 that this leaves out; mode 2 is also excluded, so this is
     * not the exact opposite of isModeTwoOrFour.
     */
    public static boolean isModeZeroOneThree(final int m) {
        boolean res = false;
        if (m == 3 || m == 1 || m == 0) {
            res = true;
        }

        return res;
    }

    public final boolean isKeepFlag() {
        return keepFlag;
    }

    public final boolean isOptionFlag() {
        return optionFlag;
    }

    public final boolean isStoreFlag() {
        return storeFlag;
    }

    /**
     * Reads the hardware type twice, and both reads go to the device object's stored value;
     * prepare() and validateSettings rely on this for DFU v3+ devices.
     */
    private boolean hasHwTypeOneOrThree() {
        boolean res = false;
        if (this.device.getHwType() == 1
                || this.device.getHwType() == 3) {
            res = true;
        }

        return res;
    }

    /**
     * Validates the device and derives all the state that upgrade() needs, in a fixed order:
     * locate, open, enter DFU, check the hardware, read settings, decode the firmware type, then
     * check versions. Any failure either throws through sneakyThrow or, for a settings read error
     * only, returns normally with ready still false, so callers must check isReady().
     */
    public final void prepare(final String inId, final boolean upgradeWithExplicitType,
            final int fwType,
            final boolean forceProg, final boolean details, final boolean paramRead) {
        try {
            this.ready = false;
            // A null ID fails at once with code 20, before any enumeration.
            if (inId == null) {
                throw new StLinkException(20L);
            }
            final STLinkDevInfo info = new STLinkDevInfo();
            int i = 0;

            // Walks the enumerator indices, skips entries whose info read does not return 1, and
            // stops at the first unique ID that matches. i then becomes the open index; if nothing
            // matched, i equals the device count.
            while (i < this.enumerator.getDeviceCount()) {
                if (this.enumerator.getDeviceInfo(0, i, info) != 1L) {
                    ++i;
                    continue;
                }

                if (info.m_enumUniqueID.equals(inId)) {
                    break;
                }

                ++i;
            }
            if (i >= this.enumerator.getDeviceCount()) {
                this.report("Can not find device on system with ID = " + inId);
                throw new StLinkException(20L);
            }

            // The first open passes true; if it fails for any reason the open is retried with
            // false, and only the second failure is reported and rethrown.
            try {
                this.device.open(0, i, true);
            } catch (StLinkException e) {
                try {
                    this.device.open(0, i, false);
                } catch (StLinkException stde) {
                    if (stde.getErrorCode() == 27L) {
                        String specific = "";
                        // Only product 0x3744 gets the extra platform text; info here is the entry
                        // that matched the ID.
                        if (info.m_productId == 0x3744) {
                            specific = " (ST-Link/V1";
                            if (this.enumerator.getPlatformName() != null) {
                                specific = specific + " on " + this.enumerator.getPlatformName();
                            }
                            specific = specific + ")";
                        }
                        this.report("ST-Link board not supported on the current platform" + specific);
                    } else if (stde.getErrorCode() == 28L) {
                        this.report("Access to ST-Link was denied by the system. Ensure it is not already in use, "
                                + "and that you have enough rights.");
                    } else {
                        this.report(
                                "Error connecting to device " + this.toString()
                                + " (error 0x" + Long.toHexString(stde.getErrorCode()) + "); "
                                + "check the USB connection and refresh the device list");
                    }
                    throw stde;
                }
            }
            final FirmwareVersion devInfo = this.device.getVersion();

            this.device.readDfuState();

            // Switching to the USB loader is tried only on hardware new enough for it. For example
            // stlinkVersion 2 with jtag 17 and swim 7 qualifies, while jtag 17 with swim 6 does
            // not and falls through to the DFU check below.
            if (!this.device.isInDfuMode()) {
                if (devInfo.stlinkVersion > 2
                        || devInfo.stlinkVersion == 2 && (devInfo.jtagVersion >= 18 || devInfo.swimVersion >= 7)) {
                    try {
                        // Errors from the switch are turned into messages but not rethrown;
                        // whether the switch worked is decided by the DFU state read afterwards.
                        this.device.goToUsbLoader();
                        this.hasGotoUsb = true;
                    } catch (StLinkException stde) {
                        if (stde.getErrorCode() == 2L) {
                            this.report("ST-Link DLL error. Check software installation.");
                        } else if (stde.getErrorCode() == 4L) {
                            this.report("No ST-Link found after GoToUsbLoader command. "
                                    + "Wait for the end of USB enumeration then try again.");
                        } else if (stde.getErrorCode() == 50L) {
                            this.report("Error in GoToUsbLoader command. Ensure the hardware is recent "
                                    + "enough for the software. Try to restart it.");
                        } else if (stde.getErrorCode() == 33L) {
                            this.report("Error after GoToUsbLoader command. Ensure the hardware is recent "
                                    + "enough for the software. Try to restart it.");
                        } else if (stde.getErrorCode() == 51L) {
                            // no message
                        } else if (stde.getErrorCode() == 28L) {
                            this.report("Access to ST-Link was denied by the system. Ensure it is not already in use, "
                                    + "and that you have enough rights.");
                        } else if (stde.getErrorCode() == 29L) {
                            this.report("Error during ST-Link devices enumeration. Check the USB connection and refresh "
                                    + "the device list.");
                        } else {
                            this.report("Unexpected error during opening ("
                                    + stde.getErrorCode() + ").");
                        }
                    }
                    this.device.readDfuState();
                }
            }

            // Reached both when the switch was not tried and when it failed; close() runs before
            // the throw so the handle is released.
            if (!this.device.isInDfuMode()) {
                this.report("ST-Link is not in the DFU mode. Please restart it.");
                this.close();
                throw new StLinkException(50L);
            }

            // Refreshes the DFU status before any loader field is used; the flash size, DFU
            // version, chip ID and hardware type getters below depend on it.
            this.device.readDfuStatus((byte) 2);

            this.flashSize = this.device.getFlashSize();
            // Minimum flash size depends on the loader generation: DFU v2 and below need 64, and
            // v3 and above need 512. So 256 passes on v2 and fails on v3.
            if ((this.device.getDfuVersion() <= 2 && this.flashSize < 64)
                    || (this.device.getDfuVersion() >= 3 && this.flashSize < 512)) {
                this.report("Unexpected flash size for ST-Link micro. "
                        + "Don't know how to upgrade.");
                throw new StLinkException(52L);
            }

            if (this.device.getDfuVersion() >= 3) {
                // On DFU v3+ only two chip IDs pass: 0x0452 with hardware type 0, 1 or 3, or
                // 0x0450 with hardware type 0. Then the minimum tool version must be at most 2,
                // and 0x0450 also needs at least 2048 of flash.
                if ((this.device.getChipId() != 0x0452 && this.device.getChipId() != 0x0450)
                        || (this.device.getChipId() == 0x0452 && !this.hasHwTypeOneOrThree()
                        && this.device.getHwType() != 0)
                        || (this.device.getChipId() == 0x0450 && this.device.getHwType() != 0)) {
                    this.report("STLink hardware probably too recent for this upgrade version. "
                            + "Please, use new tool version from st.com.");
                    throw new StLinkException(52L);
                } else if (this.device.getMinToolVersion() > 2) {
                    this.report("STLink hardware requires a more recent upgrade version. "
                            + "Please, use new tool version from st.com.");
                    throw new StLinkException(52L);
                } else if ((this.device.getChipId() == 0x0450) && this.flashSize < 2048) {
                    this.report("Unexpected flash size for ST-Link micro. "
                            + "Don't know how to upgrade.");
                    throw new StLinkException(52L);
                }
            }

            // On DFU v2 the detail flags override earlier values. Bit 0 forces flashSize to 128,
            // and bit 1 sets the 20480-byte reserve that upgrade() subtracts from the image limit;
            // both are decided before the size checks there.
            if (this.device.getDfuVersion() == 2) {
                this.device.readDfuDetails();
                if ((this.device.getDfuFlags() & 0x01) == 0x01) {
                    this.flashSize = 128;
                }

                if ((this.device.getDfuFlags() & 0x02) == 0x02) {
                    this.reservedSize = 20480;
                } else {
                    this.reservedSize = 0;
                }
            }

            if (details) {
                if (this.device.getDfuVersion() >= 2) {
                    this.device.readDfuDetails();
                    if (this.device.getDfuVersion() >= 3) {
                        this.report("DFU v" + this.device.getDfuVersion()
                                + ", (v"
                                + this.device.getLoaderMajorVersion()
                                + "." + this.device.getLoaderMinorVersion()
                                + " flags:"
                                + this.device.getDfuFlags() + ")"
                                + " HwType:" + this.device.getHwType()
                                + " MinToolVer:" + this.device.getMinToolVersion());
                    } else {
                        this.report("DFU v" + this.device.getDfuVersion()
                                + ", (v"
                                + this.device.getLoaderMajorVersion()
                                + "." + this.device.getLoaderMinorVersion()
                                + " flags:"
                                + this.device.getDfuFlags() + ")");
                    }
                } else {
                    this.report("DFU v" + this.device.getDfuVersion());
                }
            }

            // A settings read failure ends prepare() with a message but no exception, leaving
            // ready false.
            try {
                this.settings.readFrom(this.device);
            } catch (StLinkException stde) {
                this.report("Error getting previous values of parameters "
                        + "(USB max current, volume name).");
                return;
            }

            if (paramRead) {
                this.report(this.settings.describe());
            }
            // On DFU v4+ without a prod parameter, the mode comes from the product ID stored in
            // the loader instead of the live one.
            if (this.device.getDfuVersion() >= 4 && !this.settings.hasProdParameter()) {
                this.mode = modeForProduct(this.settings.getStoredProductId());
            } else {
                this.mode = modeForProduct(this.settings.getProductId());
            }
            this.keepFlag = this.settings.getKeepFlag();
            this.prodLevel = this.settings.getProdLevel();
            // The effective level is the higher of the current and stored levels on DFU v4+. For
            // example current 1 and stored 2 gives 2, which passes, while anything above 2 is
            // rejected below.
            int prod = this.prodLevel;

            if (this.device.getDfuVersion() >= 4) {
                this.storedProdLevel = this.settings.getStoredProdLevel();
                if (prod < this.storedProdLevel) {
                    prod = this.storedProdLevel;
                }

            }
            if (prod > 2) {
                this.report("STLink requires a more recent upgrade version. "
                        + "Please, use new tool version from st.com.");
                throw new StLinkException(52L);
            }

            // Clears the requested level and blank flag; validateSettings and upgrade() set them
            // again only when the chosen type needs them.
            this.settings.setProdLevel(-1);
            this.settings.setBlankProgramming(false);
            this.variantFlag = false;


            // the firmware code byte is an ASCII letter
            switch ((byte) this.device.firmwareCode) {
                // Each code value maps to a type, and some also set variantFlag. A code not listed
                // leaves firmwareType as it was, and the 0 check below catches a device whose type
                // was never decoded.
                case (byte) 0xff:
                    this.firmwareType = 1;
                    break;

                case 0x41:
                    this.firmwareType = 6;
                    break;

                case 0x42:
                    this.firmwareType = 5;
                    break;

                case 0x43:
                    this.firmwareType = 6;
                    this.variantFlag = true;
                    break;

                case 0x44:
                    this.firmwareType = 5;
                    this.variantFlag = true;
                    break;

                case 0x45:
                    this.firmwareType = 7;
                    break;

                case 0x46:
                    this.firmwareType = 9;
                    break;

                case 0x47:
                    this.firmwareType = 8;
                    break;

                case 0x4a:
                    this.firmwareType = 2;
                    break;

                case 0x4C:
                    this.firmwareType = 2;
                    this.variantFlag = true;
                    break;

                case 0x4D:
                    this.firmwareType = 4;
                    break;

                case 0x4F:
                    this.firmwareType = 4;
                    this.variantFlag = true;
                    break;

                case 0x50:
                    this.firmwareType = 10;
                    break;

                case 0x53:
                    this.firmwareType = 3;
                    break;

                case 0x55:
                    this.firmwareType = 3;
                    this.variantFlag = true;
                    break;
            }
            // This product/version pair overrides the decoded type with 5 whatever the code byte
            // said.
            if (this.device.getVersion().productId == 0x374B && this.device.getVersion().jtagVersion == 0x3f) {
                this.firmwareType = 5;
            }

            // Product 0x3748 is accepted only with DFU loader v1 or v2.
            if (this.device.getVersion().productId == 0x3748
                    && (this.device.getDfuVersion() != 1 && this.device.getDfuVersion() != 2)) {
                this.report("Old firmware loader detected on ST-Link/V2.\r\nFor full "
                        + "operation (especially SWV support), please contact ST for upgrading.");
                throw new StLinkException(52L);
            }

            if (this.firmwareType == 0) {
                this.report("The content of the ST-Link is corrupt.");
                throw new StLinkException(52L);
            }

            // From here on deviceInfo holds the version read from the device; for a blank device
            // its fields are zeroed below so later version checks treat it as having nothing
            // installed.
            this.deviceInfo = this.device.getVersion();

            if (this.firmwareType == 1) {
                this.deviceInfo.stlinkVersion = 0;
                this.deviceInfo.jtagVersion = 0;
                this.deviceInfo.swimVersion = 0;
                this.deviceInfo.extraVersion1 = 0;
                this.deviceInfo.extraVersion2 = 0;
                this.deviceInfo.extraVersion3 = 0;

                // A blank device can only be programmed with an explicit, nonzero type, and on DFU
                // v4+ only with a prod parameter; the given type then replaces type 1.
                if (!upgradeWithExplicitType) {
                    this.report("Unknown firmware type. Don't know how to upgrade.");
                    throw new StLinkException(52L);
                }

                if (this.device.getDfuVersion() >= 4 && !this.settings.hasProdParameter()) {
                    this.report("ST-Link is blank. Missing prod parameter.");
                    throw new StLinkException(20L);
                }

                if (fwType == 0) {
                    this.report("ST-Link is blank. You must choose which firmware "
                            + "to program.");
                    throw new StLinkException(52L);
                }
                this.firmwareType = fwType;

                this.validateSettings();

            } else if (upgradeWithExplicitType) {
                // A mismatched explicit type is tolerated only when fwType is 0 or the device
                // reports jtag version 63; otherwise prepare() refuses.
                if (this.firmwareType != fwType) {
                    if (fwType != 0 && this.deviceInfo.jtagVersion != 63) {
                        this.report("The specified firmware type does not match the detected one: can not update.");
                        throw new StLinkException(52L);
                    }

                }

                this.validateSettings();

                // For types 5, 7 and 9, the requested storage option 0x56 or 0x4D is refused when
                // the device is in mode 4, or for type 5 when settings report msc always off. Any
                // option other than -1 then resets mode through optionToMode.
                if (this.firmwareType == 9 || this.firmwareType == 7
                        || this.firmwareType == 5) {
                    if (this.settings.getMscOption() == 0x56 || this.settings.getMscOption() == 0x4D) {
                        if (this.mode == 4
                                || (this.firmwareType == 5 && this.settings.isMscAlwaysOff())) {
                            this.report("Cannot change dynamic option ST-Link that is already programmed with mscAllwaysOff option.");
                            throw new StLinkException(52L);
                        }

                    }

                    if (this.settings.getMscOption() != -1) {
                        this.mode = optionToMode(this.settings.getMscOption());
                    }

                }
            } else if (this.mode != 4 && this.firmwareType == 5
                    && this.settings.isMscAlwaysOff()) {
                // Without an explicit type, a type 5 device with msc always off is forced into
                // mode 4, the mode that upgrade() turns into option byte 0x57.
                this.mode = 4;
            }

            // optionFlag is true only for type 7 when settings report no option as set.
            this.optionFlag = false;
            if ((!this.settings.isOptionSet()) && this.firmwareType == 7) {
                this.optionFlag = true;
            }

            // The option byte source depends on how prepare() was called: an explicit upgrade
            // takes the requested byte, older loaders take the live byte, and DFU v4+ takes the
            // stored byte.
            if (upgradeWithExplicitType) {
                this.optionByte = this.settings.getRequestedOptionByte();
            } else if (this.device.getDfuVersion() < 4) {
                this.optionByte = this.settings.getOptionByte();
            } else {
                this.optionByte = this.settings.getStoredOptionByte();
            }

            // The option string is carried over only for an upgrade that keeps the detected type
            // on DFU v4+.
            this.storeFlag = false;
            if (!upgradeWithExplicitType && this.settings.hasOptionString() && this.device.getDfuVersion() >= 4) {
                this.storeFlag = true;
                this.optionString = this.settings.getOptionString();
            }

            // Built after firmwareType is final, so the version check below compares against the
            // versions for the type that will actually be written.
            this.targetInfo = this.buildTargetInfo(this.firmwareType);

            // This check is skipped with forceProg. Each type compares only the version fields
            // its target sets, and types 4, 5, 6 and 8 need both jtag and swim at least the
            // target's. A match throws 53.
            if (upgradeWithExplicitType && this.deviceInfo != null
                    && !forceProg
                    && ((this.firmwareType == 2 && this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion)
                    || (this.firmwareType == 3 && this.deviceInfo.swimVersion >= this.targetInfo.swimVersion)
                    || (this.firmwareType == 4
                    || this.firmwareType == 5
                    || this.firmwareType == 6
                    || this.firmwareType == 8)
                    && this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion
                    && this.deviceInfo.swimVersion >= this.targetInfo.swimVersion || (this.firmwareType == 7
                    && this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion
                    && this.deviceInfo.extraVersion1 >= this.targetInfo.extraVersion1) || (this.firmwareType == 9
                    && this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion
                    && this.deviceInfo.extraVersion1 >= this.targetInfo.extraVersion1
                    && this.deviceInfo.extraVersion2 >= this.targetInfo.extraVersion2
                    && this.deviceInfo.swimVersion >= this.targetInfo.swimVersion)
                    || (this.firmwareType == 10
                    && this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion
                    && this.deviceInfo.extraVersion2 >= this.targetInfo.extraVersion2
                    && this.deviceInfo.extraVersion3 >= this.targetInfo.extraVersion3))) {
                this.report("Detected firmware is up to date; use -force_prog to enforce reprogramming.");
                throw new StLinkException(53L);
            }

            // needsFix is true for a version 2 device with jtag 1 to 27 that is not type 8, or for
            // version 15 with jtag 63. For example stlinkVersion 2, jtag 20, type 2 gives true,
            // and jtag 0 (a blank device) gives false.
            if ((this.deviceInfo.stlinkVersion == 2 && this.deviceInfo.jtagVersion < 28
                    && this.deviceInfo.jtagVersion != 0 && this.firmwareType != 8)
                    || (this.deviceInfo.stlinkVersion == 15 && this.deviceInfo.jtagVersion == 63)) {
                this.needsFix = true;
            } else {
                this.needsFix = false;
            }

            this.ready = true;
        } catch (Throwable thrown) {
            // Every failure, checked or not, leaves prepare() unchanged in type but undeclared, so
            // callers get StLinkException without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adjusts and checks the USB current and production-level settings for the chosen
     * firmwareType; called from both explicit-type paths in prepare() after firmwareType is final.
     */
    private void validateSettings() throws StLinkException {
        // -1 means no current was given. For types 7 and 9 on hardware type 1 or 3, 600 is clamped
        // to 500; on other hardware it is left unchanged and the range check below throws 52.
        if (this.settings.getUsbMaxCurrent() != -1) {
            if (this.firmwareType != 7 && this.firmwareType != 9) {
                this.settings.setUsbCurrentLimit(-1);
            } else if (this.settings.getUsbMaxCurrent() > 500 && hasHwTypeOneOrThree()) {
                this.settings.setUsbMaxCurrent(500);
            } else if (this.settings.getUsbMaxCurrent() <= 500) {
                this.settings.setUsbCurrentLimit(500);
            }
            if (this.settings.getUsbMaxCurrent() > 500) {
                this.report("-usb_max_current Val: max current expected on USB bus, in decimal, in the range 100mA-500mA");
                throw new StLinkException(52L);
            }

        }

        // On DFU v4+ a missing prod parameter is fatal when settings say production parameters
        // must be written.
        if (this.device.getDfuVersion() >= 4 && !this.settings.hasProdParameter()
                && this.settings.needsProdParameters()) {
            this.report("Missing -prod option to program production parameters.");
            throw new StLinkException(20L);
        }

        // Required level on DFU v4+: types 7 and 9 need 1 on hardware type 1 and 2 on type 3, and
        // type 10 needs 1. If prodLevel is below that, a prod parameter must exist, and the
        // required level is stored in settings.
        if (this.device.getDfuVersion() >= 4) {
            int level = 0;
            if (this.firmwareType == 7
                    || this.firmwareType == 9) {
                if (this.device.getHwType() == 1) {
                    level = 1;
                } else if (this.device.getHwType() == 3) {
                    level = 2;
                }

            } else if (this.firmwareType == 10) {
                level = 1;
            }

            if (level != 0 && (this.prodLevel == -1 || this.prodLevel < level)) {
                if (!this.settings.hasProdParameter()) {
                    this.report("Missing -prod option to program production parameters.");
                    throw new StLinkException(52L);
                }
                this.settings.setProdLevel(level);
            }

        }

    }

    /**
     * Builds the versions the chosen firmware type should end up with. The live product ID picks
     * the base versions, then the type decides which fields are copied and which are zeroed or
     * fixed. For example product 0x3748 (mode 2, jtag 45, swim 7) with type 5 gives jtag 45, swim
     * 31 and no extra versions.
     */
    private FirmwareVersion buildTargetInfo(final int type) {
        final FirmwareVersion result = new FirmwareVersion();
        int t;
        t = type;
        // Types 0 and 1 mean no explicit choice, so the detected firmwareType is used instead.
        if (type == 1 || type == 0) {
            t = this.firmwareType;
        }
        int jtagVersion = 0;
        int swimVersion = 0;
        int extraVersion1 = 0;
        int extraVersion2 = 0;
        int extraVersion3 = 0;

        // stlinkVersion, vendorId and productId are set only when a version is available;
        // otherwise every base version stays 0.
        if (this.device.getVersion() != null) {
            result.vendorId = this.device.getVersion().vendorId;
            result.productId = this.device.getVersion().productId;
            switch (modeForProduct(result.productId)) {
                case 1:
                    result.stlinkVersion = 1;
                    jtagVersion = 13;
                    swimVersion = 4;
                    break;

                case 2:
                    result.stlinkVersion = 2;
                    jtagVersion = 45;
                    swimVersion = 7;
                    break;

                case 3:
                    result.stlinkVersion = 3;
                    jtagVersion = 15;
                    swimVersion = 1;
                    extraVersion1 = 7;
                    extraVersion2 = 5;
                    extraVersion3 = 0;
                    break;

                case 4:
                default:
                    result.stlinkVersion = 4;
                    jtagVersion = 5;
                    swimVersion = 0;
                    extraVersion1 = 0;
                    extraVersion2 = 1;
                    extraVersion3 = 6;
                    break;
            }
        }
        // The extra fields start at zero so each type below sets only the ones it compares in
        // prepare()'s up-to-date check.
        result.extraVersion1 = 0;
        result.extraVersion2 = 0;
        result.extraVersion3 = 0;
        switch (t) {
            case 2:
                result.jtagVersion = jtagVersion;
                result.swimVersion = 0;
                break;

            case 3:
                result.jtagVersion = 0;
                result.swimVersion = swimVersion;
                break;

            case 4:
                result.jtagVersion = jtagVersion;
                result.swimVersion = swimVersion;
                break;

            case 5:
                result.jtagVersion = jtagVersion;
                result.swimVersion = 31;
                break;

            case 6:
                result.jtagVersion = jtagVersion;
                result.swimVersion = 1;
                break;

            case 7:
                result.jtagVersion = jtagVersion;
                result.swimVersion = 0;
                result.extraVersion1 = extraVersion1;
                result.extraVersion2 = 0;
                result.extraVersion3 = 0;
                break;

            // Type 8 fixes jtag at 31 whatever the product's base jtag version is.
            case 8:
                result.jtagVersion = 31;
                result.swimVersion = swimVersion;
                break;

            case 9:
                result.jtagVersion = jtagVersion;
                result.swimVersion = swimVersion;
                result.extraVersion1 = extraVersion1;
                result.extraVersion2 = extraVersion2;
                result.extraVersion3 = 0;
                break;

            case 10:
                result.jtagVersion = jtagVersion;
                result.swimVersion = 0;
                result.extraVersion1 = 0;
                result.extraVersion2 = extraVersion2;
                result.extraVersion3 = extraVersion3;
                break;

            case 0:
            case 1:
                result.jtagVersion = 0;
                result.swimVersion = 0;
                break;

            default:
                break;
        }

        return result;
    }

    public final void setTargetType(final int type) {
        this.targetInfo = this.buildTargetInfo(type);
    }

    /**
     * Streams size bytes from str to the device starting at offset. Each 3072-byte block is filled
     * completely by repeated reads, then passed to writeChunks at offset + copyOffset. For example
     * 7000 bytes are sent as blocks of 3072, 3072 and 856.
     */
    private void sendStream(final BufferedInputStream str, final long size,
            final long offset,
            final int maxChunkSize) throws StLinkException {
        // One block buffer is reused for every read; only the first readSize bytes of it are
        // written each time.
        final byte[] buf = new byte[3072];
        int copyOffset = 0;

        while (copyOffset < size) {
            long readSize = size - copyOffset;
            if (readSize > 3072L) {
                readSize = 3072L;
            }

            int status = 0;

            // read() may return fewer bytes than asked, so this loop keeps reading until the block
            // is full.
            while (status < readSize) {
                try {
                    long readPartSize = str.read(buf, status, (int) readSize - status);
                    status += readPartSize;

                    // End of stream before size bytes have arrived means the file is shorter than
                    // its stated size; the -1 has already been added to status, but the throw
                    // stops it from being used.
                    if (readPartSize == -1L) {
                        this.report("Failure reading file");
                        throw new StLinkException(52L);
                    }
                } catch (IOException e) {
                    this.report("Failure reading file: " + e.getMessage());
                    throw new StLinkException(52L);
                }
            }

            this.writeChunks(buf, offset + copyOffset, (int) readSize, maxChunkSize);
            copyOffset += readSize;
        }

    }

    private void writeChunks(final byte[] buf, final long offset,
            final int dataSize, final int maxChunkSize)
            throws StLinkException {
        // Sized up to a multiple of 4, for example 857 bytes gives 860; only dataSize bytes of it
        // are sent.
        byte[] wbuf = new byte[4 * ((dataSize + 3) / 4)];
        boolean erase;
        // Loaders below DFU v3 receive encrypted data written with erase set. A key is derived
        // from a fixed phrase through AesCipher, and wbuf.length bytes are encrypted. v3 and above
        // get a plain copy without erase.
        if (this.device.getDfuVersion() < 3) {
            erase = true;
            byte[] aesKey = new byte[16];
            AesCipher.makeKey("best performance", aesKey);
            AesCipher.encrypt(buf, wbuf, aesKey, wbuf.length);
        } else {
            wbuf = Arrays.copyOf(buf, dataSize);
            erase = false;
        }

        long cOffset = offset;
        int remaining = dataSize;
        int k = 0;

        // Splits the data into writes of at most maxChunkSize bytes at increasing addresses,
        // advancing the UI progress once per write. For example 5264 bytes with a 3072 limit are
        // sent as 3072 then 2192.
        while (remaining > 0) {

            int writeSize;
            if (remaining > maxChunkSize) {
                writeSize = maxChunkSize;
            } else {
                writeSize = remaining;
            }

            byte[] chunk = Arrays.copyOfRange(wbuf, k, k + writeSize);
            this.device.writeMemory(cOffset, chunk, writeSize, erase);

            this.ui.advanceProgress();
            cOffset += writeSize;
            remaining -= writeSize;
            k += writeSize;
        }

    }

    /**
     * Returns 0 when both closes succeed and 1 if either throws. If the first close throws, the
     * second file is not closed by this call.
     */
    private static int closeFiles(final FirmwareFile firstFile, final FirmwareFile secondFile) {
        int res;
        try {
            if (firstFile != null) {
                firstFile.close();
            }

            if (secondFile != null) {
                secondFile.close();
            }

            res = 0;
        } catch (StLinkException stde) {
            res = 1;
        }

        return res;
    }

    /**
     * Writes the firmware chosen by requestType() to a device prepared by prepare(), which
     * supplies firmwareType, targetInfo, mode, flashSize and the DFU version. Size and type errors
     * throw 52. Failures once writing has begun are reported and the method returns normally, so
     * callers learn of them only through the UI message.
     */
    public final void upgrade() throws StLinkException {
        final int type = this.requestedType;
        boolean needsPatch = false;
        final byte[] header = new byte[8];
        String file1;
        byte command = -1;
        long headerLength = 16L;
        boolean isMultiFile = false;
        long limit1;
        String file2 = null;
        FirmwareFile ff1;
        FirmwareFile ff2 = null;
        long limit2 = 0L;
        long offset = 0L;
        final int productId = this.device.getVersion().productId;

        // Only product 0x3744 gets the extra patch block after the main image, and its two chunks
        // are counted in the progress total.
        if (productId == 0x3744) {
            needsPatch = true;
        } else {
            needsPatch = false;
        }

        int actualType;
        // A requested type of 0 or 1 keeps the detected type. A different type is allowed only on
        // a blank device (firmwareType 1).
        if (type == 1 || type == 0) {
            actualType = this.firmwareType;
        } else if (type == this.firmwareType || this.firmwareType == 1) {
            actualType = type;
        } else {
            this.report("Can not change the type of firmware from " + this.firmwareType
                    + " to " + type);
            throw new StLinkException(52L);
        }

        // Below DFU v3 the version is packed into the last two bytes: 4 bits of stlinkVersion, 6
        // bits of jtag, 6 bits of swim. For stlink 2, jtag 45, swim 7 that gives 0x2B and 0x47,
        // with bytes 0 to 5 set to 0xFF.
        if (this.device.getDfuVersion() < 3) {
            header[0] = -1;
            header[1] = -1;
            header[2] = -1;
            header[3] = -1;
            header[4] = -1;
            header[5] = -1;
            header[6] = (byte) (this.targetInfo.stlinkVersion << 4 & 0xf0 | this.targetInfo.jtagVersion >> 2 & 0xf);
            header[7] = (byte) (this.targetInfo.jtagVersion << 6 & 0xc0 | this.targetInfo.swimVersion & 0x3f);
        } else {
            // From DFU v3 on, each version field gets its own byte and the last two bytes are 0.
            header[0] = (byte) this.targetInfo.stlinkVersion;
            header[1] = (byte) this.targetInfo.swimVersion;
            header[2] = (byte) this.targetInfo.jtagVersion;
            header[3] = (byte) this.targetInfo.extraVersion1;
            header[4] = (byte) this.targetInfo.extraVersion2;
            header[5] = (byte) this.targetInfo.extraVersion3;
            header[6] = 0;
            header[7] = 0;
        }

        // Each type selects a command byte and image file name; 0x3744 uses a different file set
        // for types 2 to 4. Type 10 alone uses two files and a 32-byte header.
        switch (actualType) {
            case 2:
                command = 74;
                if (productId == 0x3744) {
                    file1 = "f1_1.bin";
                } else {
                    file1 = "f2_1.bin";
                }
                break;

            case 3:
                command = 83;
                if (productId == 0x3744) {
                    file1 = "f1_2.bin";
                } else {
                    file1 = "f2_2.bin";
                }
                break;

            case 4:
                command = 77;
                if (productId == 0x3744) {
                    file1 = "f1_3.bin";
                } else {
                    file1 = "f2_3.bin";
                }
                break;

            case 5:
                command = 66;
                file1 = "f2_4.bin";
                if ((byte) this.device.firmwareCode == (byte) 0xff) {
                    this.settings.setBlankProgramming(true);
                }
                break;

            case 6:
                command = 65;
                file1 = "f2_5.bin";
                break;

            case 7:
                command = 69;
                file1 = "f3_1.bin";
                if ((byte) this.device.firmwareCode == (byte) 0xff) {
                    this.settings.setBlankProgramming(true);
                }
                break;

            case 8:
                command = 71;
                file1 = "f2_6.bin";
                if ((byte) this.device.firmwareCode == (byte) 0xff) {
                    this.settings.setBlankProgramming(true);
                }
                break;

            case 9:
                command = 70;
                file1 = "f3_2.bin";
                if ((byte) this.device.firmwareCode == (byte) 0xff) {
                    this.settings.setBlankProgramming(true);
                }
                break;

            case 10:
                command = 80;
                file1 = "f4_1.bin";
                file2 = "f4_2.bin";
                isMultiFile = true;
                headerLength = 32L;
                break;

            case 0:
            case 1:
            default:
                command = -1;
                file1 = null;
                break;
        }

        // Types decoded with variantFlag get a command 2 higher, for example 74 becomes 76.
        if (this.variantFlag) {
            command += 2;
        }
        if (file1 == null) {
            this.report("Can not find data for upgrade.");
            throw new StLinkException(52L);
        }

        ff1 = new FirmwareFile(this.ui, file1);
        ff1.open();

        // If the second file fails to open, the first is closed before the error is rethrown, so
        // no handle is left open.
        if (file2 != null) {
            ff2 = new FirmwareFile(this.ui, file2);
            try {
                ff2.open();
            } catch (StLinkException stde) {
                closeFiles(ff1, null);
                throw stde;
            }
        }

        // Headers exist only in files for DFU v3+; headerLength is 32 for the two-file type and 16
        // otherwise.
        if (this.device.getDfuVersion() >= 3) {
            try {
                ff1.readHeader(headerLength);
                if (ff2 != null) {
                    ff2.readHeader(headerLength);
                }
            } catch (StLinkException stde) {
                closeFiles(ff1, ff2);
                throw stde;
            }
        }

        // The largest image size depends on the loader and layout. A DFU v3+ single image gets
        // (flashSize - 1) KiB minus 131072, so 512 gives 392192. Below v3 it is (flashSize - 1)
        // KiB minus 16384 minus reservedSize, so 128 gives 113664, or 93184 with the reserve.
        if (this.device.getDfuVersion() >= 3) {
            if (isMultiFile) {
                offset = 1048576L;
                limit1 = 524288L;
                limit2 = 524288L;
            } else {
                limit1 = (this.flashSize - 1 << 10) - 131072L;
            }
        } else {
            limit1 = (this.flashSize - 1 << 10) - 16384L - this.reservedSize;
        }

        if (ff1.size > limit1) {
            long delta = ff1.size - limit1;
            this.report("The up-to-date firmware is too big for this board ("
                    + delta + " bytes in excess). Can't update.");
            closeFiles(ff1, ff2);
            throw new StLinkException(52L);
        }

        // A second file needs the offset and limit set only on the DFU v3+ two-file path;
        // otherwise the method stops with 52 and no message.
        if (ff2 != null) {
            if (offset == 0 || limit2 == 0) {
                closeFiles(ff1, ff2);
                throw new StLinkException(52L);
            } else if (ff2.size > limit2) {
                long delta = ff2.size - limit2;
                this.report("The up-to-date firmware is too big for this board ("
                        + delta + " bytes in excess). Can't update.");
                closeFiles(ff1, ff2);
                throw new StLinkException(52L);
            }
        }

        this.upgrading = true;
        long t;
        // Progress steps are one per 3072-byte block of each file, plus 3 fixed steps (header,
        // parameters, marker), plus 2 for the patch. For example a 7000-byte image gives 3 + 3 = 6
        // steps.
        if (ff1.size == 0) {
            t = 0;
        } else {
            t = 1 + (ff1.size - 1) / 3072L;
            if (ff2 != null && ff2.size != 0) {
                t += 1 + (ff2.size - 1) / 3072L;
            }

        }
        t = t + 3;
        if (needsPatch) {
            t += 2;
        }

        this.ui.startProgress((int) t);
        boolean eraseAll = true;

        // On DFU v4+ the loader checks the first file's header, with index 0, before anything is
        // erased or written; a rejected header cancels the upgrade without an exception.
        if (this.device.getDfuVersion() >= 4) {
            try {
                this.device.checkFirmware(ff1.headerData, ff1.headerLength, (byte) 0);
            } catch (StLinkException e) {
                this.report("Upgrade canceled, corrupted firmware data.");
                this.upgrading = false;
                closeFiles(ff1, ff2);
                return;
            }
        }

        // Both 1024-byte blocks start filled with 0xFF; wbuf is reused later for the 16-byte
        // blanking write, the parameter block and the marker.
        final byte[] wbuf = new byte[1024];
        final byte[] buffer = new byte[1024];

        for (int k = 0; k < 1024; ++k) {
            wbuf[k] = -1;
            buffer[k] = -1;
        }

        // Settings are read again here so the values written below match the device's current
        // state rather than those read in prepare().
        try {
            this.settings.readFrom(this.device);
        } catch (StLinkException stde) {
            this.report("Error getting previous values of parameters (USB max current, volume name).");
            this.upgrading = false;
            closeFiles(ff1, ff2);
            return;
        }

        byte moption;
        // The reverse of optionToMode: mode 2, 4 and 3 store 0x56, 0x57 and 0x4D, and any other
        // mode stores -1, which optionToMode reads back as mode 1.
        switch (this.mode) {
            case 2:
                moption = 0x56;
                break;

            case 4:
                moption = 87;
                break;

            case 3:
                moption = 77;
                break;

            case 1:
            default:
                moption = -1;
                break;
        }

        this.settings.setMscOption(moption);
        this.settings.setOptionByte(this.optionByte);
        long flashStartAddress2 = 0L;
        final long flashEndAddress1;
        // flashEndAddress1 - 12 is where the 16-byte marker area starts. On DFU v4+ that area lies
        // inside the block starting at flashStartAddress2: 0x800D00C - 0x800C000 + 16 gives a
        // 4124-byte erase, and the two-file addresses give the same length. Below v3 it sits at
        // the top of flash, for example 0x801FFF0 to 0x801FFFF for 128.
        if (this.device.getDfuVersion() >= 4) {
            if (isMultiFile) {
                flashEndAddress1 = 0x804100CL;
                flashStartAddress2 = 0x8040000L;
            } else {
                flashEndAddress1 = 0x800D00CL;
                flashStartAddress2 = 0x800C000L;
            }
        } else if (this.device.getDfuVersion() == 3) {
            flashEndAddress1 = 0x800800CL;
        } else {
            flashEndAddress1 = 0x8000000 + (this.flashSize << 10) - 4;
        }

        try {
            if (this.device.getDfuVersion() < 4) {
                // Below DFU v4 the marker area is overwritten with 0xFF and erased before any
                // image data is sent; the marker word is written only at the end, after every
                // other write has succeeded.
                this.device.writeMemory(flashEndAddress1 - 12L, wbuf, 16L, true);
            } else {

                // On DFU v4+ the area is erased and one 1024-byte block is written in its place.
                // The block has the version header at bytes 1016 to 1023 and, when no prod
                // parameter was given, the stored production data from byte 48.
                this.device.eraseMemory(flashStartAddress2, flashEndAddress1 - flashStartAddress2 + 16L);
                buffer[1016] = header[0];
                buffer[1017] = header[1];
                buffer[1018] = header[2];
                buffer[1019] = header[3];
                buffer[1020] = header[4];
                buffer[1021] = header[5];
                buffer[1022] = header[6];
                buffer[1023] = header[7];
                if (!this.settings.hasProdParameter()) {
                    final byte[] prodData = this.settings.getProdData();
                    System.arraycopy(prodData, 0, buffer, 48, prodData.length);
                }

                this.device.writeMemory(flashStartAddress2, buffer, 1024L, false);
            }

            this.ui.advanceProgress();
            final long flashStartAddress1;
            // DFU v3+ erases exactly ff1.size bytes at the image start before sending. Below v3
            // there is no separate erase, because writeChunks writes with erase set.
            if (this.device.getDfuVersion() >= 3) {
                if (isMultiFile) {
                    flashStartAddress1 = 0x8080000L;
                } else {
                    flashStartAddress1 = 0x8020000L;
                }
                this.device.eraseMemory(flashStartAddress1, ff1.size);
            } else {
                flashStartAddress1 = 0x8004000L;
            }
            this.sendStream(ff1.stream, ff1.size, flashStartAddress1, 3072);
            // The patch goes to a fixed address after the main image; 5264 bytes at 3072 per chunk
            // make the two progress steps counted earlier.
            if (needsPatch) {
                this.writeChunks(PatchData.data, 0x800D000L, 5264, 3072);
            }
        } catch (StLinkException e) {
            this.report("Upgrade Error, Please try again.");
            closeFiles(ff1, ff2);
            this.upgrading = false;
            return;
        }

        // The first file is closed as soon as its data is written, and a close failure aborts
        // before the second file or the parameters are touched.
        if (closeFiles(ff1, null) != 0) {
            this.report("Upgrade Error, Please try again.");
            this.upgrading = false;
            closeFiles(null, ff2);
            return;
        }

        // The second file is checked with index 1, erased and sent only on DFU v4+, each step
        // closing the file before returning on error.
        if (ff2 != null) {
            if (this.device.getDfuVersion() >= 4) {
                try {
                    this.device.checkFirmware(ff2.headerData, ff2.headerLength, (byte) 1);
                } catch (StLinkException e) {
                    this.report("Upgrade canceled, corrupted firmware data.");
                    this.upgrading = false;
                    closeFiles(null, ff2);
                    return;
                }

                try {
                    this.device.eraseMemory(0x8100000L, ff2.size);
                    this.sendStream(ff2.stream, ff2.size, 0x8100000L, 3072);
                } catch (StLinkException e) {
                    this.report("Upgrade Error, Please try again.");
                    closeFiles(null, ff2);
                    this.upgrading = false;
                    return;
                }

                if (closeFiles(null, ff2) != 0) {
                    this.report("Upgrade Error, Please try again.");
                    this.upgrading = false;
                    return;
                }
            }
        }

        // On DFU v4+ without a prod parameter the parameters already went out with the header
        // block, so only the progress step is counted.
        if (this.device.getDfuVersion() >= 4 && !this.settings.hasProdParameter()) {
            this.ui.advanceProgress();
        } else {
            // Builds the parameter block in wbuf. The device's unique ID is decrypted into its
            // first bytes with a key derived from a fixed phrase, and the command byte goes at 32.
            // Below v4 the header goes at 1016 to 1023. Name data goes from byte 48.
            final byte[] aesKey = new byte[16];
            AesCipher.makeKey("What are you doing", aesKey);
            AesCipher.decrypt(this.device.uniqueId, wbuf, aesKey, this.device.uniqueId.length);
            wbuf[32] = command;

            if (this.device.getDfuVersion() < 4) {
                wbuf[1016] = header[0];
                wbuf[1017] = header[1];
                wbuf[1018] = header[2];
                wbuf[1019] = header[3];
                wbuf[1020] = header[4];
                wbuf[1021] = header[5];
                wbuf[1022] = header[6];
                wbuf[1023] = header[7];
            }
            final byte[] nData = this.settings.getNameData();
            System.arraycopy(nData, 0, wbuf, 48, nData.length);
            final long paramAddress;
            // The parameter block address depends on the layout: 0x8060000 for two files and
            // 0x8010000 for one file on DFU v3+, and 0x8003C00 below v3.
            if (this.device.getDfuVersion() >= 3) {
                if (isMultiFile) {
                    paramAddress = 0x8060000L;
                } else {
                    paramAddress = 0x8010000L;
                }
            } else {
                paramAddress = 0x8003C00L;
            }
            try {
                this.device.writeMemory(paramAddress, wbuf, 1024L, true);
            } catch (StLinkException e) {
                this.report("Upgrade Error, Please try again.");
                this.upgrading = false;
                return;
            }
            this.ui.advanceProgress();
            // This branch uses the needsFix field set in prepare(), not needsPatch.
            if (this.needsFix && this.device.getDfuVersion() < 3) {
                // The second copy flips the variant offset. With variantFlag the command already
                // includes +2, so the plain value is written here; without it +2 is added, for
                // example 74 becomes 76. One page is then erased just below the copy.
                if (this.variantFlag) {
                    wbuf[32] = command;
                } else {
                    wbuf[32] = (byte) (command + 2);
                }
                try {
                    this.device.writeMemory(0x801F800L, wbuf, 1024L, true);
                    this.device.erasePages(0x801F400L, 1L);
                } catch (StLinkException e) {
                    this.report("Upgrade Error, Please try again.");
                    this.upgrading = false;
                    return;
                }
            }
        }

        // Fill the marker area and set the marker word
        for (int k = 0; k < 12; ++k) {
            // Clears whatever the parameter block left in the first 12 bytes, so the write below
            // carries 0xFF there and the marker word in bytes 12 to 15.
            wbuf[k] = -1;
        }
        // Little-endian, so the device receives the four bytes lowest-first in bytes 12 to 15.
        ByteBuffer.wrap(wbuf).order(ByteOrder.LITTLE_ENDIAN).putInt(12, 0xA50027D3);

        try {
            // The marker is written last and alone, so it lands only after every earlier write in
            // this method has succeeded.
            long writeSize = 16L;
            if (this.device.getDfuVersion() >= 4) {
                eraseAll = false;
                // Multi-file sets headerLength 32, so on DFU v4+ the marker write grows to 32
                // bytes, with bytes 16-31 set to 0xFF. The last flag is false there because the
                // range was erased above.
                if (headerLength > 16L) {
                    for (int k = 16; k < headerLength; ++k) {
                        wbuf[k] = -1;
                    }
                    writeSize = headerLength;
                }
            }
            this.device.writeMemory(flashEndAddress1 - 12L, wbuf, writeSize, eraseAll);
        } catch (StLinkException e) {
            this.report("Upgrade Error, Please try again.");
            this.upgrading = false;
            return;
        }
        this.ui.advanceProgress();
        this.upgrading = false;
    }

    /**
     * Reopens an open device and reloads deviceInfo. ready is cleared whether or not the reopen
     * succeeds, so prepare() must run again before another upgrade().
     */
    public final void reconnect(final boolean resetUsb) {
        try {
            if (this.device != null) {
                if (this.device.isOpen()) {
                    try {
                        this.device.reopen(true);
                        this.deviceInfo = this.device.getVersion();
                    } finally {
                        this.ready = false;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void setDeviceId(final String inId) {
        this.deviceId = inId;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isUpgrading() {
        return this.upgrading;
    }

    public final void setInUse(final boolean inUse) {
        this.inUse = inUse;
    }

    public final void setDeviceName(final String name) {
        this.deviceName = name;
    }

    @Override
    public final String toString() {
        String res = this.deviceName;
        if (this.inUse) {
            res = res + " (in use)";
        }

        return res;
    }

    /**
     * Only stores the type that the next upgrade() will use, and always returns 0; nothing is
     * checked until upgrade() runs.
     */
    public final long requestType(final int ftype) {
        this.requestedType = ftype;
        return 0L;
    }

    /**
     * Turns a stored option byte into a mode: -1 gives 1, 0x4D gives 3, 0x56 gives 2, 0x57 gives
     * 4, and anything else gives 0, which isModeZeroOneThree accepts.
     */
    private static int optionToMode(final byte option) {
        int res = 0;
        switch (option) {
            case -1:
                res = 1;
                break;

            case 0x4D:
                res = 3;
                break;

            case 0x56:
                res = 2;
                break;

            case 0x57:
                res = 4;
                break;

            default:
                res = 0;
                break;
        }

        return res;
    }

    /**
     * 0xFF and 0xFE are kept as they are. Any other value is ORed with bits.
     */
    public final void setOptionByte(final byte original, final byte bits) {
        if (original == (byte) 0xFF || original == (byte) 0xFE) {
            this.optionByte = original;
        } else {
            this.optionByte = (byte) (original | bits);
        }

    }

    /**
     * Keeps bits 4 to 7 of the option byte, for example 0x35 gives 0x30. The two pass-through
     * values come back whole.
     */
    public final byte getOptionHighBits() {
        byte res;

        if (this.optionByte == (byte) 0xFF || this.optionByte == (byte) 0xFE) {
            res = this.optionByte;
        } else {
            res = (byte) (this.optionByte & 0xf0);
        }

        return res;
    }

    /**
     * Keeps bits 0 to 2, for example 0x35 gives 0x05 and 0x3D also gives 0x05, since bit 3 is
     * dropped.
     */
    public final byte getOptionLowBits() {
        byte res;
        if (this.optionByte == (byte) 0xFF || this.optionByte == (byte) 0xFE) {
            res = this.optionByte;
        } else {
            res = (byte) (this.optionByte & 0x7);
        }

        return res;
    }

    /**
     * Returns the string copied from settings in prepare(), and only when storeFlag was set;
     * otherwise it is the empty initial value.
     */
    public final String getOptionString() {
        return this.optionString;
    }

    /**
     * Writes to settings rather than this object's optionString, so getOptionString does not show
     * the new value until prepare() copies it back.
     */
    public final void setOptionString(final String oString) {
        this.settings.setOptionString(oString);
    }

    /**
     * Public form of hasHwTypeOneOrThree; it reads the hardware type the device holds from the
     * last DFU detail read.
     */
    public final boolean checkHwType() {
        boolean res = false;
        if (this.hasHwTypeOneOrThree()) {
            res = true;
        }

        return res;
    }

    public final boolean isHwTypeZero() {
        boolean res = false;
        if (this.device.getHwType() == 0) {
            res = true;
        }

        return res;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast to T makes the compiler treat this as throwing whatever the caller
        // infers, so the original exception object propagates unchanged. The RuntimeException
        // return type is never produced; it lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
