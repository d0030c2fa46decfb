/*
 * Stand-in for the probe library's exception: the maker's library cannot be had here. It carries
 * the library's error code, which the upgrader's messages name.
 */
package com.st.stlinkinterface;

public class StLinkException extends Exception
{
    private final long errorCode;

    public StLinkException(final long code) {
        super("ST-Link error " + code);
        this.errorCode = code;
    }

    public final long getErrorCode() {
        return this.errorCode;
    }
}
