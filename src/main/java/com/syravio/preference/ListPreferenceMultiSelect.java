/*
 * Shows the entries as a checkbox list and keeps the chosen entry values as one joined string.
 * onPrepareDialogBuilder rebuilds the checked array from the stored value each time the dialog
 * opens, and the click listener updates that array in place. onDialogClosed then reads the array,
 * so the dialog must be prepared before it is closed.
 */
package com.syravio.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference with several choices. The chosen entry values are stored as one string,
 * joined by SEPARATOR, and read back with parseStoredValue.
 */
public class ListPreferenceMultiSelect extends ListPreference {

    private static final String SEPARATOR = ",";

    private boolean[] checked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] values = getEntryValues();
        String[] stored = parseStoredValue(getValue());
        // Without a stored value, no entry starts checked.
        List<String> storedValues = stored == null ? new ArrayList<String>() : Arrays.asList(stored);
        checked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            // A stored value that is no longer among the entry values is lost on the next positive
            // close, since only checked entries are written back.
            checked[i] = storedValues.contains(values[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            List<CharSequence> chosen = new ArrayList<CharSequence>();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    chosen.add(getEntryValues()[i]);
                }
            }
            // With entries a, b and c and only a and c checked, the value is "a,c". With none
            // checked it is the empty string, which parseStoredValue reads as null.
            String value = TextUtils.join(SEPARATOR, chosen);
            // The change listener may refuse the new value, which leaves the stored one as it was.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * "Munchkin,Munchkin2" gives both values; null or an empty string gives null.
     */
    public static String[] parseStoredValue(String value) {
        return TextUtils.isEmpty(value) ? null : value.split(SEPARATOR);
    }
}
