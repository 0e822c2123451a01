package com.galnemex.tools.lib;

/**
 * ByteCountOutputStreamCallbackInterface
 *
 * Callback Interface that is used by ByteCountOutputStream on each byte increment.
 */
public interface ByteCountOutputStreamCallbackInterface {
    /**
     * numberOfBytes is the size of the latest write only, not a running total.
     */
    public void onIncreaseOutputStream(int numberOfBytes);
}
