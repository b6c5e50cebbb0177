package com.rallerio.guilib.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher whose methods do nothing, so that a caller overrides only the ones it needs.
 */
public class DefaultTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
