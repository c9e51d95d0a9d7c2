package com.vallalor.crypto.service;

import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.CryptoMetaData;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under the key's bytes. The encrypted text is Base64 of a random IV followed by the
 * ciphertext and its 128-bit tag.
 */
public class BasicCryptoService implements CryptoService
{
    private static final String CIPHER_MODE = "/GCM/NoPadding";
    private static final int IV_LENGTH_BYTES = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom S_RANDOM = new SecureRandom();

    private final CryptoMetaData m_key;

    public BasicCryptoService(CryptoMetaData key)
    {
        m_key = Objects.requireNonNull(key, "key is required");
    }

    @Override
    public String encryptBytes(byte[] plainBytes)
    {
        byte[] iv = new byte[IV_LENGTH_BYTES];
        S_RANDOM.nextBytes(iv);
        try
        {
            byte[] ciphertextWithTag = initCipher(Cipher.ENCRYPT_MODE, new GCMParameterSpec(TAG_LENGTH_BITS, iv)).doFinal(plainBytes);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ciphertextWithTag.length)
                                                                .put(iv)
                                                                .put(ciphertextWithTag)
                                                                .array());
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoRuntimeException("Unable to encrypt with key " + m_key.getKeyId(), e);
        }
    }

    @Override
    public byte[] decryptBytes(String encryptedText)
    {
        try
        {
            // Base64 and GCMParameterSpec throw IllegalArgumentException for text that is not
            // Base64 or is shorter than the IV, the cipher a ProviderException for text shorter
            // than the tag; a wrong key or altered text fails the tag check.
            byte[] ivAndCiphertext = Base64.getDecoder().decode(encryptedText);
            return initCipher(Cipher.DECRYPT_MODE, new GCMParameterSpec(TAG_LENGTH_BITS, ivAndCiphertext, 0, IV_LENGTH_BYTES))
                    .doFinal(ivAndCiphertext, IV_LENGTH_BYTES, ivAndCiphertext.length - IV_LENGTH_BYTES);
        }
        catch (GeneralSecurityException | IllegalArgumentException | ProviderException e)
        {
            throw new CryptoRuntimeException("Unable to decrypt with key " + m_key.getKeyId(), e);
        }
    }

    private Cipher initCipher(int mode, GCMParameterSpec parameters) throws GeneralSecurityException
    {
        String algorithm = m_key.getEncryptionAlgorithm().getAlgorithm().toString();
        Cipher cipher = Cipher.getInstance(algorithm + CIPHER_MODE);
        cipher.init(mode, new SecretKeySpec(m_key.getKey(), algorithm), parameters);
        return cipher;
    }
}
