package com.vallalor.crypto.util;

/**
 * Argument checks.
 */
public final class Preconditions
{
    private Preconditions()
    {
    }

    /**
     * @throws IllegalArgumentException with the given message if the expression is false
     */
    public static void checkArgument(boolean expression, String message)
    {
        if (!expression)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
