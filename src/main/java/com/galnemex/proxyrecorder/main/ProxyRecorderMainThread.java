/*
 * The constructor reads the properties with defaults, builds the certificate factory and two TLS
 * contexts, and binds both server sockets. The outgoing context uses default trust, while the
 * back-end context serves host certificates through HostKeyManager. run starts the optional
 * statistics timer, runs the back-end accept loop on a daemon thread, and the proxy accept loop on
 * this thread. backEndTargetMap links a tunnel to its back-end connection: the port that tunnel
 * binds locally is the remote port that acceptConnections and HostKeyManager look up.
 */
package com.galnemex.proxyrecorder.main;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The HTTP and HTTPS recording proxy. It listens on ProxyPort of the loopback address; a CONNECT
 * tunnel is led to the back-end server, which listens on a port of
 * ProxyBackEndServerStartPortRange..ProxyBackEndServerEndPortRange, terminates TLS with a
 * certificate for the tunnel's host and forwards the decrypted requests to that host. The
 * constructor binds both ports, so a port that cannot be bound fails there.
 */
public class ProxyRecorderMainThread extends Thread {
    /**
     * Package-visible so each ProxyConnectionThread can log and check the header-debug switch.
     */
    final LogAdapterInterface log;
    final boolean debugHttpHeaders;
    private final int dumpProxyServerStatisticIntervalSeconds;
    private final ProxyRecorderContext proxyRecorderContext = new ProxyRecorderContext();
    private final HostCertificateFactory hostCertificateFactory;
    private final ServerSocket proxyServerSocket;
    private final SSLServerSocket backEndServerSocket;
    final SSLSocketFactory targetSslSocketFactory;   // trusts what the JVM trusts (javax.net.ssl.trustStore)

    // Tunnel target {host, port} by the local port of the tunnel's connection to the back-end server.
    final ConcurrentHashMap<Integer, String[]> backEndTargetMap = new ConcurrentHashMap<Integer, String[]>();

    /**
     * Updated by connection threads and read by the statistics timer, hence atomic.
     */
    final AtomicLong openConnections = new AtomicLong();
    final AtomicLong totalConnections = new AtomicLong();
    final AtomicLong forwardedRequests = new AtomicLong();
    final AtomicLong recordedRequests = new AtomicLong();

    public ProxyRecorderMainThread(LogAdapterInterface log, Properties properties, String caCertPem, String caKeyPem) throws Exception {
        super("ProxyRecorderMainThread");
        this.log = log;
        // Any value other than "true" in any case yields false.
        debugHttpHeaders = Boolean.parseBoolean(properties.getProperty("DebugHttpHeaders", "false").trim());
        // Zero or a negative value disables the statistics timer.
        dumpProxyServerStatisticIntervalSeconds = Integer.parseInt(properties.getProperty("DumpProxyServerStatisticIntervalSeconds", "0").trim());
        int proxyPort = Integer.parseInt(properties.getProperty("ProxyPort", "18080").trim());
        int backEndStartPort = Integer.parseInt(properties.getProperty("ProxyBackEndServerStartPortRange", "30000").trim());
        int backEndEndPort = Integer.parseInt(properties.getProperty("ProxyBackEndServerEndPortRange", "55000").trim());
        hostCertificateFactory = new HostCertificateFactory(caCertPem, caKeyPem);

        SSLContext targetSslContext = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and random source.
        targetSslContext.init(null, null, null);
        targetSslSocketFactory = targetSslContext.getSocketFactory();
        SSLContext backEndSslContext = SSLContext.getInstance("TLS");
        backEndSslContext.init(new KeyManager[] { new HostKeyManager() }, null, null);

        // Backlog 50, bound to loopback only, so only local clients can reach the proxy port.
        proxyServerSocket = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
        SSLServerSocket serverSocket = null;
        // Ports are tried in rising order and the first that binds wins: if 30000 is taken, 30001
        // is tried next.
        for (int port = backEndStartPort; port <= backEndEndPort && serverSocket == null; port++) {
            try {
                serverSocket = (SSLServerSocket) backEndSslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
            catch (IOException ex) {
                // port in use, try the next one
            }
        }
        if (serverSocket == null) {
            // Closed so the proxy port is not left bound when the constructor throws.
            proxyServerSocket.close();
            throw new IOException("No free back-end server port in " + backEndStartPort + ".." + backEndEndPort);
        }
        backEndServerSocket = serverSocket;
        log.message(LogAdapterInterface.LOG_INFO, "Proxy recorder listening on " + proxyServerSocket.getLocalSocketAddress() + ", back-end server on port " + backEndServerSocket.getLocalPort());
    }

    public ProxyRecorderContext getProxyRecorderContext() {
        return proxyRecorderContext;
    }

    int getBackEndServerPort() {
        return backEndServerSocket.getLocalPort();
    }

    @Override
    public void run() {
        if (dumpProxyServerStatisticIntervalSeconds > 0) {
            // A daemon timer, so it does not keep the JVM alive; the interval is both delay and
            // period, for example 60 s gives 60000 ms.
            new Timer("ProxyRecorderStatistic", true).scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    log.message(LogAdapterInterface.LOG_INFO, "Proxy statistic: open connections = " + openConnections + ", total connections = " + totalConnections
                            + ", requests forwarded = " + forwardedRequests + ", requests recorded = " + recordedRequests);
                }
            }, dumpProxyServerStatisticIntervalSeconds * 1000L, dumpProxyServerStatisticIntervalSeconds * 1000L);
        }
        Thread backEndThread = new Thread(() -> acceptConnections(backEndServerSocket, true), "ProxyRecorderBackEndServer");
        backEndThread.setDaemon(true);
        backEndThread.start();
        // Runs on this thread, so run returns only when the proxy socket fails.
        acceptConnections(proxyServerSocket, false);
    }

    private void acceptConnections(ServerSocket serverSocket, boolean backEnd) {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                String[] target = null;
                if (backEnd) {
                    // The remote port of a back-end connection is the local port tunnel bound;
                    // loopback connections not in the map are closed.
                    target = backEndTargetMap.get(socket.getPort());
                    if (target == null) {   // not one of our tunnels
                        socket.close();
                        continue;
                    }
                }
                // target is null for proxy-port connections, which selects URL-based routing in
                // the connection thread.
                ProxyConnectionThread connectionThread = new ProxyConnectionThread(this, socket, target);
                connectionThread.setDaemon(true);
                connectionThread.start();
            }
            catch (IOException ex) {
                // Any accept failure ends that loop only; the other server socket keeps accepting.
                log.message(LogAdapterInterface.LOG_ERROR, "Proxy server socket failed", ex);
                return;
            }
        }
    }

    /**
     * Gives the back-end server the certificate of the host the tunnel leads to.
     */
    private class HostKeyManager extends X509ExtendedKeyManager {
        /**
         * The alias is the tunnel's host name, found by the accepted socket's remote port; only
         * RSA is offered because the host key is RSA, and null leaves the handshake with no
         * certificate.
         */
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            String[] target = (socket == null) ? null : backEndTargetMap.get(socket.getPort());
            return ("RSA".equals(keyType) && target != null) ? target[0] : null;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            // The host certificate is created on the first handshake for that host; the CA
            // certificate follows it in the chain.
            return new X509Certificate[] { hostCertificateFactory.getHostCertificate(alias), hostCertificateFactory.getCaCertificate() };
        }

        public PrivateKey getPrivateKey(String alias) {
            // Every alias gets the same key, matching the public key in every host certificate.
            return hostCertificateFactory.getHostPrivateKey();
        }

        /**
         * No aliases are listed, and no client role is supported.
         */
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
