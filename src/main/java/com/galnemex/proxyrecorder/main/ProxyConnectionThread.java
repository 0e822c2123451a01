/*
 * Handles one accepted socket: run calls handleRequest repeatedly until it returns false, then
 * closes the client socket and any kept target socket. handleRequest reads a header, picks the
 * target (the fixed httpsTarget, a CONNECT tunnel, or an absolute http URL), buffers the whole
 * body, records the request, and forwards it. It then relays the response unchanged as chunks, a
 * Content-Length body, or bytes until close. targetSocket, targetKey, targetIn and targetOut carry
 * one target connection from request to request, so consecutive requests to the same target reuse
 * it. mainThread counters track connections and requests.
 */
package com.galnemex.proxyrecorder.main;

import com.galnemex.proxyrecorder.product.HTTPRequestContent;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;
import com.galnemex.proxyrecorder.product.HTTPResponseHeader;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Serves one browser connection to the proxy port (httpsTarget null), or one decrypted tunnel on
 * the back-end server (httpsTarget {host, port}): reads each request, records it while recording is
 * on, forwards it to its target and streams the response back.
 */
class ProxyConnectionThread extends Thread {
    /**
     * Hop-by-hop and framing fields are dropped: the body is always sent with a fresh
     * Content-Length because readRequestContent de-chunks it, and Expect is answered locally.
     */
    private static final List<String> NOT_FORWARDED_REQUEST_FIELDS = List.of("proxy-connection", "proxy-authorization", "keep-alive", "expect", "transfer-encoding", "content-length");
    /**
     * Connection is replaced by the keep-alive decision when the response header is written.
     */
    private static final List<String> NOT_FORWARDED_RESPONSE_FIELDS = List.of("connection", "proxy-connection", "keep-alive");

    private final ProxyRecorderMainThread mainThread;
    private final Socket clientSocket;
    /**
     * null on proxy-port connections; {host, port as text} on back-end connections, as stored by
     * tunnel.
     */
    private final String[] httpsTarget;
    /**
     * null whenever no target connection is kept; targetIn and targetOut are valid only while it
     * is set.
     */
    private Socket targetSocket = null;
    private String targetKey = null;    // "protocol://host:port" of targetSocket
    private InputStream targetIn;
    private OutputStream targetOut;

    ProxyConnectionThread(ProxyRecorderMainThread mainThread, Socket clientSocket, String[] httpsTarget) {
        super("ProxyConnection-" + clientSocket.getPort());
        this.mainThread = mainThread;
        this.clientSocket = clientSocket;
        this.httpsTarget = httpsTarget;
    }

    @Override
    public void run() {
        // openConnections is decremented in the finally block, so it counts threads still running.
        mainThread.openConnections.incrementAndGet();
        mainThread.totalConnections.incrementAndGet();
        try {
            InputStream clientIn = new BufferedInputStream(clientSocket.getInputStream());
            OutputStream clientOut = new BufferedOutputStream(clientSocket.getOutputStream());
            while (handleRequest(clientIn, clientOut))
                ;
        }
        catch (Exception ex) {
            // Any failure, including a client closing mid-request, ends the connection and is
            // logged only at debug level.
            mainThread.log.message(LogAdapterInterface.LOG_DEBUG, "Connection closed: " + ex);
        }
        finally {
            close(clientSocket);
            close(targetSocket);
            mainThread.openConnections.decrementAndGet();
        }
    }

