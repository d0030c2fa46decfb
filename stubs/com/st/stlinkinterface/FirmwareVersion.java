/*
 * Stand-in for the probe library's firmware version record: the maker's library cannot be had
 * here. Only the fields that the upgrader reads and writes.
 */
package com.st.stlinkinterface;

public class FirmwareVersion
{
    public int stlinkVersion;
    public int jtagVersion;
    public int swimVersion;
    public int extraVersion1;
    public int extraVersion2;
    public int extraVersion3;
    public short vendorId;
    public short productId;
}
