package com.galnemex.tools.lib;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ByteCountOutputStream
 *
 * Wraps an OutputStream counting all bytes that are forwarded.
 */
public class ByteCountOutputStream extends FilterOutputStream {

    /**
     * An AtomicLong keeps concurrent increments from being lost. Reading or resetting is not
     * atomic with a write in progress.
     */
    private final AtomicLong writtenBytes = new AtomicLong();
    private ByteCountOutputStreamCallbackInterface callbackInterface;


    /**
     * Initializes the new ByteCountOutputStream instance wrapping an OutputStream.
     * @param out The OutputStream to wrap.
     */
    public ByteCountOutputStream(OutputStream out) {
        super(out);
    }


    /**
     * Sets the callback interface that is notified on each byte increment.
     * @param callbackInterface The callback interface, or null.
     */
    public void setCallbackInterface(ByteCountOutputStreamCallbackInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
    }


    /**
     * Overrides the OutputStream.write(int) method to count the written byte.
     * @param b The byte to be written.
     */
    @Override
    public void write(int b) throws IOException {
        // Counting happens only after the wrapped write returns, so a write that throws is not
        // counted.
        super.write(b);

        writtenBytes.addAndGet(1);

        if (callbackInterface != null) {
            callbackInterface.onIncreaseOutputStream(1);
        }
    }


    /**
     * Overrides the OutputStream.write(byte[]) method to count the written bytes.
     * @param b The bytes to be written.
     */
    @Override
    public void write(byte[] b) throws IOException {
        // write directly to the wrapped stream, so that the bytes are not counted again by the other write methods
        out.write(b);

        writtenBytes.addAndGet(b.length);

        if (callbackInterface != null) {
            callbackInterface.onIncreaseOutputStream(b.length);
        }
    }


    /**
     * Overrides the OutputStream.write(byte[], int, int) method to count the written bytes.
     * @param b The bytes to be written.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // write directly to the wrapped stream, so that the bytes are not counted again by write(int)
        out.write(b, off, len);

        // Only len is counted, not b.length. A len of 0 still notifies the callback, with 0.
        writtenBytes.addAndGet(len);

        if (callbackInterface != null) {
            callbackInterface.onIncreaseOutputStream(len);
        }
    }


    /**
     * Returns the number of bytes that have been written to the wrapped OutputStream.
     * @return The number of bytes that have been written to the wrapped OutputStream.
     */
    public long getNumberOfWrittenBytes() {
        return writtenBytes.get();
    }


    /**
     * Resets the number of bytes counter to 0.
     */
    public void resetNumberOfWrittenBytes() {
        // Resetting does not notify the callback.
        writtenBytes.set(0);
    }
}
