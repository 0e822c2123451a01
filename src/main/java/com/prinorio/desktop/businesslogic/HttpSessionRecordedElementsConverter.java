/*
 * Turns a proxy recorder session into the editor's list. It reads four check boxes of the
 * recording main window: one for page-break insertion and three for parallel execution,
 * status-code checks and content-type checks. It optionally adds page breaks to a copy of the
 * recording, then runs ConvertProxyRecording. The resulting HttpSession replaces the DAO's
 * session. The file overload only throws.
 */
package com.prinorio.desktop.businesslogic;

import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedPageBreakElement;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.converter.ConvertProxyRecording;
import com.galnemex.server.httpsession.converter.ConvertProxyRecordingException;
import com.prinorio.desktop.dataaccess.HttpSessionElementDao;
import com.prinorio.desktop.presentation.MainWindowController;
import com.prinorio.desktop.presentation.RealLoadCompanionContext;
import com.prinorio.desktop.utility.LogUtil;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Converts the proxy recorder's session with the recording options of the main window. The
 * recorded session itself is not changed, so the editor's Refresh converts it again.
 */
@Component("httpSessionRecordedElementsConverter")
public class HttpSessionRecordedElementsConverter implements HttpSessionConverter {
    private static final Logger logger = LogManager.getLogger(HttpSessionRecordedElementsConverter.class);

    @Autowired
    @Qualifier("httpSessionElementDao")
    private HttpSessionElementDao httpSessionElementDao;

    @Autowired
    @Qualifier("realLoadCompanionContext")
    private RealLoadCompanionContext realLoadCompanionContext;

    @Override
    public List<AbstractSessionElement> execute(File inputFile) {
        throw new RealLoadCompanionException("The proxy recording converter does not convert files");
    }

    @Override
    public List<AbstractSessionElement> execute(RecordedSession recordedSession) {
        // The options are read again on every call, so a Refresh picks up check boxes changed
        // since the last conversion.
        MainWindowController mainWindowController = realLoadCompanionContext.getRecordingMainWindowController();
        RecordedSession session = recordedSession;
        // Without automatic page breaks, the recorded session goes to the converter unchanged.
        if (mainWindowController.getProxyRecAutoInsertBreaksCheckBox().isSelected()) {
            session = insertPageBreaks(recordedSession);
        }

        // The three flags must be set before execute, which builds the HttpSession from them.
        ConvertProxyRecording convertProxyRecording = new ConvertProxyRecording(session);
        convertProxyRecording.setEnableParallelHttpRequestsExecution(mainWindowController.getProxyRecParallelizeCheckBox().isSelected());
        convertProxyRecording.setVerifyHttpResponseStatusCode(mainWindowController.getProxyRecVerifyHTTPCodeCheckBox().isSelected());
        convertProxyRecording.setVerifyHttpResponseContentType(mainWindowController.getProxyRecVerifyHTTPContTypeCheckBox().isSelected());
        try {
            // Converts under the name "Proxy Recording" with an empty description.
            convertProxyRecording.execute("Proxy Recording", "");
        } catch (ConvertProxyRecordingException e) {
            LogUtil.logAndRaiseRealLoadCompanionException("The proxy recording could not be converted", logger, e);
        }

        // reset hands over the whole converted session instead of saving elements one by one as
        // the file converters do.
        httpSessionElementDao.reset(convertProxyRecording.getHttpSession());
        return httpSessionElementDao.findAll();
    }

    /**
     * Returns a copy of the recording in which each URL with a text/html response starts a new
     * page: a page break goes before it unless the element before it is one already.
     */
    private RecordedSession insertPageBreaks(RecordedSession recordedSession) {
        // The new session receives the same element objects as the recording, plus the added page
        // breaks.
        RecordedSession session = new RecordedSession();
        // The element last added, so an existing break directly before a URL stops a second one.
        AbstractRecordedElement previous = null;
        for (AbstractRecordedElement element : recordedSession.getElementList()) {
            // For example, the sequence html URL, css URL, break, html URL becomes break, html
            // URL, css URL, break, html URL. The last html URL gets no new break because a break
            // already precedes it.
            if (element.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL
                    && (previous == null || previous.getElementType() != AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK)) {
                RecordedUrlElement urlElement = (RecordedUrlElement) element;
                // A URL without a response header gets no break, since its content type is
                // unknown.
                if (urlElement.getHttpResponseHeader() != null
                        && "text/html".equalsIgnoreCase(urlElement.getHttpResponseHeader().getContentTypeMimeType())) {
                    // The break is built from the URL of the request that follows it.
                    session.getElementList().add(new RecordedPageBreakElement(urlElement.getHttpRequestHeader().getUrl(), 0));
                }
            }
            session.getElementList().add(element);
            previous = element;
        }
        return session;
    }
}
