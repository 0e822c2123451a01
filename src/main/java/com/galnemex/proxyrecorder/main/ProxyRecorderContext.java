package com.galnemex.proxyrecorder.main;

import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedPageBreakElement;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordingListenerInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recording state of a running proxy recorder: whether forwarded requests are recorded, the
 * recorded session and the listeners told of each recorded element.
 */
public class ProxyRecorderContext {
    private final List<RecordingListenerInterface> recordingListenerList = new CopyOnWriteArrayList<RecordingListenerInterface>();
    private volatile boolean recording = false;
    private volatile RecordedSession recordedSession = new RecordedSession();

    public void registerRecordingListener(RecordingListenerInterface recordingListener) {
        recordingListenerList.add(recordingListener);
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecordingState(boolean recording) {
        this.recording = recording;
    }

    // Starts a new, empty session; a session taken before keeps its elements.
    public void clearRecordedSession() {
        recordedSession = new RecordedSession();
    }

    public RecordedSession getRecordedSession() {
        return recordedSession;
    }

    public void addRecordedPageBreak(String description, int usersDelayMillis) {
        addRecordedElement(new RecordedPageBreakElement(description, usersDelayMillis));
    }

    void addRecordedElement(AbstractRecordedElement recordedElement) {
        RecordedSession session = recordedSession;
        session.getElementList().add(recordedElement);
        for (RecordingListenerInterface recordingListener : recordingListenerList)
            recordingListener.elementRecorded(session, recordedElement);
    }
}
