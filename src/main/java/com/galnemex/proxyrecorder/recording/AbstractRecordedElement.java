package com.galnemex.proxyrecorder.recording;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One element of a recorded session. Element ids are unique in the running program.
 */
public abstract class AbstractRecordedElement {
    public static final int ELEMENT_TYPE_PAGE_BREAK = 0;
    public static final int ELEMENT_TYPE_URL = 1;

    private static final AtomicLong lastElementId = new AtomicLong();
    private final long elementId = lastElementId.incrementAndGet();

    public long getElementId() {
        return elementId;
    }

    public abstract int getElementType();
}
