/*
 * Keeps a list of open HTTP and HTTPS connections that callers borrow and return, and holds the
 * settings used to open new ones. getConnectionFromPool hands out an idle connection with the same
 * protocol, host and port, or else opens one through createNewConnectionInPool and adds it already
 * marked in use. returnConnectionToPool either marks a connection idle again or removes and closes
 * it. All list access and in-use changes are synchronized on the list, and the pool also gathers
 * byte counts from every connection's counting streams into running totals and forwards each count
 * to optional listeners.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.lib.ByteCountInputStreamCallbackInterface;
import com.galnemex.tools.lib.ByteCountOutputStreamCallbackInterface;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

// Connection pool 
class HTTPConnectionPool implements ByteCountInputStreamCallbackInterface, ByteCountOutputStreamCallbackInterface {
    /**
     * Timeouts in milliseconds are used until a setter changes them, and any change applies only
     * to connections opened after it.
     */
    final static int DEFAULT_TCP_CONNECT_TIMEOUT_MILLIS = 10000;
    final static int DEFAULT_SSL_HANDSHAKE_TIMEOUT_MILLIS = 8000;
    
    private final HTTPClientContext clientContext;
    private final LogAdapterInterface log;
    private final ArrayList<HTTPConnection> poolList;
    private int tcpConnectTimeoutMillis;
    private int sslHandshakeTimeoutMillis;
    private InetAddress localOutboundAddress;
    private String limitSSLVersion;
    private TrustManager[] trustManagers;
    /**
     * Client certificate key managers, keyed by host and port joined with a bar; for example, host
     * api.local and port 443 give the key api.local|443. They are looked up only when an HTTPS
     * connection is opened.
     */
    private HashMap<String, KeyManager[]> clientAuthKeyManagersMap;
    /**
     * Atomic because the callbacks arrive from whichever threads are reading or writing on the
     * pool's connections.
     */
    private AtomicLong totalBytesSent;
    private AtomicLong totalBytesReceived;
    private HTTPClientCountBytesSentInterface countBytesSentInterface;
    private HTTPClientCountBytesReceivedInterface countBytesReceivedInterface;
    
    HTTPConnectionPool(HTTPClientContext clientContext) {
        poolList = new ArrayList<>();
        this.tcpConnectTimeoutMillis = DEFAULT_TCP_CONNECT_TIMEOUT_MILLIS;
        this.sslHandshakeTimeoutMillis = DEFAULT_SSL_HANDSHAKE_TIMEOUT_MILLIS;
        localOutboundAddress = null;
        limitSSLVersion = null;
        trustManagers = null;
        clientAuthKeyManagersMap = new HashMap<>();
        totalBytesSent = new AtomicLong();
        totalBytesReceived = new AtomicLong();
        countBytesSentInterface = null;
        countBytesReceivedInterface = null;
        this.clientContext = clientContext;
        log = clientContext.getLogAdapter();
    }
    
    void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis) {
        this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
    }
    
    int getTcpConnectTimeoutMillis() {
        return tcpConnectTimeoutMillis;
    }
    
    void setSSLHandshakeTimeoutMillis(int sslHandshakeTimeoutMillis) {
        this.sslHandshakeTimeoutMillis = sslHandshakeTimeoutMillis;
    }
    
    int getSslHandshakeTimeoutMillis() {
        return sslHandshakeTimeoutMillis;
    }
    
    void setLocalOutboundAddress(InetAddress localOutboundAddress) {
        this.localOutboundAddress = localOutboundAddress;
    }
    
    void setLimitSSLVersion(String limitSSLVersion) {
        this.limitSSLVersion = limitSSLVersion;
    }
    
    void setTrustManager(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }
    
    void addClientAuthKeyManagers(String serverHost, int serverPort, KeyManager[] clientAuthKeyManagers) {
        // Adding again for the same host and port replaces the earlier managers. The key uses the
        // host exactly as given, while reuse matching ignores case, so a host with different
        // letter case finds no key managers when a connection is opened.
        String clientAuthKey = serverHost + "|" + serverPort;
        clientAuthKeyManagersMap.put(clientAuthKey, clientAuthKeyManagers);
    }
    
    void removeAllClientAuthKeyManagers() {
        clientAuthKeyManagersMap.clear();
    }
    
    void setCountTransmitBytesInterfaces(HTTPClientCountBytesSentInterface bytesSentInterface,
                                         HTTPClientCountBytesReceivedInterface bytesReceivedInterface) {
        countBytesSentInterface = bytesSentInterface;
        countBytesReceivedInterface = bytesReceivedInterface;
    }
    
    HTTPConnection getConnectionFromPool(String protocol, String serverHost, int serverPort) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        // Validation matches the HTTPConnection constructor, so bad input fails here before the
        // list is locked.
        if (protocol.compareTo("http") != 0 &&
            protocol.compareTo("https") != 0) {
            throw new IllegalArgumentException("Invalid protocol");
        }
        if ((serverHost == null) || (serverHost.trim().length() == 0)) {
            throw new IllegalArgumentException("Host is null or an empty string");
        }
        if ((serverPort < 0) || (serverPort > 65535)) {
            throw new IllegalArgumentException("Invalid port number: " + serverPort);
        }
        
        // Search for a reusable connection in the pool
        synchronized(poolList) {
            for (HTTPConnection httpConnection : poolList) {
                // Protocol and host are compared ignoring case. The first idle match is taken, and
                // since new connections are appended, the earliest-added idle connection to a
                // server is reused first.
                if ((protocol.equalsIgnoreCase(httpConnection.getProtocol())) &&
                    (serverHost.equalsIgnoreCase(httpConnection.getServerHost())) && 
                    (serverPort == httpConnection.getServerPort())) {
                    // Checking and setting inUse under the same lock keeps two threads from taking
                    // the same connection.
                    if (httpConnection.isInUse() == false) {
                        // Reuse connection
                        httpConnection.setInUse(true);
                        httpConnection.incReuseCount();
                        log.message(4, getClass().getSimpleName() +  ": Get reused connection from pool to " + serverHost + ":" + serverPort);
                        return httpConnection;
                    }
                }
            }
        }
        
        // Create a new connection in the pool
        return createNewConnectionInPool(protocol, serverHost, serverPort);
    }
    
    /**
     * Opens the connection outside the list lock, so a slow connect or handshake does not block
     * other threads using the pool. A failed connect throws before the connection is added, so the
     * list never receives it.
     */
    HTTPConnection createNewConnectionInPool(String protocol, String serverHost, int serverPort) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        // Create a new connection to the specified server and add it to the pool
        HTTPConnection httpConnection = new HTTPConnection(this, protocol, serverHost, serverPort);
        KeyManager[] clientAuthKeyManagers;
        String clientAuthKey;
        
        // The outbound address applies to both protocols; the SSL version limit, trust managers
        // and key managers below apply only to HTTPS.
        if (localOutboundAddress != null) {
            httpConnection.setLocalOutboundAddress(localOutboundAddress);
        }
        
        // Connect to server
        switch (protocol) {
            case "http":
                httpConnection.connectHTTP(tcpConnectTimeoutMillis);
                break;
            case "https":
                if (limitSSLVersion != null) {
                    httpConnection.setLimitSSLVersion(limitSSLVersion);
                }
                if (trustManagers != null) {
                    httpConnection.setTrustManager(trustManagers);
                }
                clientAuthKey = serverHost + "|" + serverPort;
                clientAuthKeyManagers = clientAuthKeyManagersMap.get(clientAuthKey);     
                if (clientAuthKeyManagers != null) {
                    httpConnection.setClientAuthKeyManagers(clientAuthKeyManagers);
                }
                httpConnection.connectHTTPS(tcpConnectTimeoutMillis, sslHandshakeTimeoutMillis);
                break;
            default:
                throw new RuntimeException("Internal error: invalid protocol");
        }

        // The connection is added and marked in use in one locked step, so no other thread can
        // borrow it in between; its reuse count stays 0.
        synchronized(poolList) {
            // Add it to the pool
            poolList.add(httpConnection);
            // Set in use 
            httpConnection.setInUse(true);
            log.message(4, getClass().getSimpleName() + ": Create new connection in pool to " + serverHost + ":" + serverPort);
        }
        
        return httpConnection;
    }
    
    /**
     * Finds the connection by id. It returns true when the connection was found, whether kept or
     * closed, and false with a warning when no pooled connection has that id, for example after
     * closePool.
     */
    boolean returnConnectionToPool(HTTPConnection httpConnection, boolean closeConnection) {
        // Return connection to the pool
        // This means: Reset the inUse status or close the connection
        HTTPConnection connectionToClose;
        
        connectionToClose = null;
        
        synchronized(poolList) {
            for (int x=0; x<poolList.size(); x++) {
                HTTPConnection poolConnection = poolList.get(x);
                if (httpConnection.getId() == poolConnection.getId()) {
                    if (closeConnection == false) {
                        // Return connection to the pool and reset inUse status
                        poolConnection.setInUse(false);
                        log.message(4, getClass().getSimpleName() + ": Return reusable connection to pool to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
                        return true;
                    } else {
                        // Return connection to the pool and remove it from the pool
                        connectionToClose = poolConnection;
                        // The loop breaks right after removing by index, so the shifted indexes
                        // are never visited.
                        poolList.remove(x);
                        log.message(4, getClass().getSimpleName() + ": Return connection to pool and remove connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
                        break;
                    }
                }
            }
        }
        
        // disconnect runs after the lock is released, so closing a socket does not hold up other
        // threads. A failure to close is only logged, and the result is still true.
        if (connectionToClose != null) {
            try {
                log.message(4, getClass().getSimpleName() + ": Close connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
                connectionToClose.disconnect();
            }
            catch (IOException ie) {
                log.message(LogAdapterInterface.LOG_ERROR, getClass().getSimpleName() + ": Failed to close network connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort(), ie);
            }
            return true;
        }
        
        log.message(LogAdapterInterface.LOG_WARN, getClass().getSimpleName() + ": Connection to close not exists in pool to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
        return false;
    }
    
    /**
     * Unlike returnConnectionToPool, this closes connections while holding the lock, including any
     * still marked in use. Afterwards a returned connection is no longer found in the list.
     */
    void closePool() {
        // Close all connections in the pool and clear the pool
        
        synchronized(poolList) {
            for (HTTPConnection httpConnection : poolList) {
                try {
                    httpConnection.disconnect();
                } catch (SocketException e) { ; }
                catch (IOException ie) {
                    log.message(LogAdapterInterface.LOG_ERROR, "Failed to close network connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort(), ie);
                }
            }
            poolList.clear();
        }
    }
    
    int getPoolSize() {
        // Return the number of connections in the pool
        
        int n;
        synchronized(poolList) {
            n = poolList.size();
        }
        return n;
    }
    
    HTTPConnection[] getAllConnections() {
        // Return all connections
        
        HTTPConnection[] connections;
        synchronized(poolList) {
            // The array is a snapshot, so callers can iterate it without the lock while the pool
            // changes; it holds the same connection objects as the list.
            connections = poolList.toArray(new HTTPConnection[0]);
        }
        return connections;
    }
    
    void dumpToStdout() {
        HTTPConnection[] allConnections = getAllConnections();
        System.out.println("--- vvv --- " + getClass().getSimpleName() + " --- vvv ---");
        for (HTTPConnection httpConnection : allConnections) {
            httpConnection.dumpToStdout();
        }
        System.out.println("--- ^^^ --- " + getClass().getSimpleName() + " --- ^^^ ---");
    }
    
    @Override
    public void onIncreaseInputStream(int length) {
        totalBytesReceived.addAndGet(length);
        if (countBytesReceivedInterface != null) {
            countBytesReceivedInterface.onHTTPClientReceivedBytes(length);
        }
    }

    @Override
    public void onIncreaseOutputStream(int length) {
        totalBytesSent.addAndGet(length);
        if (countBytesSentInterface != null) {
            countBytesSentInterface.onHTTPClientSentBytes(length);
        }
    }
    
    public long getTotalBytesSent() {
        return totalBytesSent.get();
    }
    
    public long getTotalBytesReceived() {
        return totalBytesReceived.get();
    }
}
