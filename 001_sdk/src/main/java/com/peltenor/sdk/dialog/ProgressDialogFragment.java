/*
 * A DialogFragment that shows a progress layout with a message. newInstance stores the message and
 * the cancellable flag in the arguments Bundle, which is kept when the fragment is recreated, and
 * onCreateDialog reads them back to build an AlertDialog.
 */
package com.peltenor.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.peltenor.sdk.R;

public class ProgressDialogFragment extends DialogFragment {

    public static final String MESSAGE = "message";
    public static final String CANCELLABLE = "cancellable";

    public static ProgressDialogFragment newInstance(String message, boolean cancellable) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putBoolean(CANCELLABLE, cancellable);
        frag.setArguments(args);
        // Cancellation is set on the fragment as well as on the builder, because the fragment's
        // own flag controls back-press and outside-touch dismissal.
        frag.setCancelable(cancellable);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.airm_dialog_progress, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                .setMessage(getArguments().getString(MESSAGE))
                .setCancelable(getArguments().getBoolean(CANCELLABLE));
        Dialog dialog = builder.create();

        return dialog;
    }

}