    // Returns true when the client connection stays open for a further request.
    private boolean handleRequest(InputStream clientIn, OutputStream clientOut) throws Exception {
        List<String> requestLines = readHeaderLines(clientIn);
        if (requestLines == null)
            return false;
        // "GET /a HTTP/1.1" splits into three parts; a missing or doubled space gives another
        // count and a 400.
        String[] requestLine = requestLines.get(0).split(" ");
        if (requestLine.length != 3)
            return sendError(clientOut, 400, "Invalid request line");
        String protocol = "https";
        String host;
        int port;
        // On back-end connections the request target is already a path, forwarded as it stands.
        String url = requestLine[1];
        if (httpsTarget != null) {
            host = httpsTarget[0];
            port = Integer.parseInt(httpsTarget[1]);
        }
        else if (requestLine[0].equalsIgnoreCase("CONNECT")) {
            tunnel(requestLine[1], clientIn, clientOut);
            // The tunnel uses up the rest of this connection, so no further request is read.
            return false;
        }
        else {
            URI uri = new URI(requestLine[1]);
            // A relative target such as "/a" or an https URL gets a 400; HTTPS reaches the proxy
            // only through CONNECT.
            if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
                return sendError(clientOut, 400, "Only absolute http URLs are proxied");
            protocol = "http";
            host = uri.getHost();
            port = (uri.getPort() == -1) ? 80 : uri.getPort();
            url = (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + ((uri.getRawQuery() == null) ? "" : "?" + uri.getRawQuery());
        }
        HTTPRequestHeader requestHeader = new HTTPRequestHeader(requestLines, url);
        // The interim response is sent before reading the body so the client goes on to send it.
        if ("100-continue".equalsIgnoreCase(requestHeader.getHeaderField("Expect"))) {
            clientOut.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            clientOut.flush();
        }
        byte[] requestContent = readRequestContent(clientIn, requestHeader);
        if (mainThread.debugHttpHeaders)
            mainThread.log.message(LogAdapterInterface.LOG_INFO, protocol + "://" + host + ":" + port + " request header:\r\n" + requestHeader.getAsString());

        RecordedUrlElement recordedUrlElement = null;
        if (mainThread.getProxyRecorderContext().isRecording()) {
            // The element is recorded before forwarding; its response header is attached only once
            // forwarding gets a response.
            recordedUrlElement = new RecordedUrlElement(protocol, host, port, requestHeader, (requestContent == null) ? null : new HTTPRequestContent(requestContent));
            mainThread.getProxyRecorderContext().addRecordedElement(recordedUrlElement);
            mainThread.recordedRequests.incrementAndGet();
        }

        // Forward the request, on the connection of the previous request when it is to the same
        // target; when that kept connection was closed meanwhile, once more on a new connection.
        HTTPResponseHeader responseHeader = null;
        // At most two rounds: a failure on a reused connection closes it, so targetSocket is null,
        // and the next round connects anew. Any failure in that round answers 502.
        while (true) {
            // Evaluated before connectTarget, which would set targetSocket and targetKey for a new
            // connection.
            boolean reused = targetSocket != null && (protocol + "://" + host + ":" + port).equals(targetKey);
            try {
                connectTarget(protocol, host, port);
                // The request line is always rebuilt as HTTP/1.1 with the origin-form url,
                // whatever version the client used.
                StringBuilder sb = new StringBuilder(requestHeader.getHttpMethod() + " " + url + " HTTP/1.1\r\n");
                for (String[] field : requestHeader.getHeaderFieldList())
                    if (!NOT_FORWARDED_REQUEST_FIELDS.contains(field[0].toLowerCase()))
                        sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
                // A de-chunked body that came out empty still gets "Content-Length: 0".
                if (requestContent != null)
                    sb.append("Content-Length: ").append(requestContent.length).append("\r\n");
                // ISO-8859-1 writes each header character back as the single byte readLine read it
                // from.
                targetOut.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                if (requestContent != null)
                    targetOut.write(requestContent);
                targetOut.flush();
                responseHeader = readResponseHeader(targetIn);
            }
            catch (IOException ex) {
                // On a reused connection the exception falls through with responseHeader still
                // null, and the retry follows below.
                if (!reused) {
                    close(targetSocket);
                    targetSocket = null;
                    mainThread.log.message(LogAdapterInterface.LOG_WARN, "Unable to forward the request to " + protocol + "://" + host + ":" + port + ": " + ex);
                    return sendError(clientOut, 502, "Unable to forward the request to " + host + ":" + port);
                }
            }
            if (responseHeader != null)
                break;
            close(targetSocket);
            targetSocket = null;
            // A fresh connection that closes before any response is not retried.
            if (!reused)
                return sendError(clientOut, 502, "No response from " + host + ":" + port);
        }
        mainThread.forwardedRequests.incrementAndGet();
        if (recordedUrlElement != null)
            recordedUrlElement.setHttpResponseHeader(responseHeader);
        if (mainThread.debugHttpHeaders)
            mainThread.log.message(LogAdapterInterface.LOG_INFO, protocol + "://" + host + ":" + port + url + " response header:\r\n" + responseHeader.getAsString());

        int statusCode = responseHeader.getHttpStatusCode();
        if (statusCode == 101) {    // protocol switch (WebSocket): from here on, bytes pass both ways
            // getAsString ends each line with CRLF, so the added CRLF ends the header; Upgrade and
            // Connection fields pass through unchanged here.
            clientOut.write((responseHeader.getAsString() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            clientOut.flush();
            // Returns when either side closes, after which the connection is finished.
            pipe(clientIn, clientOut, targetSocket, targetIn);
            return false;
        }
        // HEAD, 204 and 304 responses never carry a body, whatever their header says.
        boolean noContent = requestHeader.getHttpMethod().equalsIgnoreCase("HEAD") || statusCode == 204 || statusCode == 304;
        String transferEncoding = responseHeader.getHeaderField("Transfer-Encoding");
        boolean chunked = (transferEncoding != null) && transferEncoding.toLowerCase().contains("chunked");
        String contentLength = responseHeader.getHeaderField("Content-Length");
        // With neither chunking nor Content-Length, the body ends only when the target closes, so
        // neither connection can be kept.
        boolean untilClose = !noContent && !chunked && contentLength == null;
        // Only an HTTP/1.1 client that sent no "close" in Connection or Proxy-Connection is kept;
        // HTTP/1.0 clients always get "Connection: close".
        boolean keepClient = !untilClose && requestLine[2].equals("HTTP/1.1") && !"close".equalsIgnoreCase(requestHeader.getHeaderField("Connection"))
                && !"close".equalsIgnoreCase(requestHeader.getHeaderField("Proxy-Connection"));
        // Decides whether targetSocket serves the next request of this client connection.
        boolean keepTarget = !untilClose && responseHeader.getFirstLine().startsWith("HTTP/1.1") && !"close".equalsIgnoreCase(responseHeader.getHeaderField("Connection"));

        StringBuilder sb = new StringBuilder(responseHeader.getFirstLine() + "\r\n");
        for (String[] field : responseHeader.getHeaderFieldList())
            if (!NOT_FORWARDED_RESPONSE_FIELDS.contains(field[0].toLowerCase()))
                sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
        // Transfer-Encoding and Content-Length pass through because the body is relayed unchanged.
        sb.append(keepClient ? "Connection: keep-alive\r\n\r\n" : "Connection: close\r\n\r\n");
        clientOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        // Chunks are passed on as they arrive. For a size line "1a;x=y", the hex 1a gives 26 data
        // bytes copied, then the CRLF line after them is read and written.
        if (chunked && !noContent) {
            while (true) {
                String sizeLine = readLine(targetIn);
                if (sizeLine == null)
                    throw new IOException("Chunked response ended early");
                clientOut.write((sizeLine + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // A size line that is not hex throws NumberFormatException, which ends the
                // connection in run.
                int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                if (size == 0)
                    break;
                copy(targetIn, clientOut, size);
                clientOut.write((readLine(targetIn) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            String trailerLine;     // trailer fields up to the empty line
            do {
                trailerLine = readLine(targetIn);
                // If the stream ends, a final CRLF is written and the loop stops.
                clientOut.write((((trailerLine == null) ? "" : trailerLine) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } while (trailerLine != null && !trailerLine.isEmpty());
        }
        else if (!noContent)
            copy(targetIn, clientOut, untilClose ? -1 : Long.parseLong(contentLength.trim()));
        clientOut.flush();
        // Once the socket is closed and cleared, connectTarget opens a new connection for the next
        // request.
        if (!keepTarget) {
            close(targetSocket);
            targetSocket = null;
        }
        return keepClient;
    }

    private void connectTarget(String protocol, String host, int port) throws IOException {
        String key = protocol + "://" + host + ":" + port;
        if (targetSocket != null && key.equals(targetKey))
            return;
        close(targetSocket);
        targetSocket = null;
        Socket socket = new Socket(host, port);
        if (protocol.equals("https")) {
            // The host is passed to the TLS layer for SNI and name checking, and autoClose true
            // makes closing the TLS socket also close the plain one. The handshake runs on first
            // I/O, so its failures surface as IOException in handleRequest and give a 502.
            SSLSocket sslSocket = (SSLSocket) mainThread.targetSslSocketFactory.createSocket(socket, host, port, true);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");   // verify the host name
            sslSocket.setSSLParameters(sslParameters);
            socket = sslSocket;
        }
        // Set only after both steps succeed, so a failed connect leaves targetSocket null.
        targetSocket = socket;
        targetKey = key;
        targetIn = new BufferedInputStream(socket.getInputStream());
        targetOut = new BufferedOutputStream(socket.getOutputStream());
    }

    // CONNECT host:port: the tunnel is led to the back-end server, which decrypts it.
    private void tunnel(String hostPort, InputStream clientIn, OutputStream clientOut) throws IOException {
        // The last colon separates the port: "[::1]:443" gives host "::1" and port "443", and
        // "example.com:443" gives "example.com".
        int colon = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
        String port = hostPort.substring(colon + 1);
        Socket backEndSocket = new Socket();
        // Binding before connecting yields the local port, so the map entry exists before the
        // back-end server accepts and looks it up by remote port.
        backEndSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int localPort = backEndSocket.getLocalPort();
        mainThread.backEndTargetMap.put(localPort, new String[] { host, port });
        try {
            backEndSocket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), mainThread.getBackEndServerPort()));
            // The 200 is sent only after the back-end connection succeeds; the browser's TLS
            // handshake then flows straight to the back-end server.
            clientOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            clientOut.flush();
            // Bytes already buffered in clientIn are forwarded too, since pipe reads from
            // clientIn.
            pipe(clientIn, clientOut, backEndSocket, backEndSocket.getInputStream());
        }
        finally {
            // Removed in finally so a failed or ended tunnel leaves no stale port mapping.
            mainThread.backEndTargetMap.remove(localPort);
            close(backEndSocket);
        }
    }

    // Passes bytes both ways between the client and the other socket until one side closes.
    private void pipe(InputStream clientIn, OutputStream clientOut, Socket otherSocket, InputStream otherIn) throws IOException {
        // The helper thread copies other-to-client while this thread copies client-to-other. The
        // helper closes both sockets when it ends, so the read on clientIn here is unblocked.
        Thread otherToClient = new Thread(() -> {
            try {
                copy(otherIn, clientOut, -1);
            }
            catch (IOException ignored) {
            }
            finally {
                close(otherSocket);
                close(clientSocket);
            }
        }, getName() + "-pipe");
        otherToClient.setDaemon(true);
        otherToClient.start();
        try {
            // When the client stops sending, the finally closes the other socket, which ends the
            // helper's read and makes it close the client socket.
            copy(clientIn, otherSocket.getOutputStream(), -1);
        }
        finally {
            close(otherSocket);
        }
    }

    /**
     * Always closes the connection and returns false so callers can return its result directly;
     * the message serves both as reason phrase and as UTF-8 body.
     */
    private static boolean sendError(OutputStream clientOut, int statusCode, String message) throws IOException {
        byte[] content = message.getBytes(StandardCharsets.UTF_8);
        clientOut.write(("HTTP/1.1 " + statusCode + " " + message + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + content.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        clientOut.write(content);
        clientOut.flush();
        return false;
    }

    // The request body, de-chunked; null when the request has none.
    private static byte[] readRequestContent(InputStream in, HTTPRequestHeader requestHeader) throws IOException {
        // "5\r\nhello\r\n0\r\n\r\n" yields "hello": each size line is hex, the CRLF after each
        // chunk is skipped, and trailer lines are read up to the empty line and discarded.
        String transferEncoding = requestHeader.getHeaderField("Transfer-Encoding");
        if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                content.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty())     // trailer fields
                ;
            return content.toByteArray();
        }
        String contentLength = requestHeader.getHeaderField("Content-Length");
        if (contentLength == null)
            return null;
        // readNBytes blocks until that many bytes arrive or the stream ends; fewer bytes mean the
        // client closed early.
        byte[] content = in.readNBytes(Integer.parseInt(contentLength.trim()));
        if (content.length < Integer.parseInt(contentLength.trim()))
            throw new IOException("Request body ended early");
        return content;
    }

    // The final response header, after interim (1xx) responses other than 101; null when the
    // connection ended before any.
    private static HTTPResponseHeader readResponseHeader(InputStream in) throws IOException {
        // 100 and other interim responses are skipped; 101 counts as final because the protocol
        // switches after it.
        while (true) {
            List<String> responseLines = readHeaderLines(in);
            if (responseLines == null)
                return null;
            HTTPResponseHeader responseHeader = new HTTPResponseHeader(responseLines);
            if (responseHeader.getHttpStatusCode() < 100 || responseHeader.getHttpStatusCode() >= 200 || responseHeader.getHttpStatusCode() == 101)
                return responseHeader;
        }
    }

    // length -1: until the stream ends.
    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        // Reads at most the remaining length, so nothing beyond the body is consumed; flushing
        // after each block passes streamed content on at once.
        byte[] buffer = new byte[16384];
        while (length != 0) {
            int read = in.read(buffer, 0, (length < 0) ? buffer.length : (int) Math.min(buffer.length, length));
            if (read < 0) {
                // Reaching the end before a known length is an error; with -1 it is the normal
                // end.
                if (length > 0)
                    throw new IOException("Content ended early");
                break;
            }
            out.write(buffer, 0, read);
            out.flush();
            if (length > 0)
                length -= read;
        }
    }

    // The first line and the fields of a header, up to its empty line; null when the stream ends first.
    private static List<String> readHeaderLines(InputStream in) throws IOException {
        // Empty lines before the first line are skipped, such as a CRLF left over after a previous
        // body.
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                if (lines.isEmpty())
                    continue;
                return lines;
            }
            lines.add(line);
        }
        if (lines.isEmpty())
            return null;
        // The stream ended after some lines but before the empty line that ends a header.
        throw new IOException("Header ended early");
    }

    /**
     * Reads one byte at a time so nothing past the line is consumed; strips a trailing CR, returns
     * an unterminated last line as it is, and returns null only at end of stream with no bytes
     * read.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0)
                return (line.size() == 0) ? null : line.toString(StandardCharsets.ISO_8859_1);
            line.write(b);
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Accepts null and ignores close errors, so cleanup paths never throw.
     */
    private static void close(Socket socket) {
        try {
            if (socket != null)
                socket.close();
        }
        catch (IOException ignored) {
        }
    }
}
