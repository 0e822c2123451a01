/*
 * Turns a recorded proxy session into an HttpSession of replayable elements, steered by the filter
 * and flags set through the setters before execute is called. execute first drops recorded
 * elements by id, missing response or status code. It then scans the kept URLs for a session-wide
 * User-Agent and Accept-Language. Finally it walks the elements in order, turning page breaks into
 * measurement groups and delays, and URLs into URL elements. The result is held in the httpSession
 * field and read back with getHttpSession.
 */
package com.galnemex.server.httpsession.converter;

import com.galnemex.proxyrecorder.product.HTTPResponseHeader;
import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedPageBreakElement;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.server.httpsession.DelayTimeSessionElement;
import com.galnemex.server.httpsession.GeneralRequestHeaderFieldSessionElement;
import com.galnemex.server.httpsession.HttpHeaderField;
import com.galnemex.server.httpsession.HttpSession;
import com.galnemex.server.httpsession.MeasurementGroupSessionElement;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.server.httpsession.URLSynchPointSessionElement;
import com.galnemex.tools.lib.HTTPStatusCodeWildcardFilter;

import java.util.ArrayList;
import java.util.HashSet;

public class ConvertProxyRecording {
    private final RecordedSession recordedSession; 
    /**
     * Ids of recorded elements to leave out; empty by default, so nothing is dropped by id unless
     * a set is supplied.
     */
    private HashSet<Long> urlElementIdExcludeSet = new HashSet<Long>();
    /**
     * Null means no status-code filtering; when set, only URLs whose recorded status code the
     * filter matches are kept.
     */
    private HTTPStatusCodeWildcardFilter httpStatusCodeWildcardFilter = null;
    /**
     * Defaults to true, so URLs recorded without any response header are dropped.
     */
    private boolean excludeURLsPendingHttpResponses = true;
    /**
     * When true, the recorded Accept field is never copied onto individual URL elements.
     */
    private boolean httpRequestHeaderFieldAcceptAlwaysWildcards = true;
    private boolean includeHttpRequestHeaderFieldUserAgent = true;
    private boolean includeHttpRequestHeaderFieldReferer = false;
    private boolean includeHttpRequestHeaderFieldOrigin = false;
    /**
     * When true, each converted URL gets its recorded status code added as a valid code, if a
     * response was recorded.
     */
    private boolean verifyHttpResponseStatusCode = true;
    private boolean verifyHttpResponseContentType = true;
    /**
     * Off by default, so no URL is ever marked asynchronous and no synch points are inserted.
     */
    private boolean enableParallelHttpRequestsExecution = false;
    /**
     * Null until execute runs; each call replaces it with a new session, and if execute throws it
     * keeps whatever was added before the failure.
     */
    private HttpSession httpSession = null;
    
    public ConvertProxyRecording(RecordedSession recordedSession) {
        this.recordedSession = recordedSession;
    }
    
    /**
     * Replaces the default empty set instead of merging into it.
     */
    public void setUrlElementIdExcludeSet(HashSet<Long> urlElementIdExcludeSet) {
        this.urlElementIdExcludeSet = urlElementIdExcludeSet;
    }
    
    public void setHttpStatusCodeWildcardFilter(HTTPStatusCodeWildcardFilter httpStatusCodeWildcardFilter) {
        this.httpStatusCodeWildcardFilter = httpStatusCodeWildcardFilter;
    }
    
    public void setExcludeURLsPendingHttpResponses(boolean excludeURLsPendingHttpResponses) {
        this.excludeURLsPendingHttpResponses = excludeURLsPendingHttpResponses;
    }
    
    public void setHttpRequestHeaderFieldAcceptAlwaysWildcards(boolean httpRequestHeaderFieldAcceptAlwaysWildcards) {
        this.httpRequestHeaderFieldAcceptAlwaysWildcards = httpRequestHeaderFieldAcceptAlwaysWildcards;
    }
    
