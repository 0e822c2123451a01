package com.prinorio.desktop.businesslogic;

import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordingListenerInterface;
import com.prinorio.desktop.presentation.RealLoadCompanionContext;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Shows the number of requests recorded so far in the label that the RealLoad Companion context
 * holds. The recorder calls it on its own threads, so the label is set on the JavaFX thread.
 */
public class ProxyRecorderListener implements RecordingListenerInterface {

    private final RealLoadCompanionContext realLoadCompanionContext;

    public ProxyRecorderListener(RealLoadCompanionContext realLoadCompanionContext) {
        this.realLoadCompanionContext = realLoadCompanionContext;
    }

    @Override
    public void elementRecorded(RecordedSession recordedSession, AbstractRecordedElement recordedElement) {
        // The label is handed over when recording starts; page breaks are not counted.
        final Label requestsRecordedLabel = realLoadCompanionContext.getRequestsRecordedLabel();
        if (requestsRecordedLabel == null) {
            return;
        }
        final long numberOfRequests = recordedSession.getElementList().stream()
                .filter(element -> element.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL)
                .count();
        Platform.runLater(() -> requestsRecordedLabel.setText(String.valueOf(numberOfRequests)));
    }
}
