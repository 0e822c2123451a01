package com.prinorio.desktop.utility;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The recording proxy's CA. Each installation makes its own on first start and keeps it in the
 * settings PROXY_CA_CERTIFICATE and PROXY_CA_PRIVATE_KEY: the proxy signs each host certificate
 * with it, and Preferences > "Export CA cert" writes the certificate as RecProxyCert.cer for
 * browsers to trust.
 */
public class DefaultCACerts {

	/**
	 * Makes a new CA with a new RSA key, valid for 20 years, and returns its certificate and its
	 * private key as PEM text, in that order.
	 */
	public static String[] createCaCertAndKey() throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		X500Name name = new X500Name("CN=Desktop Companion Recording Proxy CA, O=Desktop Companion");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
				new Date(now - 24L * 3600000L), new Date(now + 20L * 365L * 24L * 3600000L), name, keyPair.getPublic());
		builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		return new String[] { toPem(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))),
				toPem(keyPair.getPrivate()) };
	}

	private static String toPem(Object object) throws IOException {
		StringWriter pemText = new StringWriter();
		try (JcaPEMWriter pemWriter = new JcaPEMWriter(pemText)) {
			pemWriter.writeObject(object);
		}
		return pemText.toString();
	}
}
