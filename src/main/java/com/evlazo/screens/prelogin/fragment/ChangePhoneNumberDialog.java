/*
 * Shows a dialog where the user types a new phone number. On Change, a non-empty 10-character
 * entry is passed to the hosting MobileVerificationActivity through onPhoneNumberChanged and the
 * dialog closes; any other entry gets a toast and the dialog stays open. onAttach captures the
 * host before the dialog is built, so Change can only report to an attached activity.
 */
package com.evlazo.screens.prelogin.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.screens.prelogin.activity.MobileVerificationActivity;
import com.evlazo.utils.Constants;

import org.apache.commons.lang3.StringUtils;

public class ChangePhoneNumberDialog extends DialogFragment {

    private static final String TAG = ChangePhoneNumberDialog.class.getSimpleName();


    private TextView changeView;
    private TextView cancelView;
    private EditText phoneNumber;

    private MobileVerificationActivity listener;

    /**
     * No instance is kept between calls, so each call adds a new fragment under the same tag.
     */
    public synchronized static void checkAndShow(FragmentManager fragmentManager) {

        ChangePhoneNumberDialog changePhoneNumberDialog = new ChangePhoneNumberDialog();
        changePhoneNumberDialog.show(fragmentManager, TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be a MobileVerificationActivity; any other host throws
        // ClassCastException here.
        listener = (MobileVerificationActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The back key routes through dismiss, so the fragment is removed from its manager as well
        // as the dialog being closed.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.change_phone_number, null);
        phoneNumber = (EditText) view.findViewById(R.id.phone_number);
        phoneNumber.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        changeView = (TextView) view.findViewById(R.id.change);
        cancelView = (TextView) view.findViewById(R.id.cancel);

        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String phone = phoneNumber.getText().toString();
                // Empty and wrong-length input get the same toast; for example "98765" fails the
                // length check and "9876543210" passes.
                if (StringUtils.isEmpty(phone))
                    Toast.makeText(getActivity(), "Enter valid Phone Number", Toast.LENGTH_SHORT).show();
                else if (isPhoneValid(phoneNumber.getText())) {
                    listener.onPhoneNumberChanged(phone);
                    dismiss();
                } else
                    Toast.makeText(getActivity(), "Enter valid Phone Number", Toast.LENGTH_SHORT).show();

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        // Touches outside do not close the dialog, so only Cancel, Change with accepted input, or
        // the back key end it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Only characters are counted, not digits: any 10-character text passes, whatever characters
     * it holds.
     */
    private boolean isPhoneValid(CharSequence target) {
        return !TextUtils.isEmpty(target) && target.length() == 10;
    }
}
