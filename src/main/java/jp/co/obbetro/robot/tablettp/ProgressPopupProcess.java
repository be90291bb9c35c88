/*
 * Popup with a progress bar and a message. onStart shows the message from newInstance, and the
 * user can cancel the dialog only when that message equals the USB-recognition string. show
 * refuses to add a second dialog under a tag already in use, and cancelPopup dismisses only after
 * a show that went through.
 */
package jp.co.obbetro.robot.tablettp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ProgressPopupProcess extends DialogFragment  {
    public ProgressBar mProgressBar;
    private TextView mProgressText;

    private String mPopupMsg;
    private boolean fShowStart = false;

    public static ProgressPopupProcess newInstance(String message) {
        ProgressPopupProcess f = new ProgressPopupProcess();

        // Supply message input as an argument.
        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mPopupMsg = getArguments() != null? getArguments().getString("message"): "";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // プログレスバーのレイアウトを設定します。
        builder.setView(requireActivity().getLayoutInflater().inflate(R.layout.progress_dialog, null));
        // Only the USB-recognition message leaves the dialog closable by back or outside taps.
        if (!mPopupMsg.equals(getResources().getString(R.string.dialog_usb_recognition)))
            setCancelable(false);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // このタイミングではビューが生成されているのでここでラベルを設定します。
        mProgressBar = getDialog().findViewById(R.id.progressBar);
        mProgressText = getDialog().findViewById(R.id.pbTextView);
        mProgressText.setText(mPopupMsg);

    }

    @Override
    public void show(
            @NonNull FragmentManager manager, @Nullable String tag) {
        // If a dialog with this tag is already added, nothing is shown and fShowStart keeps its
        // value, so repeated calls create no duplicates.
        DialogFragment dialogFragment = (DialogFragment) manager.findFragmentByTag(tag);
        if( dialogFragment != null && dialogFragment.isAdded() ) {
            return;
        }
        fShowStart = true;
        super.show(manager, tag);
    }

    public void cancelPopup(){
        if (fShowStart) {
            dismissAllowingStateLoss();
            fShowStart  = false;
        }
    }

    public void setPopupMessage(String str){
        // Stored as well, so the next onStart, which resets the text from mPopupMsg, keeps the new
        // message.
        mPopupMsg = str;
        if(mProgressText == null)
            mProgressText = getDialog().findViewById(R.id.pbTextView);

        mProgressText.setText(str);
    }

    boolean showPopup(){
        return fShowStart;
    }
}
