/*
 * Progress dialog that back and outside taps cannot close, used for copy and ROM-unzip work. The
 * message passed to newInstance selects the mode. If it equals the unzip-ROM string, onStart shows
 * a percentage, hides the copy image, caution and remaining time, and no cancel button is added.
 * Otherwise it shows count and remaining-time texts, and a cancel button restarts recording on
 * MainActivity and cancels the shared FileControlUtil. onStart binds the views, the setters update
 * them only while bound, and cancelPopup unbinds them and dismisses.
 */
package jp.co.obbetro.robot.tablettp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ProgressBarProcess extends DialogFragment {

    /**
     * Static, so the FileControlUtil given to the two-argument newInstance is shared by every
     * instance, including ones later built with the one-argument factory.
     */
    private static FileControlUtil mFileControlUtil = null;
    private static final String MY_CLASS_NAME = "ProgressBarProcess";

    public ProgressBar mProgressBar = null;
    private TextView mProgressText;
    private TextView mProgressStateText;
    private TextView mRemainTimeText;

    private String mPopupMsg;
    private boolean fShowStart = false;
    /**
     * Last count and total drawn by setProgressState, used to skip redundant redraws.
     */
    private int updateCnt;
    private int updateTotal;

    public static ProgressBarProcess newInstance(String message) {
        ProgressBarProcess f = new ProgressBarProcess();

        // Supply message input as an argument.
        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    public static ProgressBarProcess newInstance(String message, FileControlUtil fileControlUtil) {
        mFileControlUtil = fileControlUtil;
        ProgressBarProcess f = new ProgressBarProcess();

        // Supply message input as an argument.
        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Missing arguments give an empty message, which selects the copy mode.
        mPopupMsg = getArguments() != null? getArguments().getString("message"): "";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // プログレスバーのレイアウトを設定します。
        builder.setView(requireActivity().getLayoutInflater().inflate(R.layout.progress_bar, null));

        //rom解凍の時のみキャンセルボタン無し
        if (!mPopupMsg.equals(getResources().getString(R.string.dialog_unzip_rom))) {
            builder.setNegativeButton(R.string.dialog_btn_cancel, (dialog, which) -> {
                ((MainActivity) getActivity()).restartRecord();
                mFileControlUtil.cancel();
                dialog.dismiss();
            });
        }

        // Back and outside taps do not close the dialog; only cancelPopup or the cancel button do.
        setCancelable(false);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // このタイミングではビューが生成されているのでここでラベルを設定します。
        if(mProgressBar == null) {
            // USBコピー状態表示の画像
            ImageView img = getDialog().findViewById(R.id.coping_image);
            // Views are bound only while mProgressBar is null; cancelPopup clears it, so a later
            // onStart binds again. The image follows the tag of each ProgressBarProcess fragment
            // in the activity: "USB" in the tag shows the export picture, another tag the import
            // picture, no tag hides it, and with several such fragments the last decides.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                for (Fragment fr : activity.getSupportFragmentManager().getFragments()) {
                    if (fr.getClass().getName().contains(MY_CLASS_NAME)) {
                        String fragmentTag = fr.getTag();
                        if( fragmentTag != null ) {
                            if(fragmentTag.contains("USB"))
                                img.setImageResource(R.drawable.usb_export_running);
                            else
                                img.setImageResource(R.drawable.usb_import_running);
                        }else{
                            img.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Fixed 0–100 scale, so the bar takes percentages directly.
            mProgressBar = getDialog().findViewById(R.id.progressBarHorizontal);
            mProgressBar.setMin(0);
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);

            mProgressText = getDialog().findViewById(R.id.progressBarText);
            mProgressText.setText(mPopupMsg);

            mProgressStateText = getDialog().findViewById(R.id.progressState);
            mRemainTimeText = getDialog().findViewById(R.id.remainingTime);

            if (mPopupMsg.equals(getResources().getString(R.string.dialog_unzip_rom))) {
                // romファイル解凍
                updateCnt = 0;
                // Unzip mode starts at 0 and is advanced through setUnzipProgressState.
                mProgressStateText.setText("0 %");
                //USBのコピーの状態表示を隠す
                img.setVisibility(View.GONE);
                TextView txt = getDialog().findViewById(R.id.coping_caution);
                txt.setVisibility(View.GONE);
                //USBのコピーの残り時間表示を隠す
                mRemainTimeText.setVisibility(View.GONE);
            } else {
                // -1 differs from any real count, so the first setProgressState call, even with 0,
                // redraws and replaces the "calculating" text.
                updateCnt = -1;
                mProgressStateText.setText(getResources().getString(R.string.dialog_copy_calc_file_num));
                String strText = String.valueOf(getResources().getString(R.string.splash_msg_remain_time))
                        .concat(" ")
                        .concat(getResources().getString(R.string.splash_msg_calculating));
                mRemainTimeText.setText(strText);
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Marks the dialog as shown for showPopup and cancelPopup.
        fShowStart = true;
        super.show(manager, tag);
    }

    public void setShowStart(boolean show) {
        fShowStart = show;
    }

    /**
     * Does nothing unless show ran since the last cancel. Clearing the view fields stops the
     * setters from touching a dismissed dialog, and dismissAllowingStateLoss lets this run after
     * the activity has saved its state.
     */
    public void cancelPopup(){
        if (fShowStart) {
            if(mProgressBar != null) {
                mProgressBar = null;
            }
            if(mProgressText != null) {
                mProgressText = null;
            }
            if(mProgressStateText != null) {
                mProgressStateText = null;
            }
            if(mRemainTimeText != null) {
                mRemainTimeText = null;
            }
            dismissAllowingStateLoss();
            fShowStart  = false;
        }
    }

    public void setPopupMessage(String str){
        // Looks the text view up again if cancelPopup cleared it; getDialog must still return the
        // dialog here.
        if(mProgressText == null)
            mProgressText = getDialog().findViewById(R.id.progressBarText);

        mProgressText.setText(str);
    }

    boolean showPopup(){
        return fShowStart;
    }

    public void setProgressState(int cnt, int total){
        if((mProgressBar != null)&&(mProgressStateText != null)){
            // 前回値と今回値が同じなら更新は行わない
            if(updateCnt != cnt || updateTotal != total) {
                updateCnt = cnt;
                updateTotal = total;
                // パーセント算出
                int percentage = (int) Math.floor(((double) cnt / (double) total) * 100.0);
                mProgressBar.setProgress(percentage);
                String str = String.valueOf(cnt).concat(" / ").concat(String.valueOf(total));
                mProgressStateText.setText(str);
            }
        }
    }

    public void setProgressRemainTime(String remainTimeStr){
        if((mProgressBar != null)&&(mRemainTimeText != null)){
            //時間表示
            String[] time = remainTimeStr.split(":");
            String strTime;
            if (time.length == 2) {
                strTime = getString(R.string.dialog_copy_remain_time_hour, time[0], time[1]);
            } else  {
                strTime = getString(R.string.dialog_copy_remain_time_min, time[0]);
            }

            String strText = getResources().getString(R.string.splash_msg_remain_time)
                    .concat(" ")
                    .concat(strTime);
            mRemainTimeText.setText(strText);
        }
    }

    public void setUnzipProgressState(int percentage){
        if(mProgressBar != null && mProgressStateText != null){
            // Takes a ready percentage that matches the bar's 0–100 scale; nothing happens while
            // the views are unbound.
            mProgressBar.setProgress(percentage);

            String str = String.valueOf(percentage).concat(" %");
            mProgressStateText.setText(str);
        }
    }
}
