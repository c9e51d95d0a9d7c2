package com.vallalor.crypto.keys.toks;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * AEAD AES-256 GCM encryptor using a key derived from a password and salt.
 * <p>
 * A fresh random initialization vector is generated for each encryption.
 * To improve throughput, you can instantiate and reuse an instance of this class.
 */
class ToksAesBytesEncryptor
{
   /**
    * Constructs the encryptor, deriving the secret key from the password and a salt.
    * <p>
    * The salt is a hex-encoded string.
    *
    * @param password used to generate the secret key
    * @param saltHex string used to randomize the encryption
    */
   ToksAesBytesEncryptor(CharSequence password, CharSequence saltHex)
   {
      // The password is copied into a char array of its exact length for PBEKeySpec. saltHex must
      // be even-length hex, or parseHexBinary throws IllegalArgumentException.
      m_secretKey = generateAesKey(CharBuffer.allocate(password.length()).append(password).array(), DatatypeConverter.parseHexBinary(saltHex.toString()));
   }

   /**
    * Encrypts the byte array, using AEAD encryption with 128-bit tags and a 16-byte
    * (i.e., 128-bit) randomly generated initialization vector (IV). The ciphertext
    * returned is laid out as follows:
    * <pre>
    * [ IV ] [ encrypted-bytes ] [ AEAD-tag ]
    *   16          N                 16
    * </pre>
    *
    * @param message to encrypt
    * @return an encrypted version of the message
    */
   byte[] encrypt(byte[] message)
   {
      try
      {
         Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);

         byte[] iv = new byte[IV_LENGTH_BYTES];

         SECURE_RANDOM.nextBytes(iv);  // Must use a secure implementation of SecureRandom here.

         // IV_LENGTH_BITS is passed as the GCM tag length, which gives the 128-bit tag shown
         // above. Changing IV_LENGTH_BYTES also changes the tag length, and decrypt must use the
         // same value.
         cipher.init(Cipher.ENCRYPT_MODE, m_secretKey, new GCMParameterSpec(IV_LENGTH_BITS, iv));

         byte[] ciphertextWithTag = cipher.doFinal(message);  // Automatically appends AEAD tag.

         // Example: a 32-byte key becomes 16 + 32 + 16 = 64 bytes, which is 88 Base64 characters
         // in the TOKS file.
         return ByteBuffer.allocate(iv.length + ciphertextWithTag.length)
               .put(iv)
               .put(ciphertextWithTag)
               .array();
      }
      catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
            | InvalidAlgorithmParameterException | IllegalBlockSizeException
            | BadPaddingException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Decrypts the byte array using AEAD AES-256 GCM decryption. The ciphertext
    * encrypted bytes are expected to be laid out as follows:
    * <pre>
    * [ IV ] [ encrypted-bytes ] [ AEAD-tag ]
    * </pre>
    *
    * @param ciphertextWithIv to decrypt
    * @return the decrypted bytes
    */
   byte[] decrypt(byte[] ciphertextWithIv)
   {
      try
      {
         Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
         // The first 16 bytes are the IV and the rest is ciphertext plus tag. A wrong password or
         // altered data raises AEADBadTagException, a BadPaddingException, which is wrapped below.
         cipher.init(Cipher.DECRYPT_MODE, m_secretKey, new GCMParameterSpec(IV_LENGTH_BITS,
               Arrays.copyOfRange(ciphertextWithIv, 0, IV_LENGTH_BYTES)));
         return cipher.doFinal(ciphertextWithIv, IV_LENGTH_BYTES, ciphertextWithIv.length - IV_LENGTH_BYTES);
      }
      catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException
            | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e)
      {
         throw new RuntimeException(e);
      }
   }

   private final SecretKey m_secretKey;

   private static SecretKey generateAesKey(char[] password, byte[] salt)
   {
      KeySpec keySpec = new PBEKeySpec(password, salt, KEY_GENERATION_ITERATIONS, KEY_GENERATION_KEYSIZE_BITS);

      try
      {
         SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_GENERATION_ALGORITHM);
         SecretKey secretKey = factory.generateSecret(keySpec);
         // The PBKDF2 output bytes are rewrapped as an "AES" key so the AES/GCM cipher accepts
         // them.
         return new SecretKeySpec(secretKey.getEncoded(), "AES");
      }
      catch (NoSuchAlgorithmException | InvalidKeySpecException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Changing the algorithm, iteration count or key size changes the derived key and makes
    * existing TOKS entries unreadable.
    */
   private static final String KEY_GENERATION_ALGORITHM = "PBKDF2WithHmacSHA512";
   private static final int KEY_GENERATION_ITERATIONS = 1024;
   private static final int KEY_GENERATION_KEYSIZE_BITS = 256;  // bits, for AES-256.

   private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
   private static final int IV_LENGTH_BYTES = 16;  // (12 is the most common and performant IV size, but 16 is allowed and per spec.)
   private static final int IV_LENGTH_BITS = IV_LENGTH_BYTES * 8;  // (bits)

   private static final SecureRandom SECURE_RANDOM;

   static
   {
      try
      {
         // Very important to use a strong SecureRandom implementation for
         // initialization vector (IV) generation to ensure it is a strong
         // source of randomness (entropy).
         SECURE_RANDOM = SecureRandom.getInstanceStrong();
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new RuntimeException(e);
      }
   }
}
