/*
 * Runs a background thread that every 50 ms checks each HTTP request registered with it against
 * the context's processing timeout. When a request has run too long, it records an
 * HTTPTimeoutExceededException on that request and disconnects the request's connection. Callers
 * register a request with addStartProcessingRequest when processing begins and remove it with
 * removeEndProcessingRequest when it ends. Registration, the timeout scan and dumpToStdout all
 * lock the same map, so they never overlap, and setExitFlag stops the loop at its next pass.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.util.HashMap;

// Detect timeout exeeded
class HTTPClientWatchdogThread extends Thread {
    private HTTPClientContext clientContext;
    private LogAdapterInterface log;
    /**
     * Volatile so that a write from setExitFlag on another thread is seen by the run loop without
     * locking; the loop may still finish one sleep of up to 50 ms before it exits.
     */
    private volatile boolean exitFlag;
    /**
     * Requests currently being processed, keyed by request id; every access is guarded by
     * synchronizing on the map itself.
     */
    private HashMap<Long, HTTPRequest> processingMap;
    
    HTTPClientWatchdogThread(HTTPClientContext clientContext) {
        exitFlag = false;
        processingMap = new HashMap<>();
        this.clientContext = clientContext;
        log = clientContext.getLogAdapter();
    }
    
    void setExitFlag() {
        exitFlag = true;
    }
    
    void addStartProcessingRequest(HTTPRequest httpRequest) {
        synchronized(processingMap) {
            // put returns the previous entry for the id, so a non-null result means the same id
            // was registered twice; the new entry still replaces the old one.
            if (processingMap.put(httpRequest.getId(), httpRequest) != null) {
                log.message(LogAdapterInterface.LOG_FATAL, getClass().getSimpleName() + ": Internal error in addStartProcessingRequest(..) - request already registered");
            } else {
                log.message(4, getClass().getSimpleName() + ": HTTP request #" + httpRequest.getId() + " added to watchdog for " + httpRequest.getUrl());
            }
        }
    }
    
    void removeEndProcessingRequest(HTTPRequest httpRequest) {
        synchronized(processingMap) {
            if (processingMap.remove(httpRequest.getId()) == null) {
                log.message(LogAdapterInterface.LOG_FATAL, getClass().getSimpleName() + ": Internal error in removeEndProcessingRequest(..) - request not previously registered");
            } else {
                log.message(4, getClass().getSimpleName() + ": HTTP request #" + httpRequest.getId() + " removed from watchdog for " + httpRequest.getUrl());
            }
        }
    }
    
    public void run() {
        log.message(4, "Thread started");
        try {
            while (Thread.currentThread().isInterrupted() == false) {
                // Check for termination
                if (exitFlag == true) {
                    break;
                }
                
                // Sleep
                try {
                    Thread.currentThread().sleep(50);
                }
                catch (InterruptedException ie) { break; }
                
                // Test for timeout exceeded (of all active HTTP requests)
                synchronized(processingMap) {
                    // Read once per pass, so every request in the pass is measured against the
                    // same limit. Example: a start of 1000 and a limit of 5000 give 6000, so the
                    // request is reported once the clock passes 6000 ms.
                    int httpProcessingTimeoutMillis = clientContext.getHttpProcessingTimeoutMillis();
                    for (HTTPRequest httpRequest : processingMap.values()) {
                        long requestStartProcessingTimestamp = httpRequest.getRequestStartProcessingTimestamp();
                        long exceededTimestamp = requestStartProcessingTimestamp + httpProcessingTimeoutMillis; 
                        if (System.currentTimeMillis() > exceededTimestamp) {
                            // Report timeout exceeded
                            log.message(4, getClass().getSimpleName() + ": timeout exceeded for " + httpRequest.getUrl() + " (" + httpProcessingTimeoutMillis + " ms)");
                            // The error is recorded before the connection is closed. The request
                            // is not removed here: it stays in the map, and is checked again on
                            // each pass, until removeEndProcessingRequest is called.
                            httpRequest.setErrorException(new HTTPTimeoutExceededException("Timeout exceeded for " + httpRequest.getUrl() + " (" + httpProcessingTimeoutMillis + " ms)"));
                            // Disconnect connection immediately
                            httpRequest.getHTTPConnection().disconnect();
                        }
                    }
                }
            }
        } 
        catch (Exception ex) {
            // Any exception from the scan, including an IOException from disconnect, leaves the
            // while loop and so ends the watchdog thread; it is logged as fatal.
            log.message(LogAdapterInterface.LOG_FATAL, "Internal error in " + getClass().getName(), ex);
        }
        finally {
            log.message(4, "Thread terminated");
        }
    }
    
    void dumpToStdout() {
        System.out.println("--- vvv --- " + getClass().getSimpleName() + " --- vvv ---");
        synchronized(processingMap) {
            for (HTTPRequest httpRequest : processingMap.values()) {
                System.out.println(httpRequest.getHttpRequestMethod() + " " +
                                   httpRequest.getUrl());
            }
        }
        System.out.println("--- ^^^ --- " + getClass().getSimpleName() + " --- ^^^ ---");
    }
}