    public void setIncludeHttpRequestHeaderFieldUserAgent(boolean includeHttpRequestHeaderFieldUserAgent) {
        this.includeHttpRequestHeaderFieldUserAgent = includeHttpRequestHeaderFieldUserAgent;
    }
    
    public void setIncludeHttpRequestHeaderFieldReferer(boolean includeHttpRequestHeaderFieldReferer) {
        this.includeHttpRequestHeaderFieldReferer = includeHttpRequestHeaderFieldReferer;
    }
    
    public void setIncludeHttpRequestHeaderFieldOrigin(boolean includeHttpRequestHeaderFieldOrigin) {
        this.includeHttpRequestHeaderFieldOrigin = includeHttpRequestHeaderFieldOrigin;
    }
    
    public void setVerifyHttpResponseStatusCode(boolean verifyHttpResponseStatusCode) {
        this.verifyHttpResponseStatusCode = verifyHttpResponseStatusCode;
    }
    
    public void setVerifyHttpResponseContentType(boolean verifyHttpResponseContentType) {
        this.verifyHttpResponseContentType = verifyHttpResponseContentType;
    }
    
    public void setEnableParallelHttpRequestsExecution(boolean enableParallelHttpRequestsExecution) {
        this.enableParallelHttpRequestsExecution = enableParallelHttpRequestsExecution;
    }
    
    // Convert a RecordedSession to a HttpSession.
    public void execute(String sessionName, String description) throws ConvertProxyRecordingException {
        
     // Copy required recorded elements from the recordedSession to a new elements list
        // (exclude URL elements listed in urlElementIdExcludeSet).
        ArrayList<AbstractRecordedElement> recordedElementList = new ArrayList<AbstractRecordedElement>();
        // The id check applies to every element type, so page breaks can be excluded here too, not
        // only URLs.
        for (AbstractRecordedElement recordedElement : recordedSession.getElementList()) {
            if (urlElementIdExcludeSet.contains(recordedElement.getElementId()))
                continue;

            if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                // Evaluate HTTP response to be able to check required filter criteria for URL.
                RecordedUrlElement recordedUrlElement = (RecordedUrlElement) recordedElement;
                HTTPResponseHeader httpResponseHeader = recordedUrlElement.getHttpResponseHeader();
                // With the flag off, a pending URL is kept, and the status-code filter is skipped
                // for it because there is no code to test.
                if (httpResponseHeader == null) {
                    if (excludeURLsPendingHttpResponses)
                        continue;
                }
                else {
                    // Apply HTTP status code filter.
                    if (httpStatusCodeWildcardFilter != null) {
                        // For example, a URL recorded with status 404 is dropped when the filter
                        // does not match 404.
                        if (!httpStatusCodeWildcardFilter.matchFilter(httpResponseHeader.getHttpStatusCode()))
                            continue;
                    }
                }
            }

            recordedElementList.add(recordedElement);
        }

