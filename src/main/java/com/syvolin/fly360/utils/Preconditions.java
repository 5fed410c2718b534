package com.syvolin.fly360.utils;

/**
 * Static null checks that return their argument, so they can be used inline, e.g. this.view =
 * requireNonNull(view).
 */
public final class Preconditions
{
    /**
     * ensure that an object reference passed as a parameter to the calling
     * method is not null.
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T requireNonNull( T reference )
    {
        if( reference == null )
        {
            // Thrown without a message.
            throw new NullPointerException();
        }
        return( reference );
    }

    /**
     * ensure that an object reference passed as a parameter to the calling
     * method is not null.
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T requireNonNull( T reference, String errorMessage )
    {
        if( reference == null )
        {
            throw new NullPointerException( errorMessage );
        }
        return reference;
    }
}
