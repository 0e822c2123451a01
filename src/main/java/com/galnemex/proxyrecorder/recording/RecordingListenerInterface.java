package com.galnemex.proxyrecorder.recording;

/**
 * Told of each element appended to the recorded session: URLs (called on a proxy connection thread)
 * and page breaks (called on the thread that inserted the break).
 */
public interface RecordingListenerInterface {
    void elementRecorded(RecordedSession recordedSession, AbstractRecordedElement recordedElement);
}
