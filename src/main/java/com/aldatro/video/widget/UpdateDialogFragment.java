/*
 * Shows an alert whose title and message come from the fragment arguments under "title" and
 * "desc", with an OK button that only closes it.
 */
package com.aldatro.video.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Tells the user that a new version is out: the "title" and "desc" of the server's version check.
 */
public class UpdateDialogFragment extends DialogFragment {

    public static UpdateDialogFragment newInstance(Bundle args) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Without arguments an empty bundle is used, so both strings are null and the dialog shows
        // neither a title nor a message.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("desc"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
