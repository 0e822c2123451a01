/*
 * Encrypts and decrypts setting values with a cipher transformation and a secret key, both
 * configured through Spring properties. Each encrypt or decrypt call rebuilds the key with
 * createSecretKey and hands it and the transformation to SecurityUtil. Every failure comes back as
 * an IllegalStateException carrying the cause.
 */
package com.prinorio.desktop.businesslogic;

import com.prinorio.desktop.utility.SecurityUtil;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("securityHelper")
public class SecurityHelper {
	@Value("${password.requested.algorithm}")
	private String passwordRequestedAlgorithm;

	@Value("${password.associated.algorithm}")
	private String passwordAssociatedAlgorithm;

	@Value("${password.transformation}")
	private String passwordTransformation;

	@Value("${password.salt1}")
	private String passwordSalt1;

	@Value("${password.salt2}")
	private String passwordSalt2;

	@Value("${password.interactionCount}")
	private int passwordInteractionCount;

	@Value("${password.keyLength}")
	private int passwordKeyLength;

	public String encrypt(String text) {
		try {
			// Catch order matters: the two specific exceptions must precede the general Exception
			// clause. That clause also catches the IllegalStateException from createSecretKey and
			// wraps it again under the unexpected-error message.
			return SecurityUtil.encrypt(text, createSecretKey(), passwordTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No provider supports the tramsformation: '" + passwordTransformation + "'", e);
		} catch (NoSuchPaddingException e) {
			throw new IllegalStateException("The Padding is not available in the environment: '" + passwordTransformation + "'", e);
		} catch (Exception e) {
			throw new IllegalStateException("An unexpected error occurs while encrypting the password.", e);
		}
	}

	public String decrypt(String encryptedPassword) {
		try {
			// Uses the same key and transformation as encrypt, so stored values read back only
			// while the password properties stay unchanged.
			return SecurityUtil.decrypt(encryptedPassword, createSecretKey(), passwordTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No provider supports the tramsformation: '" + passwordTransformation + "'", e);
		} catch (NoSuchPaddingException e) {
			throw new IllegalStateException("The Padding is not available in the environment: '" + passwordTransformation + "'", e);
		} catch (Exception e) {
			throw new IllegalStateException("An unexpected error occurs while encrypting the password.", e);
		}
	}

	private SecretKeySpec createSecretKey() {
		// A null or empty transformation is rejected before any key work, so both encrypt and
		// decrypt fail early with this state error.
		if (passwordTransformation != null && !passwordTransformation.isEmpty()) {
			try {
				// passwordSalt2 goes in as characters and passwordSalt1 as bytes in the platform
				// default charset, together with passwordInteractionCount and passwordKeyLength as
				// configured.
				return SecurityUtil.createSecretKey(passwordSalt2.toCharArray(), passwordSalt1.getBytes(), passwordInteractionCount, passwordKeyLength,
						passwordRequestedAlgorithm, passwordAssociatedAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("No provider supports the requested algorithm: '" + passwordRequestedAlgorithm + "'", e);
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from key creation is reported as a non-positive
				// count or length, naming both configured numbers.
				throw new IllegalStateException("Either interactionCount or keyLength not positive: '" + passwordInteractionCount + "," + passwordKeyLength + "'", e);
			} catch (Exception e) {
				throw new IllegalStateException("An unexpected error occurs while creating a secret key.", e);
			}
		} else {
			throw new IllegalStateException("Transformation security item parameter is missing. Security item parameter: '" + passwordTransformation + "'");
		}
	}
}
