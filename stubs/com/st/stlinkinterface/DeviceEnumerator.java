/*
 * Stand-in for the probe library's enumerator and its plain USB access: the maker's library and
 * the USB probes cannot be had here. The probes are described by the *.probe files of the folder
 * that the system property stlink.probes names (default: probes); ProbeStandIn answers for each.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceEnumerator
{
    private final List<ProbeStandIn> probes = new ArrayList<>();

    public DeviceEnumerator() {
        final File[] files = new File(System.getProperty("stlink.probes", "probes"))
                .listFiles((dir, name) -> name.endsWith(".probe"));
        if (files != null) {
            Arrays.sort(files);
            for (final File file : files) {
                this.probes.add(new ProbeStandIn(file));
            }
        }
    }

    public int getDeviceCount() {
        return this.probes.size();
    }

    /**
     * Returns 1 when the entry is filled, 0 for an index past the last probe.
     */
    public long getDeviceInfo(final int interfaceType, final int index, final STLinkDevInfo info) {
        if (index < 0 || index >= this.probes.size()) {
            return 0L;
        }
        final ProbeStandIn probe = this.probes.get(index);
        info.m_enumUniqueID = probe.getSerial();
        info.m_productId = probe.getProductId();
        info.m_inUse = probe.isInUse();
        return 1L;
    }

    public String getPlatformName() {
        return System.getProperty("os.name");
    }

    public void openDevice(final int interfaceType, final int index, final boolean shared)
            throws StLinkException {
        this.probes.get(index).open();
    }

    /**
     * Sends one command block, with its data out, and returns the probe's answer.
     */
    public byte[] sendCommand(final int index, final byte[] command, final byte[] dataOut)
            throws StLinkException {
        return this.probes.get(index).answer(command, dataOut);
    }

    public void closeDevice(final int index) throws StLinkException {
        this.probes.get(index).close();
    }
}
