/*
 * newInstance is the only place that sets the arguments. onCreateDialog reads MESSAGE back each
 * time it runs and builds a plain AlertDialog with no title.
 */
package com.peltenor.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an error message with an OK button. The message lives in the arguments bundle, so it
 * survives the fragment being recreated.
 */
public class ErrorDialogFragment extends DialogFragment {

    public static final String MESSAGE = "message";

    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

}
