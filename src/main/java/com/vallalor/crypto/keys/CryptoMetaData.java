/*
 * Carries one data encryption key: its raw bytes, its algorithm and its id, all required to be
 * non-null at construction. Equality and hashing compare the key bytes by content plus the
 * algorithm's name and the id's text. Two instances built from separate but equal byte arrays are
 * therefore equal and hash alike. toString prints only the key's length, never its bytes.
 */
package com.vallalor.crypto.keys;

import com.vallalor.crypto.EncryptionAlgorithm;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/** Metadata of key in keystore for data encryption purposes (not the master keys).
 */
public class CryptoMetaData
{
    private final byte[] m_key;
    private final EncryptionAlgorithm m_encryptionAlgorithm;
    private final UUID m_keyId;

    public CryptoMetaData( byte[] key, EncryptionAlgorithm encryptionAlgorithm, UUID id )
    {
        m_key = Objects.requireNonNull( key, "key is required" );
        m_encryptionAlgorithm = Objects.requireNonNull( encryptionAlgorithm, "encryption algorithm is required" );
        m_keyId = Objects.requireNonNull( id, "id is required" );
    }

    public byte[] getKey()
    {
        return m_key;
    }

    public EncryptionAlgorithm getEncryptionAlgorithm()
    {
        return m_encryptionAlgorithm;
    }

    public UUID getKeyId()
    {
        return m_keyId;
    }

    @Override
    public int hashCode()
    {
        // deepHashCode hashes the byte array element by its contents, which keeps hashCode
        // consistent with the Arrays.equals comparison in equals.
        return Arrays.deepHashCode( new Object[]{m_key, m_encryptionAlgorithm.name(), m_keyId.toString()} );
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == null )
            return false;
        if ( other == this )
            return true;
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if ( other.getClass() != getClass() )
            return false;
        final CryptoMetaData rhs = (CryptoMetaData) other;
        return Arrays.equals( m_key, rhs.m_key ) &&
               Objects.equals( m_encryptionAlgorithm.name(), rhs.m_encryptionAlgorithm.name() ) &&
               Objects.equals( m_keyId.toString(), rhs.m_keyId.toString() );
    }

    @Override
    public String toString()
    {
        return "CryptoMetaData{" +
               "key.length=" + m_key.length +
               ", m_keyId=" + m_keyId +
               ", algorithm=" + m_encryptionAlgorithm +
               '}';
    }
}
