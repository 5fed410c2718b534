/*
 * Removes the last character of an EditText's text when it is one of ViewUtils.blockedChars, in
 * addition to whatever the max-length watcher it extends does.
 */
package com.syvolin.fly360.utils;

import android.text.Editable;
import android.widget.EditText;

public class BlockedCharWatcher extends MaxLengthWatcher
{
    public BlockedCharWatcher( int maxLength, EditText editText )
    {
        super( maxLength, editText );
    }
    @Override
    public void afterTextChanged( Editable editable )
    {
        try
        {
            String name = editable.toString();
            // Only the final character is examined. On empty text, substring throws, and the catch
            // below leaves the text unchanged.
            char lastChar = name.substring( name.length() - 1, name.length() ).toCharArray()[0];
            if( containsChar( ViewUtils.blockedChars, lastChar) )
            {
                editable.delete( name.length() - 1, name.length() );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that stops at the first match.
     */
    private boolean containsChar( char[] array, char c )
    {
        boolean found = false;
        for( char temp : array )
        {
            if( temp == c )
            {
                found = true;
                break;
            }
        }
        return found;
    }
}
