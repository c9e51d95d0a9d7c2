/*
 * Checks six crypto settings one at a time and records each outcome in a ValidationResult. Five
 * settings are fed to a BaseCryptoConfig.Builder, and its NullPointerException or
 * IllegalArgumentException is turned into a false flag plus an error message instead of escaping.
 * The builder is never built. The keystores directory is checked by opening the master keystore.
 * The master key is looked up only when both its id and the keystore check passed.
 */
package com.vallalor.crypto.api;

import com.vallalor.crypto.config.BaseCryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.Keystore;

import java.io.IOException;
import java.util.UUID;

/**
 * Validates configuration settings without doing anything else.
 *
 */
public final class Validator {
	private Validator() {
	}

	/**
	 * Each check runs whatever the earlier ones returned, so every bad setting gets its own
	 * message. Messages come in this order: master key id, configuration key id, key value, master
	 * algorithm, configuration algorithm, keystore, master key lookup.
	 */
	public static ValidationResult validate(String encryptionKeyId,
			String encryptionAlgorithm, String encryptionKey,
			String masterKeyId, String masterKeyAlgorithm,
			String serviceKeystoresDirectory) {

		ValidationResult result = new ValidationResult();

		BaseCryptoConfig.Builder builder = new BaseCryptoConfig.Builder();

		try {
			// The error texts assume the builder throws NullPointerException for null and
			// IllegalArgumentException for a string that is not a UUID. Any other exception type
			// from the builder is not caught here.
			builder.withMasterKeyId(masterKeyId);
			result.setMasterKeyIdValid(true);
		} catch (NullPointerException e) {
			result.setMasterKeyIdValid(false);
			result.addError("crypto.master.active_key_id is null");
		} catch (IllegalArgumentException e) {
			result.setMasterKeyIdValid(false);
			result.addError("crypto.master.active_key_id is not a valid UUID");
		}

		try {
			builder.withEncryptionKeyId(encryptionKeyId);
			result.setEncryptionKeyIdValid(true);
		} catch (NullPointerException e) {
			result.setEncryptionKeyIdValid(false);
			result.addError("crypto.configuration.active_key_id is null");
		} catch (IllegalArgumentException e) {
			result.setEncryptionKeyIdValid(false);
			result.addError("crypto.configuration.active_key_id is not a valid UUID");
		}

		try {
			builder.withEncryptionKey(encryptionKey);
			result.setEncryptionKeyValid(true);
		} catch (NullPointerException e) {
			result.setEncryptionKeyValid(false);
			result.addError("crypto.configuration.active_key_value is null");
		} catch (IllegalArgumentException e) {
			result.setEncryptionKeyValid(false);
			result.addError("crypto.configuration.active_key_value is blank");
		}

		try {
			builder.withMasterKeyAlgorithm(masterKeyAlgorithm);
			result.setMasterKeyAlgoValid(true);
		} catch (NullPointerException e) {
			result.setMasterKeyAlgoValid(false);
			result.addError("crypto.master.active_key_algorithm is null");
		} catch (IllegalArgumentException e) {
			result.setMasterKeyAlgoValid(false);
			result.addError("crypto.master.active_key_algorithm is not a valid value");
		}

		try {
			builder.withEncryptionKeyAlgorithm(encryptionAlgorithm);
			result.setEncryptionKeyAlgoValid(true);
		} catch (NullPointerException e) {
			result.setEncryptionKeyAlgoValid(false);
			result.addError("crypto.configuration.active_key_algorithm is null");
		} catch (IllegalArgumentException e) {
			result.setEncryptionKeyAlgoValid(false);
			result.addError("crypto.configuration.active_key_algorithm is not a valid value");
		}

		// Used only in error messages. A null directory yields a path beginning with the text
		// null.
		String keystorePathName = serviceKeystoresDirectory + "/"
				+ Keystore.MASTER_KEYSTORE_NAME;
		// Stays null if the constructor throws IOException. In that case keystoreExists is false,
		// and the guard below keeps getKey from being called on it.
		Keystore keystore = null;
		try {
			keystore = new Keystore(new KeystoresConfig(
					serviceKeystoresDirectory));
			if (keystore.keystoreExists()) {
				result.setKeystoreExists(true);
			} else {
				result.setKeystoreExists(false);
				result.addError("keystore does not exist: " + keystorePathName);
			}
		} catch (IOException e) {
			result.setKeystoreExists(false);
			result.addError("keystore could not be read: " + keystorePathName);
		}

		// If either check failed, masterKeyInKeystore stays false and no lookup error is added.
		// getType still ends up INVALID or UNINITIALIZED because the failed flag already rules out
		// VALID and NO_MASTER.
		if (result.isMasterKeyIdValid() && result.isKeystoreExists()) {
			try {
				CryptoMetaData key = keystore.getKey(UUID
						.fromString(masterKeyId));
				if (key != null) {
					result.setMasterKeyInKeystore(true);
				} else {
					result.setMasterKeyInKeystore(false);
					result.addError("master key " + masterKeyId
							+ " is not in this keystore: " + keystorePathName);
				}
			} catch (IOException e) {
				// A read failure is reported with the same text as a key that is absent.
				result.setMasterKeyInKeystore(false);
				result.addError("master key " + masterKeyId
						+ " is not in this keystore: " + keystorePathName);
			} catch (RuntimeException e) {
				result.setMasterKeyInKeystore(false);
				result.addError("There was a problem getting the master key "
						+ masterKeyId + " from this keystore: "
						+ keystorePathName);
			}
		}

		return result;
	}
}
