package com.rallerio.guilib.listener;

import android.widget.Checkable;

/**
 * A checkable and also supports listeners triggerd on check change events.
 */
public interface CheckableListenable extends Checkable {

    /**
     * Sets the checked status of the checkable without triggering any listeners
     */
    public void setCheckedImmediate(boolean checked);

    /**
     * Sets the listener that is triggerd on check change events.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
