/*
 * Runs Validator.validate against a keystore holding one master key and checks each result type:
 * VALID, NO_MASTER, UNINITIALIZED and INVALID. The keystore file is created before the master key
 * is saved, because saving needs an existing keystore.
 */
package com.vallalor.crypto.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.Keystore;
import com.vallalor.crypto.keys.generator.MasterKeyGenerator;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatorTest
{
	@TempDir
	Path m_dir;

	@Test
	void validatesEachSettingAndTheMasterKey() throws Exception
	{
		new Keystore(new KeystoresConfig(m_dir)).createKeystoreIfNeeded();
		MasterKeyGenerator generator = new MasterKeyGenerator(new KeystoresConfig(m_dir));
		String masterKeyId = UUID.randomUUID().toString();
		// The master key is saved as AES_128_GCM, which matches the master algorithm passed to
		// each validate call below.
		generator.saveMetaData(new CryptoMetaData(new byte[16], EncryptionAlgorithm.AES_128_GCM,
				UUID.fromString(masterKeyId)));
		String dir = m_dir.toString();
		String id = UUID.randomUUID().toString();

		// Validation does not unwrap the configuration key, so "key" passes, and "aes_256_gcm"
		// passes in lowercase.
		ValidationResult valid = Validator.validate(id, "aes_256_gcm", "key", masterKeyId, "AES_128_GCM", dir);
		assertEquals(ValidationResult.Type.VALID, valid.getType());
		assertEquals("Crypto configuration is valid." + System.lineSeparator(), valid.getMessage());

		// These are the same settings except that the master key id is the configuration id, which
		// has no entry, so the result is NO_MASTER.
		ValidationResult noMaster = Validator.validate(id, "AES_256_GCM", "key", id, "AES_128_GCM", dir);
		assertEquals(ValidationResult.Type.NO_MASTER, noMaster.getType());
		assertTrue(noMaster.getMessage().contains("master key " + id + " is not in this keystore"));

		// For a directory with no keystore the result is UNINITIALIZED, even though several
		// settings are null.
		ValidationResult uninitialized = Validator.validate(null, "AES_256_GCM", null, null, "AES_128_GCM",
				m_dir.resolve("none").toString());
		assertEquals(ValidationResult.Type.UNINITIALIZED, uninitialized.getType());
		assertTrue(uninitialized.getMessage().startsWith("Crypto configuration requires bootstrapping."));
		assertTrue(uninitialized.getMessage().contains("keystore does not exist"));

		// Every setting has an error here: an unknown algorithm, a blank value, a bad UUID and a
		// null algorithm. The expected message lists them one per line under a heading, in the
		// order master id, configuration value, master algorithm, configuration algorithm, which
		// is not the argument order.
		ValidationResult invalid = Validator.validate(id, "AES_512", " ", "not-a-uuid", null, dir);
		assertEquals(ValidationResult.Type.INVALID, invalid.getType());
		String ls = System.lineSeparator();
		assertEquals("Crypto configuration is invalid." + ls
				+ "crypto.master.active_key_id is not a valid UUID" + ls
				+ "crypto.configuration.active_key_value is blank" + ls
				+ "crypto.master.active_key_algorithm is null" + ls
				+ "crypto.configuration.active_key_algorithm is not a valid value" + ls, invalid.getMessage());
	}
}
