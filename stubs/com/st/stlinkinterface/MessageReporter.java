/*
 * Stand-in for the probe library's message callback: the maker's library cannot be had here.
 */
package com.st.stlinkinterface;

public interface MessageReporter
{
    void report(String msg);
}
