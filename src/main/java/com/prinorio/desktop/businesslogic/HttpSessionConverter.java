package com.prinorio.desktop.businesslogic;

import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.server.httpsession.AbstractSessionElement;

import java.io.File;
import java.util.List;

/**
 * Converts a recording into the session elements that the editor lists. Each implementation
 * supports one of the two sources; the other one throws RealLoadCompanionException.
 */
public interface HttpSessionConverter {

    List<AbstractSessionElement> execute(File inputFile);

    List<AbstractSessionElement> execute(RecordedSession recordedSession);
}
