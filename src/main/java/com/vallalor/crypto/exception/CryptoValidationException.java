package com.vallalor.crypto.exception;

import com.vallalor.crypto.api.ValidationResult;

/**
 * Unchecked: crypto settings did not validate. Carries the result so that callers can read its
 * messages.
 */
public class CryptoValidationException extends RuntimeException
{
    private final ValidationResult m_validationResult;

    public CryptoValidationException(String message, ValidationResult validationResult)
    {
        super(message);
        m_validationResult = validationResult;
    }

    public ValidationResult getValidationResult()
    {
        return m_validationResult;
    }
}
