package com.st.stlinkupgrade.core;

/**
 * The 5264-byte patch that upgrade() writes after the image for product 0x3744. The real patch
 * is not ours: this is a blank placeholder of its length.
 */
public final class PatchData
{
    /**
     * One shared array: any write to it changes what every later upgrade sends.
     */
    public static final byte[] data = new byte[5264];

    private PatchData() {
    }
}
