/*
 * Runs ProxyRecorderMainThread end to end on real sockets. Each recorder gets two free ports and
 * the CA from DefaultCACerts. Requests go from the java.net.http client through the proxy to local
 * HttpServer and HttpsServer targets. The first test checks the recorded elements, the listener
 * callbacks, the conversion by ConvertProxyRecording and the log lines that a reflective
 * LogAdapterInterface captures. The second test checks that an unreachable target gets a 502
 * answer and that a busy port makes construction throw and releases the proxy port again.
 */
package com.galnemex.proxyrecorder.main;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedPageBreakElement;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.DelayTimeSessionElement;
import com.galnemex.server.httpsession.MeasurementGroupSessionElement;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.server.httpsession.converter.ConvertProxyRecording;
import com.galnemex.tools.logging.LogAdapterInterface;
import com.prinorio.desktop.utility.DefaultCACerts;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class ProxyRecorderMainThreadTest {
    /** The recording CA as the program makes it on first start. */
    private static String[] ca;
    /**
     * Filled from the recorder's own threads while the test thread reads it, so both sides lock on
     * the list itself.
     */
    private final List<String> logLines = new ArrayList<String>();
    /**
     * A dynamic proxy implements the adapter without a class of its own. Only calls named
     * "message" are kept, and every other call is ignored and returns null.
     */
    private final LogAdapterInterface log = (LogAdapterInterface) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { LogAdapterInterface.class }, (proxy, method, args) -> {
                // The second argument is taken as the log text. String.valueOf turns a null
                // argument into the text "null" instead of failing.
                if (method.getName().equals("message"))
                    synchronized (logLines) { logLines.add(String.valueOf(args[1])); }
                return null;
            });

    /**
     * Binding to port 0 lets the system pick a free port, and the socket is closed again before
     * the number is returned. The port is only known to be free at that moment, so a later bind
     * can still lose it to another process.
     */
    private static int freePort() throws Exception {
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    /**
     * Synchronized lazy creation, so both tests and every recorder share one CA and key generation
     * runs only once per test run.
     */
    private static synchronized String[] ca() throws Exception {
        if (ca == null)
            ca = DefaultCACerts.createCaCertAndKey();
        return ca;
    }

    /**
     * The back-end range starts and ends at the same port, so the recorder has exactly one
     * back-end port to use. The second test relies on this when it passes a port that is already
     * taken. Debug headers and a statistic dump every second feed the log checks at the end of the
     * first test.
     */
    private ProxyRecorderMainThread startRecorder(int proxyPort, int backEndPort) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("ProxyPort", "" + proxyPort);
        properties.setProperty("ProxyBackEndServerStartPortRange", "" + backEndPort);
        properties.setProperty("ProxyBackEndServerEndPortRange", "" + backEndPort);
        properties.setProperty("DebugHttpHeaders", "true");
        properties.setProperty("DumpProxyServerStatisticIntervalSeconds", "1");
        // Both calls return the same cached array, so certificate and key always belong together.
        return new ProxyRecorderMainThread(log, properties, ca()[0], ca()[1]);
    }

    /**
     * An empty in-memory PKCS12 store holding only the CA certificate. The load(null, null) call
     * initialises the store, which must happen before an entry can be set.
     */
    private static KeyStore caTrustStore(HostCertificateFactory factory) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", factory.getCaCertificate());
        return trustStore;
    }

    @Test
    void recordsHttpAndHttpsRequestsWithPageBreaksAndConvertsThem() throws Exception {
        // Each installation makes a CA of its own.
        assertNotEquals(ca()[1], DefaultCACerts.createCaCertAndKey()[1]);
        // Target servers: plain HTTP, and HTTPS with a localhost certificate of that CA.
        HostCertificateFactory factory = new HostCertificateFactory(ca()[0], ca()[1]);
        // The server key store holds the host key with its chain, leaf first and then the CA. Its
        // certificate is for "localhost", which is why the HTTPS URL below uses that name and not
        // 127.0.0.1.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("k", factory.getHostPrivateKey(), "pw".toCharArray(), new Certificate[] { factory.getHostCertificate("localhost"), factory.getCaCertificate() });
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "pw".toCharArray());
        SSLContext serverSslContext = SSLContext.getInstance("TLS");
        serverSslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        // Both servers bind to loopback on port 0, and the real ports are read back later through
        // getAddress().
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverSslContext));
        for (HttpServer server : List.of(httpServer, httpsServer)) {
            server.createContext("/", exchange -> {
                // The answer echoes the method and the request body. A GET without a body gives
                // "got GET " with a trailing space, and a POST of "user=u1" gives "got POST
                // user=u1" with status 201 instead of 200.
                byte[] answer = ("got " + exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                // the HTTPS answer comes chunked, the HTTP answer with a length
                exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, (server == httpsServer) ? 0 : answer.length);
                exchange.getResponseBody().write(answer);
                // Closing the exchange ends the response, which for the chunked HTTPS answer sends
                // its final chunk.
                exchange.close();
            });
            server.start();
        }

        // The recorder trusts the target through the JVM trust store setting, read when it is made.
        File trustStoreFile = File.createTempFile("truststore", ".p12");
        // The store goes to a file because the system properties can only name a path.
        try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
            caTrustStore(factory).store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        int proxyPort = freePort();
        ProxyRecorderMainThread recorder;
        // The finally block resets the properties and deletes the file whether or not construction
        // throws. This leaves later code with the default trust, and the recorder has already read
        // the settings by then.
        try {
            recorder = startRecorder(proxyPort, freePort());
        }
        finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            Files.delete(trustStoreFile.toPath());
        }
        ProxyRecorderContext context = recorder.getProxyRecorderContext();
        List<AbstractRecordedElement> told = new ArrayList<AbstractRecordedElement>();
        // Each element the context reports is collected so it can be compared with the session's
        // list at the end.
        context.registerRecordingListener((session, element) -> told.add(element));
        // Daemon status keeps the recorder, which the test never stops, from holding the JVM open
        // after the tests finish.
        recorder.setDaemon(true);
        recorder.start();

        // The client trusts the exported CA certificate.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The client trusts only the CA. An HTTPS request through the proxy therefore succeeds
        // only if the proxy presents a host certificate signed by that CA.
        trustManagerFactory.init(caTrustStore(factory));
        SSLContext clientSslContext = SSLContext.getInstance("TLS");
        clientSslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(clientSslContext)
                .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).build();
        String httpUrl = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/home?a=1";
        String httpsUrl = "https://localhost:" + httpsServer.getAddress().getPort() + "/login";

        // Recording starts off, so this request is forwarded and answered but not recorded. It
        // still counts in the "requests forwarded = 3" statistic checked below.
        assertEquals("got GET ", client.send(HttpRequest.newBuilder(URI.create(httpUrl)).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertTrue(context.getRecordedSession().getElementList().isEmpty(), "recording is off");

        context.setRecordingState(true);
        // The numbers given with the page breaks come back as delays after conversion. "Login"
        // with 1500 becomes "delay 1500" ahead of the POST, while "Home" with 0 leaves no delay
        // among the last five entries.
        context.addRecordedPageBreak("Home", 0);
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(httpUrl)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("got GET ", response.body());
        context.addRecordedPageBreak("Login", 1500);
        response = client.send(HttpRequest.newBuilder(URI.create(httpsUrl)).header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString("user=u1")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(201, response.statusCode());
        assertEquals("got POST user=u1", response.body());

        List<AbstractRecordedElement> elements = context.getRecordedSession().getElementList();
        // By the casts below, type 0 is a page break and type 1 is a URL, giving the order: Home
        // break, GET, Login break, POST.
        assertEquals(List.of(0, 1, 0, 1), elements.stream().map(AbstractRecordedElement::getElementType).collect(Collectors.toList()));
        assertEquals(elements, told);
        // Every element, page breaks included, gets an identifier of its own.
        assertEquals(4, elements.stream().map(AbstractRecordedElement::getElementId).distinct().count());
        assertEquals("Login", ((RecordedPageBreakElement) elements.get(2)).getDescription());
        RecordedUrlElement get = (RecordedUrlElement) elements.get(1);
        RecordedUrlElement post = (RecordedUrlElement) elements.get(3);
        // The request URL is recorded as path and query only, here "/home?a=1", together with the
        // protocol.
        assertEquals("http GET /home?a=1 200", get.getProtocol() + " " + get.getHttpRequestHeader().getHttpMethod() + " " + get.getHttpRequestHeader().getUrl() + " " + get.getHttpResponseHeader().getHttpStatusCode());
        // For HTTPS the target host and port are kept apart from the path, because the proxy sees
        // them in the tunnel request and not in the request line.
        assertEquals("https localhost " + httpsServer.getAddress().getPort() + " POST /login 201", post.getProtocol() + " " + post.getTargetHost() + " " + post.getTargetPort() + " "
                + post.getHttpRequestHeader().getHttpMethod() + " " + post.getHttpRequestHeader().getUrl() + " " + post.getHttpResponseHeader().getHttpStatusCode());
        assertEquals("user=u1", new String(post.getHttpRequestContent().getContent()));
        // The charset is taken from the parameter of the request's Content-Type header.
        assertEquals("UTF-8", post.getHttpRequestHeader().getContentTypeCharset());

        // One measurement group per page, each with its URL and expected status code.
        ConvertProxyRecording convertProxyRecording = new ConvertProxyRecording(context.getRecordedSession());
        convertProxyRecording.execute("recorded", "");
        List<String> converted = new ArrayList<String>();
        // Each group, delay and URL element becomes one line. A URL's valid status codes print as
        // a set, for example "[200]". Other element types are skipped.
        for (AbstractSessionElement element : convertProxyRecording.getHttpSession().getSessionElementList()) {
            if (element instanceof MeasurementGroupSessionElement)
                converted.add(element.toJsonObject().getString("title", ""));
            else if (element instanceof DelayTimeSessionElement)
                converted.add("delay " + ((DelayTimeSessionElement) element).getDelayTimeMillis());
            else if (element instanceof URLSessionElement)
                converted.add(((URLSessionElement) element).getHttpRequestMethod() + " " + ((URLSessionElement) element).getUrl() + " " + ((URLSessionElement) element).getValidHttpStatusCodeSet());
        }
        // Only the last five lines are compared, so anything the conversion places before the
        // first group does not matter here.
        assertEquals(List.of("Page 1: Home", "GET " + httpUrl + " [200]", "Page 2: Login", "delay 1500", "POST " + httpsUrl + " [201]"), converted.subList(converted.size() - 5, converted.size()));

        // Debug headers and the statistic line went to the log adapter.
        Thread.sleep(1200);
        // The sleep of 1200 ms is longer than the one-second statistic interval, so at least one
        // statistic line is logged before this check. The lock is the same one the log adapter
        // takes.
        synchronized (logLines) {
            assertTrue(logLines.stream().anyMatch(line -> line.contains("POST /login HTTP/1.1")));
            // Three requests were forwarded (the unrecorded GET, the recorded GET and the POST),
            // and two of them were recorded.
            assertTrue(logLines.stream().anyMatch(line -> line.contains("requests forwarded = 3, requests recorded = 2")), logLines.toString());
        }
        httpServer.stop(0);
        httpsServer.stop(0);
    }

    @Test
    void unreachableTargetAnswers502AndBusyPortsFailAtStart() throws Exception {
        int proxyPort = freePort();
        // A new recorder has a new, empty recorded session, so the element checked below is the
        // first one.
        ProxyRecorderMainThread recorder = startRecorder(proxyPort, freePort());
        recorder.setDaemon(true);
        recorder.start();
        recorder.getProxyRecorderContext().setRecordingState(true);
        // A plain HTTP client without TLS settings, because the target uses http.
        HttpClient client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).build();
        // The target port was free when it was probed and nothing listens on it, so the proxy
        // cannot connect and answers 502 itself. The request is still recorded, with no response
        // header.
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + freePort() + "/")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(502, response.statusCode());
        assertNull(((RecordedUrlElement) recorder.getProxyRecorderContext().getRecordedSession().getElementList().get(0)).getHttpResponseHeader());

        // proxy port taken; then no free back-end port, which must release the proxy port again
        assertThrows(Exception.class, () -> startRecorder(proxyPort, freePort()));
        // This port is free, so a failure here can only come from the back-end port held by the
        // busy socket.
        int newProxyPort = freePort();
        try (ServerSocket busy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            assertThrows(Exception.class, () -> startRecorder(newProxyPort, busy.getLocalPort()));
        }
        // Binding the port succeeds only if the failed construction released it; otherwise this
        // line throws and the test fails.
        new ServerSocket(newProxyPort, 50, InetAddress.getLoopbackAddress()).close();
    }
}
