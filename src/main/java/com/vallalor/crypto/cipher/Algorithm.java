package com.vallalor.crypto.cipher;

/**
 * Cipher algorithms; the constant name is the JCA key algorithm name.
 */
public enum Algorithm
{
    AES
}
