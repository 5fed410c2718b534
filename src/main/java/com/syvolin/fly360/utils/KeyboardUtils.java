/*
 * Hides the soft keyboard for the window that holds a given view.
 */
package com.syvolin.fly360.utils;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{
    public static void hideKeyboard( InputMethodManager imm, View view )
    {
        Preconditions.requireNonNull( imm, "imm cannot be null!" );
        Preconditions.requireNonNull( view, "view cannot be null" );

        // Nulls are rejected first; the view only supplies its window token.
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }
}
