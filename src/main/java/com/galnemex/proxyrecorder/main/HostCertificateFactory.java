/*
 * Issues TLS server certificates on demand, one per host name, each signed by the CA whose
 * certificate and private key are parsed from PEM text in the constructor. getHostCertificate
 * lower-cases the host and caches the certificate in a concurrent map, so repeated handshakes for
 * the same host reuse one certificate. getHostPrivateKey returns the private half of the single
 * generated key pair, which matches the public key placed in every certificate.
 */
package com.galnemex.proxyrecorder.main;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the server certificate of each host the browser tunnels to, signed by the recorder's CA.
 * Certificates are kept in memory only; all of them share one RSA key made at start.
 */
public class HostCertificateFactory {
    private final X509Certificate caCertificate;
    private final PrivateKey caPrivateKey;
    private final KeyPair hostKeyPair;
    private final ConcurrentHashMap<String, X509Certificate> hostCertificateMap = new ConcurrentHashMap<String, X509Certificate>();

    public HostCertificateFactory(String caCertPem, String caKeyPem) throws Exception {
        try (PEMParser pemParser = new PEMParser(new StringReader(caCertPem))) {
            // The cast requires the first PEM object to be a certificate; any other object makes
            // the constructor throw ClassCastException.
            caCertificate = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) pemParser.readObject());
        }
        try (PEMParser pemParser = new PEMParser(new StringReader(caKeyPem))) {
            Object pemObject = pemParser.readObject();
            // A PKCS#1 "RSA PRIVATE KEY" block parses as a PEMKeyPair whose private part is taken;
            // a PKCS#8 "PRIVATE KEY" block parses directly as PrivateKeyInfo. Any other object
            // fails the cast.
            PrivateKeyInfo privateKeyInfo = (pemObject instanceof PEMKeyPair) ? ((PEMKeyPair) pemObject).getPrivateKeyInfo() : (PrivateKeyInfo) pemObject;
            caPrivateKey = new JcaPEMKeyConverter().getPrivateKey(privateKeyInfo);
        }
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        hostKeyPair = keyPairGenerator.generateKeyPair();
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public PrivateKey getHostPrivateKey() {
        return hostKeyPair.getPrivate();
    }

    public X509Certificate getHostCertificate(String host) {
        // Lower-casing makes "Example.COM" and "example.com" share one entry; computeIfAbsent
        // creates at most one certificate per key, and an exception thrown by the creation
        // propagates and caches nothing.
        return hostCertificateMap.computeIfAbsent(host.toLowerCase(), this::createHostCertificate);
    }

    private X509Certificate createHostCertificate(String host) {
        try {
            long now = System.currentTimeMillis();
            // The serial is a random non-negative 64-bit number and the issuer is taken from the
            // CA certificate; 3600000 ms is one hour. Validity runs from one day before now, so a
            // client clock slightly behind still accepts it, to 365 days after now.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate, new BigInteger(64, new SecureRandom()),
                    new Date(now - 24L * 3600000L), new Date(now + 365L * 24L * 3600000L), new X500Name("CN=" + host), hostKeyPair.getPublic());
            // An IP address literal goes into the certificate as an IP address, a name as a DNS name.
            boolean ipAddress = host.matches("[0-9.]+") || host.contains(":");
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(ipAddress ? GeneralName.iPAddress : GeneralName.dNSName, host)));
            // Critical basic constraints with CA false, so the host certificate cannot sign other
            // certificates.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            // SHA256withRSA requires the CA key to be RSA; any failure here is wrapped below.
            return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caPrivateKey)));
        }
        catch (Exception ex) {
            // The checked exception is wrapped as unchecked because this method runs as the
            // Function of computeIfAbsent.
            throw new IllegalStateException("Unable to create the server certificate of " + host, ex);
        }
    }
}
