/*
 * Collects the outcome of each check Validator makes and derives an overall verdict from seven
 * boolean flags. Every flag starts false. getType recomputes the verdict from the flags on each
 * call instead of storing it. getMessage writes a headline for that verdict followed by each
 * collected error on its own line.
 */
package com.vallalor.crypto.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Result of validating a crypto configuration. Holds the state of each checked setting
 * and the collected error messages.
 */
public final class ValidationResult {
    /**
     * VALID means everything checks out. NO_MASTER means the config is valid but the master key is
     * missing from the keystore. UNINITIALIZED means no settings are present. INVALID covers every
     * other mix.
     */
    public static enum Type {
        VALID,
        UNINITIALIZED,
        INVALID,
        NO_MASTER;
    }

    private List<String> m_errors = new ArrayList<>();

    private Type m_type = Type.INVALID;

    private boolean m_masterKeyIdValid = false;

    private boolean m_masterKeyAlgoValid = false;

    private boolean m_keystoreExists = false;

    private boolean m_masterKeyInKeystore = false;

    private boolean m_encryptionKeyIdValid = false;

    private boolean m_encryptionKeyAlgoValid = false;

    private boolean m_encryptionKeyValid = false;

    /**
     * The first branch needs all six config flags. A fresh result with every flag false gives
     * UNINITIALIZED. The second branch does not look at the two algorithm flags, so a result with
     * only both algorithm flags true is still UNINITIALIZED. A result with only the master key id
     * flag true is INVALID. All six flags true but the master key not in the keystore gives
     * NO_MASTER.
     */
    public Type getType() {
        if (  m_masterKeyIdValid
           && m_masterKeyAlgoValid
           && m_keystoreExists
           && m_encryptionKeyIdValid
           && m_encryptionKeyAlgoValid
           && m_encryptionKeyValid) {
                // keystore exists and conf is valid
                if ( m_masterKeyInKeystore ) { 
                    // conf is valid         
                    return Type.VALID;
                } else {
                    // conf is valid but the master key is not in the keystore
                    return Type.NO_MASTER;
                }
        } else if (  !m_masterKeyIdValid
                && !m_keystoreExists
                && !m_masterKeyInKeystore
                && !m_encryptionKeyIdValid
                && !m_encryptionKeyValid) {
            // no encryption configuration is set
            return Type.UNINITIALIZED;
        } else {
            // encryption configuration is either absent or broken
            return Type.INVALID;
        }
    }

    /**
     * A null error is rejected with NullPointerException. Duplicate errors are kept and printed in
     * the order they were added.
     */
    public void addError(String error) {
        m_errors.add(Objects.requireNonNull(error, "Error cannot be null"));
    }

    public boolean isMasterKeyIdValid() {
        return m_masterKeyIdValid;
    }

    public void setMasterKeyIdValid(boolean masterKeyIdValid) {
        this.m_masterKeyIdValid = masterKeyIdValid;
    }

    public void setEncryptionKeyIdValid(boolean encryptionKeyIdValid) {
        this.m_encryptionKeyIdValid = encryptionKeyIdValid;
    }

    public void setEncryptionKeyValid(boolean encryptionKeyValid) {
        this.m_encryptionKeyValid = encryptionKeyValid;
    }

    public boolean isKeystoreExists() {
        return m_keystoreExists;
    }

    public void setKeystoreExists(boolean keystoreExists) {
        this.m_keystoreExists = keystoreExists;
    }

    public void setMasterKeyInKeystore(boolean masterKeyInKeystore) {
        this.m_masterKeyInKeystore = masterKeyInKeystore;
    }

    public void setMasterKeyAlgoValid(boolean masterKeyAlgoValid) {
        this.m_masterKeyAlgoValid = masterKeyAlgoValid;
    }

    public void setEncryptionKeyAlgoValid(boolean encryptionKeyAlgoValid) {
        this.m_encryptionKeyAlgoValid = encryptionKeyAlgoValid;
    }

    public String getMessage() {
        String ls = System.lineSeparator();
        StringBuilder sb = new StringBuilder();

        // The headline depends only on the flags, so it can disagree with the errors if setters
        // are called without matching addError calls.
        switch (getType()) {
            case VALID:
                sb.append("Crypto configuration is valid.").append(ls);
                break;
            case UNINITIALIZED:
                sb.append("Crypto configuration requires bootstrapping.").append(ls);
                break;
            case INVALID:
                sb.append("Crypto configuration is invalid.").append(ls);
                break;
            case NO_MASTER:
                sb.append("Crypto configuration master key could not be read.").append(ls);
                break;
        }

        // Each error is followed by the platform line separator, so the result always ends with
        // one.
        for (String error : m_errors) {
            sb.append(error).append(ls);
        }

        return sb.toString();
    }
}
