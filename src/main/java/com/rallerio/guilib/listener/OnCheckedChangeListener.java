package com.rallerio.guilib.listener;

import android.view.View;

/**
 * Checked change listener.
 */
public interface OnCheckedChangeListener {

    /** Called after the checked status of the checkable has changed */
    public void onCheckedChanged(View view, boolean isChecked);
}
