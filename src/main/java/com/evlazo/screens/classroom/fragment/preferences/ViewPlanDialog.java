/*
 * Shows a confirmation dialog with a custom title, a text and one or two buttons, and reports the
 * click to the host activity together with a status code and a caller-supplied payload.
 * checkAndShow fills the instance fields and shows the dialog. A static flag guarded by a static
 * lock blocks further dialogs until dismiss, cancel or a finishing activity clears it. The host
 * must implement ViewPlanPositiveButtonListener and may implement ViewPlanNegativeListener; both
 * are taken in onAttach. A dialog recreated by the system closes itself at once.
 */
package com.evlazo.screens.classroom.fragment.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.models.classroom.FeedbackReasons;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows a text with a positive and an optional negative button; only one
 * instance is shown at a time.
 */
public class ViewPlanDialog extends DialogFragment {

    private static final String TAG = ViewPlanDialog.class.getSimpleName();

    /**
     * Static, so the lock and the flag below are shared by every instance. That sharing is what
     * limits the app to one visible dialog at a time.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * True from a successful show in checkAndShow until dismiss, or until onDestroy runs while the
     * activity is finishing.
     */
    private static boolean added = false;
    private ViewPlanPositiveButtonListener listener;
    private ViewPlanNegativeListener negativeListener;
    private String title;
    private String textToShow;
    /**
     * Passed back unchanged to the listeners. It also selects the routing of the negative button.
     */
    private int statusCode=0;
    private String negativeButtonText;
    private String positiveButtonText;
    private Object payload;

    private boolean singleButton = false;

    int checkedPosition = -1;

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host does not implement the positive listener.
        // The negative listener stays null unless the host implements it.
        listener = (ViewPlanPositiveButtonListener) activity;
        if(activity instanceof ViewPlanNegativeListener)
            negativeListener=(ViewPlanNegativeListener) activity;
        super.onAttach(activity);
    }

    /**
     * While a dialog is up, extra calls are only logged and dropped. If show throws, the flag is
     * reset so a later call can try again; the exception is logged, not rethrown.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager,String textToShow,String title,int statusCode,Object payload,String postiveText,String negativeText,boolean singleButton) {
        Lock lock = ViewPlanDialog.lock;
        try {
            lock.lock();
            if (!added) {
                added = true;


                ViewPlanDialog viewPlanDialog = new ViewPlanDialog();
                viewPlanDialog.title = title;
                viewPlanDialog.textToShow= textToShow;
                viewPlanDialog.statusCode=statusCode;
                viewPlanDialog.payload=payload;
                viewPlanDialog.positiveButtonText=postiveText;
                viewPlanDialog.negativeButtonText=negativeText;
                viewPlanDialog.singleButton=singleButton;

                // Every instance is added under the same fragment tag, "TAG".
                viewPlanDialog.show(fragmentManager,"TAG");

            } else {
                Log.i(TAG ,"dialog already added");
            }
        } catch (Exception e) {
            Log.e(TAG, "caught exception in showing dialog fragment", e);
            added = false;
            return;
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void dismiss() {
        try{
            lock.lock();
            super.dismiss();
            added = false;
        } catch (Exception e) {
            Log.e(TAG, "caught exception in  dismissing o net dialog", e );
            return;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        // Only a finishing activity clears the flag here, so a dialog dropped together with its
        // activity does not block later dialogs.
        if (activity != null && activity.isFinishing()) {
            lock.lock();
            try {
                added = false;
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, process restore): the texts and the payload, often a
        // row's view holder, were held only in fields, so the dialog closes instead of showing
        // empty text and answering with status 0 and no payload.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back-press cancel goes through dismiss, so the shared flag is cleared here as well.
        dismiss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        View dialogLayout = this.getActivity().getLayoutInflater().inflate(R.layout.view_all_plan_dialog,null);

        TextView tv_text = (TextView)dialogLayout.findViewById(R.id.tv_dialog_text);
        tv_text.setText(textToShow);


        final TextView btnNegative = (TextView)dialogLayout.findViewById(R.id.bt_cancel);
        TextView btnPositive = (TextView)dialogLayout.findViewById(R.id.bt_select);

        // INVISIBLE rather than GONE, so the hidden button still takes its place in the layout.
        if(singleButton)
            btnNegative.setVisibility(View.INVISIBLE);

        // A null or empty text keeps the label defined in the layout.
        if(positiveButtonText!=null&&!positiveButtonText.isEmpty())
            btnPositive.setText(positiveButtonText);

        if(negativeButtonText!=null&&!negativeButtonText.isEmpty())
            btnNegative.setText(negativeButtonText);

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With status code 5 the negative button reports to the positive listener instead.
                // For other codes it reports to the negative listener, or only closes the dialog
                // when there is none.
                if(statusCode==5)//negative button is positive button in this case
                {
                    listener.onPositiveButtonCLicked(statusCode,payload);
                }
                else if(negativeListener!=null){

                    negativeListener.onNegativeButtonClicked(statusCode,payload);
                }
                // The dialog closes after the callback returns, which clears the shared flag for
                // the next dialog.
                dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               listener.onPositiveButtonCLicked(statusCode,payload);
                dismiss();
            }
        });

       builder.setView(dialogLayout);
        // Create the AlertDialog from the Builder
        AlertDialog alertDialog = builder.create();

        View mainTitleLayout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_title,null);
        TextView mainTitleTextView =  (TextView)mainTitleLayout.findViewById(R.id.title_text);
        mainTitleTextView.setText(title);
        alertDialog.setCustomTitle(mainTitleLayout);

        // Outside touches do not close the dialog, but the back key still cancels it through
        // onCancel.
        alertDialog.setCanceledOnTouchOutside(false);


        return alertDialog;
    }

   class FeedbackListAdapter extends ArrayAdapter<FeedbackReasons> {

        public int selectedReason=-1;
        public FeedbackListAdapter(Context context, int resource, FeedbackReasons[] objects,int selectedReason) {
            super(context, resource, objects);
            this.selectedReason=selectedReason;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           TextView rootView =  (TextView)super.getView(position, convertView, parent);


            if(position==selectedReason)
                rootView.setBackgroundResource(R.color.green_transparent);
            else
                rootView.setBackgroundResource(R.color.white);

            rootView.setText((getItem(position)).text);
            return rootView;

        }

    }
}
