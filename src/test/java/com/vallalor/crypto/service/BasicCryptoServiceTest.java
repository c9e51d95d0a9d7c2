/*
 * Checks that a BasicCryptoService built from freshly generated AES-256-GCM key metadata
 * round-trips bytes through a Base64 string. It also checks that decryption fails with
 * CryptoRuntimeException on every input that is not an unaltered ciphertext from that same key.
 */
package com.vallalor.crypto.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.generator.EncryptionKeyGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class BasicCryptoServiceTest
{
    @Test
    void decryptsOnlyUnalteredTextUnderTheSameKey()
    {
        EncryptionKeyGenerator generator = new EncryptionKeyGenerator();
        BasicCryptoService service = new BasicCryptoService(generator.createMetaData(EncryptionAlgorithm.AES_256_GCM));
        byte[] plain = "secret".getBytes(StandardCharsets.UTF_8);
        String encrypted = service.encryptBytes(plain);
        // Two encryptions of the same plaintext must differ, so output depends on more than key
        // and plaintext.
        assertNotEquals(encrypted, service.encryptBytes(plain));
        assertArrayEquals(plain, service.decryptBytes(encrypted));

        // A second generated key stands in for the wrong key; decryption must fail rather than
        // return garbage.
        BasicCryptoService otherKey = new BasicCryptoService(generator.createMetaData(EncryptionAlgorithm.AES_256_GCM));
        assertThrows(CryptoRuntimeException.class, () -> otherKey.decryptBytes(encrypted));
        byte[] altered = Base64.getDecoder().decode(encrypted);
        // Flipping the low bit of the final byte alters the ciphertext by one bit, which must be
        // detected.
        altered[altered.length - 1] ^= 1;
        assertThrows(CryptoRuntimeException.class, () -> service.decryptBytes(Base64.getEncoder().encodeToString(altered)));
        // Characters outside the Base64 alphabet must surface as CryptoRuntimeException, not a
        // decoder exception.
        assertThrows(CryptoRuntimeException.class, () -> service.decryptBytes("not base64!"));
        // "AAAA" decodes to only 3 bytes and the 24-character string to 18 bytes; both must be
        // refused.
        assertThrows(CryptoRuntimeException.class, () -> service.decryptBytes("AAAA"));
        assertThrows(CryptoRuntimeException.class, () -> service.decryptBytes("AAAAAAAAAAAAAAAAAAAAAAAA"));
    }
}
