/*
 * Holds one client connection to a single protocol, host and port, opened either as a plain TCP
 * socket or as an SSL/TLS socket, and exposes buffered streams over it. The optional setters for
 * outbound address, SSL version limit, key managers and trust managers must be called before
 * connectHTTP or connectHTTPS, because only those methods pass the settings on. Both connect
 * methods wrap the socket streams in byte-counting streams that report to the owning pool, then
 * add buffering and input pushback on top. The pool uses the id, in-use flag and reuse count to
 * hand out and track the connection, and disconnect closes the socket and both streams.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.crypto.EncryptedSocket;
import com.galnemex.tools.crypto.EncryptedSocketHandshakeTimeoutException;
import com.galnemex.tools.lib.ByteCountInputStream;
import com.galnemex.tools.lib.ByteCountOutputStream;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.lib.TCPSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

// TCP/IP or SSL/TLS connection
class HTTPConnection {
    private final HTTPConnectionPool httpConnectionPool;
    private final String protocol;
    private final String serverHost;
    private final int serverPort;
    private String limitSSLVersion;
    private InetAddress localOutboundAddress;
    private KeyManager[] clientAuthKeyManagers;
    private TrustManager[] trustManagers;
    /**
     * Only one of socket and sslSocket is set, matching the protocol; disconnect uses the protocol
     * to pick which one to close.
     */
    private Socket socket;      // HTTP
    private SSLSocket sslSocket;        // HTTPS
    private long sslPrepareTime;        // only HTTPS
    private long tcpConnectTime;        // HTTP and HTTPS
    private long sslHandshakeTime;      // only HTTPS
    private long connectTimestamp;      // HTTP and HTTPS, TCP/IP connect and (for SSL/TLS) handshake passed at timestamp
    /**
     * Shared by all instances; incrementAndGet makes ids start at 1 and stay distinct across
     * threads, and returnConnectionToPool relies on this to match connections.
     */
    private static volatile AtomicLong connectionIdCounter = new AtomicLong();
    private volatile long connectionId;
    /**
     * Changed by the pool under its list lock; volatile so that threads reading it outside that
     * lock see the current value.
     */
    private volatile boolean inUse;
    private volatile AtomicInteger reuseCount;
    /**
     * Both streams are set only by a connect method and stay null until one succeeds.
     */
    private PushbackInputStream pushbackInputStream;
    private BufferedOutputStream bufferedOutputStream;
    
    HTTPConnection(HTTPConnectionPool httpConnectionPool, String url) throws MalformedURLException {
        // Constructor from URL
        
        this.httpConnectionPool = httpConnectionPool;
        // ParseURL supplies protocol, host and port. The protocol check is case-sensitive, so only
        // lowercase http and https pass and anything else raises a MalformedURLException.
        ParseURL parseURL = new ParseURL(url);
        this.protocol = parseURL.getProtocol();
        if ((protocol.compareTo("http") != 0) &&
            (protocol.compareTo("https") != 0)) {
            throw new MalformedURLException("Invalid protocol");
        }
        this.serverHost = parseURL.getHost();
        this.serverPort = parseURL.getPort();
        
        limitSSLVersion = null;
        localOutboundAddress = null;
        clientAuthKeyManagers = null;
        trustManagers = null;
        socket = null;
        sslSocket = null;
        // -1 marks a timing that is not yet measured; for http the two SSL timings keep this value
        // even after connecting.
        sslPrepareTime = -1;
        tcpConnectTime = -1;
        sslHandshakeTime = -1;
        connectTimestamp = -1;
        this.connectionId = connectionIdCounter.incrementAndGet();
        inUse = false;
        reuseCount = new AtomicInteger();
        pushbackInputStream = null;
        bufferedOutputStream = null;
    }
    
    HTTPConnection(HTTPConnectionPool httpConnectionPool, String protocol, String serverHost, int serverPort) throws IllegalArgumentException {
        // Constructor from protocol,serverHost,serverPort
        
        this.httpConnectionPool = httpConnectionPool;

        // These are the same checks the pool applies before building a connection: lowercase
        // protocol only, non-blank host, and a port from 0 to 65535 inclusive, so port 0 passes.
        if ((protocol.compareTo("http") != 0) &&
            (protocol.compareTo("https") != 0)) {
            throw new IllegalArgumentException("Invalid protocol");
        }
        if ((serverHost == null) || (serverHost.trim().length() == 0)) {
            throw new IllegalArgumentException("Host is null or an empty string");
        }
        if ((serverPort < 0) || (serverPort > 65535)) {
            throw new IllegalArgumentException("Invalid port number: " + serverPort);
        }
        
        this.protocol = protocol;
        this.serverHost = serverHost;
        this.serverPort = serverPort;

        limitSSLVersion = null;
        localOutboundAddress = null;
        clientAuthKeyManagers = null;
        trustManagers = null;
        socket = null;
        sslSocket = null;
        sslPrepareTime = -1;
        tcpConnectTime = -1;
        sslHandshakeTime = -1;
        connectTimestamp = -1;
        this.connectionId = connectionIdCounter.incrementAndGet();
        inUse = false;
        reuseCount = new AtomicInteger();
        pushbackInputStream = null;
        bufferedOutputStream = null;
    }
    
    String getProtocol() {
        return protocol;
    }
    
    String getServerHost() {
        return serverHost;
    }
    
    int getServerPort() {
        return serverPort;
    }
    
    long getId() {
        return connectionId;
    }
    
    void setLimitSSLVersion(String limitSSLVersion) {
        this.limitSSLVersion = limitSSLVersion;
    }
    
    void setLocalOutboundAddress(InetAddress localOutboundAddress) {
        this.localOutboundAddress = localOutboundAddress;
    }
    
    void setClientAuthKeyManagers(KeyManager[] clientAuthKeyManagers) {
        this.clientAuthKeyManagers = clientAuthKeyManagers;
    }
    
    void setTrustManager(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }
    
    void connectHTTP(int tcpConnectTimeoutMillis) throws IOException {
        // Open HTTP connection
        TCPSocket tcpSocket;
        ByteCountInputStream byteCountInputStream;
        ByteCountOutputStream byteCountOutputStream;
        
        // TCPSocket performs the connect with the given timeout. connectTimestamp is taken right
        // after it returns, so it marks when the connection became usable.
        tcpSocket = new TCPSocket(serverHost, serverPort);
        tcpSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
        if (localOutboundAddress != null) {
            tcpSocket.setLocalOutboundAddress(localOutboundAddress);
        }
        socket = tcpSocket.connect();
        connectTimestamp = System.currentTimeMillis();
        tcpConnectTime = tcpSocket.getTCPConnectTime();
        // Every byte read or written passes through the counting streams, which call back into the
        // pool. Buffering sits above them, so counts follow bytes on the socket as buffers fill or
        // flush rather than each read or write by the caller.
        byteCountInputStream = new ByteCountInputStream(socket.getInputStream());
        byteCountInputStream.setCallbackInterface(httpConnectionPool);
        // A PushbackInputStream built without a size lets a reader push back one byte after
        // reading it.
        this.pushbackInputStream = new PushbackInputStream((new BufferedInputStream(byteCountInputStream)));
        byteCountOutputStream = new ByteCountOutputStream(socket.getOutputStream());
        byteCountOutputStream.setCallbackInterface(httpConnectionPool);
        this.bufferedOutputStream = new BufferedOutputStream(byteCountOutputStream);
    }
    
    void connectHTTPS(int tcpConnectTimeoutMillis, int sslHandshakeTimeoutMillis) throws NoSuchAlgorithmException, KeyManagementException, SocketTimeoutException, EncryptedSocketHandshakeTimeoutException, IOException {
        // Open HTTPS connection
        EncryptedSocket encryptedSocket;
        ByteCountInputStream byteCountInputStream;
        ByteCountOutputStream byteCountOutputStream;
        
        encryptedSocket = new EncryptedSocket(serverHost, serverPort);
        encryptedSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
        encryptedSocket.setSSLHandshakeTimeoutMillis(sslHandshakeTimeoutMillis);
        // Each option is passed on only when it was set, so EncryptedSocket keeps its own
        // behaviour for the rest.
        if (limitSSLVersion != null) {
            encryptedSocket.setLimitSSLVersion(limitSSLVersion);
        }
        if (localOutboundAddress != null) {
            encryptedSocket.setLocalOutboundAddress(localOutboundAddress);
        }
        if (clientAuthKeyManagers != null) {
            encryptedSocket.setClientAuthKeyManagers(clientAuthKeyManagers);
        }
        if (trustManagers != null) {
            encryptedSocket.setTrustManager(trustManagers);
        }
        // connect covers both the TCP connect and the handshake, each with its own timeout; the
        // three timings are read from it afterwards.
        sslSocket = encryptedSocket.connect();
        connectTimestamp = System.currentTimeMillis();
        sslPrepareTime = encryptedSocket.getSSLPrepareTime();        
        tcpConnectTime = encryptedSocket.getTCPConnectTime();
        sslHandshakeTime = encryptedSocket.getSSLHandshakeTime();        
        byteCountInputStream = new ByteCountInputStream(sslSocket.getInputStream());
        byteCountInputStream.setCallbackInterface(httpConnectionPool);
        this.pushbackInputStream = new PushbackInputStream((new BufferedInputStream(byteCountInputStream)));
        byteCountOutputStream = new ByteCountOutputStream(sslSocket.getOutputStream());
        byteCountOutputStream.setCallbackInterface(httpConnectionPool);
        this.bufferedOutputStream = new BufferedOutputStream(byteCountOutputStream);
    }
    
    PushbackInputStream getPushbackInputStream() {
        return pushbackInputStream;
    }
    
    BufferedOutputStream getBufferedOutputStream() {
        return bufferedOutputStream;
    }
    
    public long getSSLPrepareTime() {
        return sslPrepareTime;
    }
    
    long getTCPConnectTime() {
        return tcpConnectTime;
    }
    
    long getSSLHandshakeTime() {
        return sslHandshakeTime;
    }
    
    long getConnectTimestamp() {
        return connectTimestamp;
    }
    
    /**
     * Both SSL getters return null for plain HTTP connections, and also before connectHTTPS has
     * run.
     */
    String getNegotiatedSSLVersion() {
        if (sslSocket == null) {
            return null;
        }
        return sslSocket.getSession().getProtocol();
    }

    byte[] getSSLSessionId() {
        if (sslSocket == null) {
            return null;
        }
        return sslSocket.getSession().getId();
    }
    
    void disconnect() throws IOException {   
        // The constructors accept only http and https, so one of the first two branches handles
        // every connection they create.
        switch (protocol) {
            case "http":
                try {
                    // A SocketException on close is ignored; any other IOException reaches the
                    // caller.
                    socket.close();
                } catch (SocketException e) { ; }
                break;
            case "https":
                try {
                    sslSocket.close();  // also closes the underlying socket
                } catch (SocketException e) { ; }
                break;
            default:
                throw new RuntimeException("Internal error: invalid protocol");
        }
        try {
            // The streams are closed after the socket, and a SocketException raised from them is
            // ignored.
            pushbackInputStream.close();
        } catch (SocketException e) { ; }
        try {
            bufferedOutputStream.close();
        } catch (SocketException e) { ; }
    }
    
    void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
    
    boolean isInUse() {
        return inUse;
    }
    
    /**
     * Counts reuses handed out by the pool, not the first use, so a newly created connection
     * reports 0.
     */
    void incReuseCount() {
        reuseCount.incrementAndGet();
    }
    
    int getReuseCount() {
        return reuseCount.get();
    }
    
    void dumpToStdout() {
        System.out.println(getClass().getSimpleName() + " " +
                           protocol + "://" + serverHost + ":" + serverPort + " | " + 
                           "connectTimestamp = " + connectTimestamp + ", " + 
                           "inUse = " + inUse + ", " + 
                           "reuseCount = " + reuseCount);
    }
}
