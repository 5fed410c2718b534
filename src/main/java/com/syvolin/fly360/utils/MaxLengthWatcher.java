/*
 * Keeps an EditText's text within maxLength characters by cutting off the end after each change
 * and moving the cursor back inside the shorter text.
 */
package com.syvolin.fly360.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaxLengthWatcher implements TextWatcher {

    private int maxLength = 0;

    private EditText editText = null;

    public MaxLengthWatcher(int maxLength, EditText editText) {
        this.maxLength = maxLength;
        this.editText = editText;
    }

    public void afterTextChanged(Editable arg0) {

    }

    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    /**
     * Reads the EditText itself rather than s. Example: maxLength 5 and a paste that leaves
     * abcdefg with the cursor at 7 give abcde with the cursor at 5. When this watcher is attached
     * to the same EditText, setText fires it again, but that nested call finds the length within
     * the limit and does nothing. A maxLength of 0 empties the field on every change.
     */
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        Editable editable = editText.getText();
        int len = editable.length();
        if (len > maxLength) {
            // 超过最大长度

            int selEndIndex = Selection.getSelectionEnd(editable);
            String str = editable.toString();
            // 截取新字符串
            String newStr = str.substring(0, maxLength);
            editText.setText(newStr);
            editable = editText.getText();

            // 新字符串长度
            int newLen = editable.length();
            // 旧光标位置超过字符串长度
            if (selEndIndex > newLen) {
                selEndIndex = editable.length();
            }
            // 设置新光标所在的位置
            Selection.setSelection(editable, selEndIndex);
        }
    }
}
