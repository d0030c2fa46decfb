/*
 * Stand-in for the probe library's enumeration record: the maker's library cannot be had here.
 * DeviceEnumerator.getDeviceInfo() fills it.
 */
package com.st.stlinkinterface.jni;

public class STLinkDevInfo
{
    public String m_enumUniqueID;
    public short m_productId;
    public boolean m_inUse;
}
