package com.galnemex.proxyrecorder.recording;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The elements recorded since recording was last cleared, in the order they were recorded. The list
 * may be read while proxy threads append to it.
 */
public class RecordedSession {
    private final List<AbstractRecordedElement> elementList = new CopyOnWriteArrayList<AbstractRecordedElement>();

    public List<AbstractRecordedElement> getElementList() {
        return elementList;
    }
}
