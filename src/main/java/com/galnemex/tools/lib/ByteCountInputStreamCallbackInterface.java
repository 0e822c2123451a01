package com.galnemex.tools.lib;

/**
 * ByteCountInputStreamCallbackInterface
 *
 * Callback Interface that is used by ByteCountInputStream on each byte increment.
 */
public interface ByteCountInputStreamCallbackInterface {
    public void onIncreaseInputStream(int numberOfBytes);
}