        // Evaluate general HTTP Request Header Field User-Agent (taken from the first URL that has one).
        this.httpSession = new HttpSession(sessionName, description);
        // The defaults stay null when the flag is off or no kept URL carries the field. The
        // general element is added before any converted element, so it comes first in the session.
        String defaultUserAgent = null;
        if (includeHttpRequestHeaderFieldUserAgent) {
            for (AbstractRecordedElement recordedElement : recordedElementList) {
                if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                    RecordedUrlElement recordedUrlElement = (RecordedUrlElement) recordedElement;
                    String userAgent = recordedUrlElement.getHttpRequestHeader().getHeaderField("User-Agent");
                    if (userAgent != null) {
                        GeneralRequestHeaderFieldSessionElement generalRequestHeaderFieldSessionElement = new GeneralRequestHeaderFieldSessionElement("User-Agent", "*", "*", GeneralRequestHeaderFieldSessionElement.VALUE_SOURCE_DIRECT);
                        generalRequestHeaderFieldSessionElement.setDirectValue(userAgent);
                        httpSession.addSessionElement(generalRequestHeaderFieldSessionElement);
                        defaultUserAgent = userAgent;
                        break;
                    }
                }
            }
        }

        // Evaluate general HTTP Request Header Field Accept-Language (taken from the first URL that has one).
        String defaultAcceptLanguage = null;
        // Unlike User-Agent, this scan always runs; the first kept URL with an Accept-Language
        // field fixes the default for the whole session.
        for (AbstractRecordedElement recordedElement : recordedElementList) {
            if (recordedElement.getElementType() != AbstractRecordedElement.ELEMENT_TYPE_URL)
                continue;
            RecordedUrlElement recordedUrlElement = (RecordedUrlElement) recordedElement;
            String acceptLanguage = recordedUrlElement.getHttpRequestHeader().getHeaderField("Accept-Language");
            if (acceptLanguage == null)
                continue;
            GeneralRequestHeaderFieldSessionElement generalRequestHeaderFieldSessionElement = new GeneralRequestHeaderFieldSessionElement("Accept-Language", "*", "*", GeneralRequestHeaderFieldSessionElement.VALUE_SOURCE_DIRECT);
            generalRequestHeaderFieldSessionElement.setDirectValue(acceptLanguage);
            httpSession.addSessionElement(generalRequestHeaderFieldSessionElement);
            defaultAcceptLanguage = acceptLanguage;
            break;  // only one time
        }

        // Convert recorded elements to session elements.
        // Automatically insert SynchPoints after each html page if URLs are executed parallel.
        AbstractRecordedElement lastRecordedElement = null;
        // The page counter numbers measurement groups from 1. isFirstUrlOfPage and
        // executeParallelURLs carry parallel-mode state from one URL to the next within a page.
        int pageNumberCounter = 0;
        boolean isFirstUrlOfPage = true;
        boolean executeParallelURLs = false;
        for (AbstractRecordedElement recordedElement : recordedElementList) {
            switch (recordedElement.getElementType()) {
            case AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK:
                // A synch point closes a parallel page only when a URL came right before this page
                // break; a leading break or two breaks in a row add none.
                if (lastRecordedElement != null)
                    if (lastRecordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL)
                        if (executeParallelURLs) {
                            URLSynchPointSessionElement urlSynchPointSessionElement = new URLSynchPointSessionElement("");
                            httpSession.addSessionElement(urlSynchPointSessionElement);
                        }
                // Incremented before use, so the first page break becomes "Page 1".
                pageNumberCounter++;
                RecordedPageBreakElement recordedPageBreakElement = (RecordedPageBreakElement) recordedElement;
                convertRecordedPageBreakElement(recordedPageBreakElement, pageNumberCounter);
                // Reset so that the next URL again decides whether its page runs in parallel.
                isFirstUrlOfPage = true;
                executeParallelURLs = false;
                break;
            case AbstractRecordedElement.ELEMENT_TYPE_URL:
                RecordedUrlElement recordedUrlElement = (RecordedUrlElement) recordedElement;
                try {
                    URLSessionElement urlSessionElement = convertRecordedUrlElement(recordedUrlElement, defaultUserAgent, defaultAcceptLanguage);
                    // Only a page's first URL can switch parallel mode on. URLs before any page
                    // break are treated as one page, because isFirstUrlOfPage starts out true.
                    if (isFirstUrlOfPage) {
                        if (recordedUrlElement.getHttpResponseHeader() != null) {
                            // nullToBlank lets equalsIgnoreCase run when no content type was
                            // recorded; only the MIME type is compared, so "TEXT/HTML" also
                            // matches.
                            String responseContentType = nullToBlank(recordedUrlElement.getHttpResponseHeader().getContentTypeMimeType());
                            if (responseContentType.equalsIgnoreCase("text/html"))
                                if (enableParallelHttpRequestsExecution)
                                    executeParallelURLs = true;
                        }
                    }
                    else {
                        // Trace with parallel enabled: page break, HTML URL, CSS URL, JS URL, page
                        // break gives Page 1, URL, async URL, async URL, synch point, Page 2.
                        if (executeParallelURLs) {
                            urlSessionElement.setExecuteAsynchronous(true);
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure while converting a URL is wrapped, so callers only see
                    // ConvertProxyRecordingException.
                    throw new ConvertProxyRecordingException("Conversion failed", ex);
                }
                isFirstUrlOfPage = false;
                break;
            default:
                // Any element type other than page break or URL aborts the conversion; elements
                // already added stay in the session.
                throw new ConvertProxyRecordingException("Invalid recorded element type: " + recordedElement.getElementType());
            }
            lastRecordedElement = recordedElement;
        }
        // A page that ends with the last recorded URL gets its closing synch point here, because
        // no later page break will add it.
        if (lastRecordedElement != null)
            if (lastRecordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL)
                if (executeParallelURLs) {
                    URLSynchPointSessionElement urlSynchPointSessionElement = new URLSynchPointSessionElement("");
                    httpSession.addSessionElement(urlSynchPointSessionElement);
                }
    }

    private void convertRecordedPageBreakElement(RecordedPageBreakElement recordedPageBreakElement, int pageNumberCounter) {
        
        // Create MeasurementGroupSessionElement.
        String measurementGroupTitle = "Page " + pageNumberCounter;
        if (recordedPageBreakElement.getDescription().trim().length() > 0)
            measurementGroupTitle += ": " + recordedPageBreakElement.getDescription().trim();
        MeasurementGroupSessionElement measurementGroupSessionElement = new MeasurementGroupSessionElement(measurementGroupTitle);
        httpSession.addSessionElement(measurementGroupSessionElement);

        // Create DelayTimeSessionElement for simulated User thinking time.
        if (recordedPageBreakElement.getUsersDelayMillis() > 0) {
            DelayTimeSessionElement delayTimeSessionElement = new DelayTimeSessionElement("", recordedPageBreakElement.getUsersDelayMillis(), 35);
            httpSession.addSessionElement(delayTimeSessionElement);
        }
    }
    
    private URLSessionElement convertRecordedUrlElement(RecordedUrlElement recordedUrlElement, String defaultUserAgent, String defaultAcceptLanguage) throws Exception {
        
        // Create URLSessionElement.
        String protocol = recordedUrlElement.getProtocol();
        int port = recordedUrlElement.getTargetPort();
        String httpMethod = recordedUrlElement.getHttpRequestHeader().getHttpMethod();
        String absoluteUrl = protocol + "://" + recordedUrlElement.getTargetHost();
        if ((protocol.equalsIgnoreCase("http") && port != 80) ||
            (protocol.equalsIgnoreCase("https") && port != 443))
            absoluteUrl += ":" + port;
        // The recorded request target is appended unchanged after the host part.
        absoluteUrl += recordedUrlElement.getHttpRequestHeader().getUrl();
        URLSessionElement urlSessionElement = new URLSessionElement(httpMethod, absoluteUrl);
        
        // Set required elements.
        if (recordedUrlElement.getHttpRequestContent() != null)
            urlSessionElement.setRequestContent(recordedUrlElement.getHttpRequestContent().getContent());
        urlSessionElement.setRequestContentType(nullToBlank(recordedUrlElement.getHttpRequestHeader().getContentTypeMimeType()));
        urlSessionElement.setRequestContentCharset(nullToBlank(recordedUrlElement.getHttpRequestHeader().getContentTypeCharset()));
        
        // Set send flag for HTTP request header field Content-Length if it was present in the recorded request.
        if (recordedUrlElement.getHttpRequestHeader().getHeaderField("Content-Length") != null) {
            urlSessionElement.setSendZeroContentLength(true);
        }

        // Set HTTP request header Accept data (if they differ from */*).
        if (!httpRequestHeaderFieldAcceptAlwaysWildcards) {
            String accept = recordedUrlElement.getHttpRequestHeader().getHeaderField("Accept");
            if (accept != null && accept.compareTo("*/*") != 0) {
                HttpHeaderField httpHeaderField = new HttpHeaderField("Accept", accept);
                urlSessionElement.addAdditionalRequestHeaderField(httpHeaderField);
            }
        }

        // Set HTTP request header data for User-Agent (browser) if it differs from default.
        if (includeHttpRequestHeaderFieldUserAgent) {
            String userAgent = recordedUrlElement.getHttpRequestHeader().getHeaderField("User-Agent");
            // defaultUserAgent cannot be null here: if this URL has a User-Agent, the first scan
            // in execute found one in the same list. Only values that differ from the default are
            // added per URL.
            if (userAgent != null && userAgent.compareTo(defaultUserAgent) != 0) {
                HttpHeaderField httpHeaderField = new HttpHeaderField("User-Agent", userAgent);
                urlSessionElement.addAdditionalRequestHeaderField(httpHeaderField);
            }
        }

        // Set HTTP request header data for HTTP Request Header Field Referer.
        if (includeHttpRequestHeaderFieldReferer) {
            // Referer and Origin have no session-wide default, so each present value is copied as
            // recorded.
            String referer = recordedUrlElement.getHttpRequestHeader().getHeaderField("Referer");
            if (referer != null) {
                HttpHeaderField httpHeaderField = new HttpHeaderField("Referer", referer);
                urlSessionElement.addAdditionalRequestHeaderField(httpHeaderField);
            }
        }
        
        // Set HTTP request header data for HTTP Request Header Field Origin.
        if (includeHttpRequestHeaderFieldOrigin) {
            String origin = recordedUrlElement.getHttpRequestHeader().getHeaderField("Origin");
            if (origin != null) {
                HttpHeaderField httpHeaderField = new HttpHeaderField("Origin", origin);
                urlSessionElement.addAdditionalRequestHeaderField(httpHeaderField);
            }
        }

        // Set HTTP request header data for Accept-Language if it differs from default.
        String acceptLanguage = recordedUrlElement.getHttpRequestHeader().getHeaderField("Accept-Language");
        // As with User-Agent, a non-null value here means execute found a default, so compareTo
        // never gets null; equal values rely on the general element.
        if (acceptLanguage != null && acceptLanguage.compareTo(defaultAcceptLanguage) != 0) {
            HttpHeaderField httpHeaderField = new HttpHeaderField("Accept-Language", acceptLanguage);
            urlSessionElement.addAdditionalRequestHeaderField(httpHeaderField);
        }

        // Skipped for URLs kept without a recorded response, since there is no status code to
        // check against.
        if (verifyHttpResponseStatusCode) {
            if (recordedUrlElement.getHttpResponseHeader() != null) {
                urlSessionElement.addValidHttpStatusCode(recordedUrlElement.getHttpResponseHeader().getHttpStatusCode());
            }
        }
        
        if (verifyHttpResponseContentType) {
            if (recordedUrlElement.getHttpResponseHeader() != null) {
                // A response without a Content-Type adds no content-type check.
                String responseContentType = recordedUrlElement.getHttpResponseHeader().getContentTypeMimeType();
                if (responseContentType != null)
                    urlSessionElement.addValidResponseContentType(responseContentType);
            }
        }
        
        // The element is added to the session here, before execute may mark it asynchronous, so
        // the session keeps the recorded order.
        httpSession.addSessionElement(urlSessionElement);
        return urlSessionElement;
    }
    
    public HttpSession getHttpSession() {
        return this.httpSession;
    }
    
    /**
     * Lets callers store or compare optional header values without separate null checks.
     */
    private static String nullToBlank(String s) {
        if (s == null)
            return "";
        else
            return s;
    }
}
