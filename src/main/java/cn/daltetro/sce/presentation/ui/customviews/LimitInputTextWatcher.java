/*
 * Watches one EditText and rewrites its text after each edit, dropping every separator character
 * and moving the cursor to the end.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 备注限制输入：去掉备注中的分隔符 "|"（电话本的备注用它连在一起发给主机）
 */
public class LimitInputTextWatcher implements TextWatcher {
    private static final String SEPARATOR = "|";

    private EditText mEditText;

    public LimitInputTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (text.contains(SEPARATOR)) {
            // setText fires afterTextChanged again. The new text has no separator, so the nested
            // call does nothing and the loop ends there. For example, typing into "ab" to get
            // "a|b" leaves "ab".
            mEditText.setText(text.replace(SEPARATOR, ""));
            // setText replaces the whole text, so the cursor is put back at the end explicitly,
            // wherever the separator was typed.
            mEditText.setSelection(mEditText.length());
        }
    }
}
