/*
 * Lets the user choose a controller address and starts and watches a connection to it.
 * searchConnectableIP works out the Ethernet broadcast address and runs a SearchROBOGUIDE task
 * with a progress popup, and the task's callback opens roboguideConnDialog with the entries found.
 * In that dialog the user either picks a list row or types four octets; OK stays disabled until
 * the chosen mode has a complete value, and confirming hands the address to
 * MainActivity.startConnRG and calls monitorRoboguideConn. The dialog field changeConnectDialog
 * and the per-octet flags gAddressTxtChkFlg are shared by the radio listener, list listener and
 * text watchers, so the dialog must be created before any of them fire.
 */
package jp.co.obbetro.robot.tablettp.roboguide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.obbetro.robot.tablettp.CommonUtil;
import jp.co.obbetro.robot.tablettp.MainActivity;
import jp.co.obbetro.robot.tablettp.MinMaxFilter;
import jp.co.obbetro.robot.tablettp.ProgressPopupProcess;
import jp.co.obbetro.robot.tablettp.R;

import org.apache.commons.net.util.SubnetUtils;

/**
 * The context passed in is cast to Activity, FragmentActivity and MainActivity, so it must be all
 * three or those casts throw ClassCastException.
 */
public class ROBOGUIDEConnection {

    private final Context ctx;

    /**
     * Reconnect prompt built by the delayed runnable; it is kept so a second run can see it is
     * already showing and so cancelPoorRGConn can dismiss it.
     */
    private AlertDialog poorRGConnection;
    /**
     * Handler and runnable are kept as a pair so a pending prompt can be removed before it runs.
     */
    private Handler poorRGConnHandler = null;
    private Runnable poorRGConnRunnable = null;

    // IP address表示欄２桁目以降の入力チェックフラグ
                           // 0: ctrlAddress1
                           // 1: ctrlAddress2
                           // 2: ctrlAddress3
                           // 3: ctrlAddress4
    private final Boolean[] gAddressTxtChkFlg = {false, false,false, false};
    /**
     * Created only in roboguideConnDialog; listeners, watchers and updateTabInfo read its OK
     * button and views.
     */
    private AlertDialog changeConnectDialog;
    private ProgressPopupProcess progressPopup;

    public ROBOGUIDEConnection(Context ctx){
        this.ctx = ctx;
    }

    /**
     * Returns without any dialog when eth0 has no address ("NoIP"); otherwise the dialog opens
     * only through the task callback.
     */
    public void searchConnectableIP() {
        //自身のIPアドレスをもとに、ブロードキャストアドレスを算出する
        final String myIPAddress = CommonUtil.getIPAddress("eth0");
        if (myIPAddress.equals("NoIP")) {
            Log.w("[searchConnectableIP]", "Ethernet IP address does not exist.");
            return;
        }
        // A mask of "---.---.---.---" means it could not be read, and the next step falls back to
        // a /24 mask.
        final String myNetMask = CommonUtil.getSubNetMask(myIPAddress);

        //ネットマスクが取得できない場合、一般的なネットマスクで処理をする
        final String CalcNetMask = myNetMask.equals("---.---.---.---") ? "255.255.255.0" : myNetMask;

        //ブロードキャストアドレスを算出する
        SubnetUtils utils = new SubnetUtils(myIPAddress, CalcNetMask);
        SubnetUtils.SubnetInfo info = utils.getInfo();
        final String broadcastAddress = info.getBroadcastAddress();

        String title = ctx.getResources().getString(R.string.dialog_searching_device);
        // The popup is shown before the task starts so it covers the whole search.
        progressPopup = ProgressPopupProcess.newInstance(title);
        progressPopup.show(((FragmentActivity)ctx).getSupportFragmentManager(), "FindCtrlIP");

        SearchROBOGUIDE task = new SearchROBOGUIDE();
        task.setOnCallBack((list) -> {
            if(progressPopup != null) {
                progressPopup.cancelPopup();
                progressPopup = null;
            }
            roboguideConnDialog(myIPAddress, CalcNetMask, list);
        });
        String ipAddr = myIPAddress;
        String wlanAddress = CommonUtil.getIPAddress("wlan0");
        if (!wlanAddress.equals("NoIP")) {
            ipAddr += "," + wlanAddress;
        }
        task.execute(broadcastAddress, ipAddr);
    }

    /// <summary>
    /// ROBOGUIDE接続設定情報のダイアログを表示します。
    /// </summary>
    private void roboguideConnDialog(String myIPAddress, String myNetMask, ArrayList<Map<String, String>> entryList) {
        // Closing an open dialog first keeps one instance on screen, because the field is then
        // replaced by the new one.
        if ((changeConnectDialog != null) && (changeConnectDialog.isShowing())) {
            changeConnectDialog.dismiss();
        }

        View dialogView = View.inflate(ctx, R.layout.roboguide_connect, ((Activity) ctx).findViewById(R.id.roboguide_dialog));

        ListView list = dialogView.findViewById(R.id.ipListView);

        ((TextView)dialogView.findViewById(R.id.tabletIp)).setText(myIPAddress);
        ((TextView)dialogView.findViewById(R.id.tabletMask)).setText(myNetMask);

        // Opens the system wireless settings only after the user confirms in a second dialog.
        Button settingBtn = dialogView.findViewById(R.id.networkSetting);
        settingBtn.setOnClickListener((v) -> {
            new AlertDialog.Builder(ctx)
                .setTitle("")
                .setMessage(R.string.dialog_network_settings)
                .setPositiveButton("OK", (dialog, which) -> moveNetworkSetting())
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setCancelable(false)
                .show();
        });

        final Button refreshBtn = dialogView.findViewById(R.id.refresh);
        // The button disables itself so repeated taps before the dialog closes do not start
        // several re-checks.
        refreshBtn.setOnClickListener((v) -> {
            refreshBtn.setEnabled(false);
            changeConnectDialog.dismiss();
            ((MainActivity) ctx).checkRoboguideConn();
        });

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroupIP);
        // OK is enabled first and then disabled again if the selected mode has no usable value
        // yet.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioButton = dialogView.findViewById(checkedId);
            if (radioButton.isChecked()) {
                changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                switch (radioButton.getId()) {
                case R.id.radioButtonInput:
                    dialogView.findViewById(R.id.ipListTitle).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.ipListView).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.inputIpArea).setVisibility(View.VISIBLE);
                    refreshBtn.setVisibility(View.INVISIBLE);

                    // In manual mode OK stays enabled only when all four octet flags are true.
                    for(Boolean addressTxtChkFlg : gAddressTxtChkFlg){
                        if(!addressTxtChkFlg){
                            changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            break;
                        }
                    }

                    break;
                case R.id.radioButtonList:
                    dialogView.findViewById(R.id.ipListTitle).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.ipListView).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.inputIpArea).setVisibility(View.GONE);
                    refreshBtn.setVisibility(View.VISIBLE);
                    // INVALID_POSITION means no row is chosen, so list mode cannot confirm yet.
                    if (list.getCheckedItemPosition() == ListView.INVALID_POSITION) {
                        changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    break;
                }
            }
        });

        // IP address表示欄の入力範囲を設定する
        EditText ctrlAddress1 = dialogView.findViewById(R.id.ctrlAddress1);
        // Each octet field gets a MinMaxFilter with bounds "0" and "255".
        ctrlAddress1.setFilters(new InputFilter[]{new MinMaxFilter("0", "255")});

        EditText ctrlAddress2 = dialogView.findViewById(R.id.ctrlAddress2);
        ctrlAddress2.setFilters(new InputFilter[]{new MinMaxFilter("0", "255")});

        EditText ctrlAddress3 = dialogView.findViewById(R.id.ctrlAddress3);
        ctrlAddress3.setFilters(new InputFilter[]{new MinMaxFilter("0", "255")});

        EditText ctrlAddress4 = dialogView.findViewById(R.id.ctrlAddress4);
        ctrlAddress4.setFilters(new InputFilter[]{new MinMaxFilter("0", "255")});

        // IP address表示欄の２桁目以降入力チェックフラグを初期化する
        for (int i = 0; i < gAddressTxtChkFlg.length; i++)
            gAddressTxtChkFlg[i] = false;

        // IP address表示欄にイベントリスナーを設定する
        ctrlAddress1.addTextChangedListener(new GenericTextWatcher(ctrlAddress1));
        // Each field has its own watcher so its view id selects which flag it updates.
        ctrlAddress2.addTextChangedListener(new GenericTextWatcher(ctrlAddress2));
        ctrlAddress3.addTextChangedListener(new GenericTextWatcher(ctrlAddress3));
        ctrlAddress4.addTextChangedListener(new GenericTextWatcher(ctrlAddress4));

        // Each entry map supplies its "ip" and "hostname" values to the row views with the
        // matching ids.
        SimpleAdapter adapter = new SimpleAdapter(ctx, entryList, R.layout.ip_address_row,
            new String[]{
                "ip", "hostname"
            },
            new int[]{
                R.id.ip, R.id.hostname
            }){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                //選択した行のbackgroundを変更する
                v.setBackgroundResource(R.drawable.list_selector);
                return v;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Choosing any row makes the list mode confirmable.
            changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DialogCustomTheme);
        builder.setTitle(R.string.initial_screen_title)
            .setView(dialogView)
            .setPositiveButton("OK", (dialog, which) -> {
                String ipTxt;
                // The address text comes from whichever mode is selected; with no radio selected
                // nothing happens.
                switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.radioButtonInput:
                    String addr1 = ctrlAddress1.getText().toString();
                    String addr2 = ctrlAddress2.getText().toString();
                    String addr3 = ctrlAddress3.getText().toString();
                    String addr4 = ctrlAddress4.getText().toString();
                    // An empty octet ends the handler silently; the AlertDialog button still
                    // closes the dialog.
                    if (TextUtils.isEmpty(addr1) || TextUtils.isEmpty(addr2) ||
                        TextUtils.isEmpty(addr3) || TextUtils.isEmpty(addr4)) {
                        return;
                    }
                    ipTxt = addr1 + "." + addr2 + "." + addr3 + "." + addr4;
                    break;
                case R.id.radioButtonList:
                    int pos = list.getCheckedItemPosition();
                    // Entries are read back as HashMap, so the list passed in must hold HashMap
                    // instances.
                    HashMap<String, String> item = (HashMap<String, String>)list.getAdapter().getItem(pos);
                    ipTxt = item.get("ip");
                    break;
                default:
                    return;
                }

                // The message is prefix, a space, the address, then suffix.
                String message = ctx.getResources().getString(R.string.dialog_connect_controller_pre)
                    + " " + ipTxt + ctx.getResources().getString(R.string.dialog_connect_controller_suf);
                new AlertDialog.Builder(ctx)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("OK", (d, w) -> {
                        ((MainActivity)ctx).startConnRG(ipTxt);
                        // Arms the 5-second timer right after the connection start is requested.
                        monitorRoboguideConn();
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .show();
            })
            .setNegativeButton(R.string.dialog_btn_cancel, null);

        changeConnectDialog = builder.create();
        changeConnectDialog.show();
        // OK is disabled after show() because the dialog's buttons only exist once it has been
        // shown.
        changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // With no entries found, a notice is stacked on top of the still-open dialog.
        if (entryList.size() == 0) {
            new AlertDialog.Builder(ctx)
                .setTitle("")
                .setMessage(R.string.dialog_connection_not_found)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
        }
    }

    /**
     * changeConnectDialog is dereferenced without a null check, so call this only after
     * roboguideConnDialog has run; the views themselves are null-checked.
     */
    public void updateTabInfo(String ip) {
        String mask = CommonUtil.getSubNetMask(ip);
        TextView ipView = changeConnectDialog.findViewById(R.id.tabletIp);
        TextView maskView = changeConnectDialog.findViewById(R.id.tabletMask);
        if (ipView != null) {
            ipView.setText(ip);
        }
        if (maskView != null) {
            maskView.setText(mask);
        }
    }

    public boolean isSettingDialogShowing(){
        return (changeConnectDialog != null) && (changeConnectDialog.isShowing());
    }

    /**
     * Safe to call when no dialog was ever created.
     */
    public void closeSettingDialog(){
        //設定ダイアログが開いていたら閉じる
        if ((changeConnectDialog != null) && (changeConnectDialog.isShowing())) {
            changeConnectDialog.dismiss();
        }
    }

    private void moveNetworkSetting(){
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The intent is started only when some activity resolves it, and a late failure is logged
        // rather than thrown.
        if(intent.resolveActivity(ctx.getPackageManager()) != null){
            try{
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("[ActivityNotFoundException]", String.valueOf(e));
            }
        }
    }


    public void monitorRoboguideConn() {
        // Any pending prompt is removed first so only one timer is pending at a time.
        if (poorRGConnHandler != null) {
            poorRGConnHandler.removeCallbacks(poorRGConnRunnable);
            poorRGConnHandler.removeCallbacksAndMessages(null);
            poorRGConnHandler = null;
        }
        poorRGConnRunnable = () -> {
            // If the prompt is already on screen, the run does nothing and no second copy is
            // built.
            if ((poorRGConnection != null) && (poorRGConnection.isShowing())) {
                return;
            }
            LinearLayout linearLayout = new LinearLayout(ctx);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            Button btn1 = new Button(ctx);
            btn1.setText(R.string.dialog_btn_roboguide_setting);
            btn1.setAllCaps(false);
            btn1.setGravity(GravityCompat.START | Gravity.CENTER);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so these spacings do not scale with screen density.
            lParams.setMargins(100, 0, 100, 0);
            btn1.setLayoutParams(lParams);
            linearLayout.addView(btn1, lParams);
            btn1.setOnClickListener((v1) -> {
                // Closes the prompt and asks MainActivity to run its connection check again.
                poorRGConnection.dismiss();
                ((MainActivity)ctx).checkRoboguideConn();
            });

            Button btn2 = new Button(ctx);
            btn2.setText(R.string.dialog_btn_conn_controller);
            btn2.setAllCaps(false);
            btn2.setGravity(GravityCompat.START | Gravity.CENTER);
            LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams2.setMargins(100, 20, 100, 40);
            btn2.setLayoutParams(lParams2);
            linearLayout.addView(btn2, lParams2);
            btn2.setOnClickListener((v2) -> {
                // Closes the prompt, disconnects, then shows an information dialog.
                poorRGConnection.dismiss();
                ((MainActivity)ctx).disconnectRG();
                new AlertDialog.Builder(ctx)
                    .setTitle("")
                    .setMessage(R.string.dialog_switch_conn_controller)
                    .setPositiveButton("OK", null)
                    .show();
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // Not cancelable, so the prompt can only be closed through one of its two buttons.
            builder.setMessage(R.string.dialog_disconnect_roboguide).setView(linearLayout).setCancelable(false);
            poorRGConnection = builder.create();
            poorRGConnection.show();
        };
        poorRGConnHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after 5000 ms unless cancelPoorRGConn removes it first.
        poorRGConnHandler.postDelayed(poorRGConnRunnable, 5000);
    }

    /**
     * Removes a pending prompt and closes one that is showing; safe to call when neither exists.
     */
    public void cancelPoorRGConn() {
        if (poorRGConnHandler != null) {
            poorRGConnHandler.removeCallbacks(poorRGConnRunnable);
            poorRGConnHandler.removeCallbacksAndMessages(null);
            poorRGConnHandler = null;
            poorRGConnRunnable = null;
        }
        if ((poorRGConnection != null) && (poorRGConnection.isShowing())) {
            poorRGConnection.dismiss();
        }
    }

    /// <summary>
    /// IP address表示欄の２桁目以降チェックを行います。
    /// </summary>
    private class GenericTextWatcher implements TextWatcher {

        /**
         * Only its id is read, to choose the flag index 0 to 3.
         */
        private final View view;
        /**
         * Ends true only when the last check found every flag true.
         */
        boolean entered_flag = false;
        boolean keycode_flag = false;     // IP address表示欄を２桁目以降選択状態でBackSpaceキーが入力された場合 on:true  off:false
        int current_length = 0;         // 変更前の桁数

        private GenericTextWatcher(View view) {
            this.view = view;
        }


        @Override
        public void onTextChanged(CharSequence str, int start, int before, int count) {
            // count 0 means characters were removed with nothing inserted, which sends
            // afterTextChanged into its deletion branch.
            if(count == 0){
                keycode_flag = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
            current_length = chars.toString().length();          // 変更前の桁数を記憶
        }

        @Override
        public void afterTextChanged(Editable str) {

            // IP address表示欄に値が入力された場合
            // 桁数の判定とUnderline表示の判定
            if(( str.toString().length() >= current_length ) && (keycode_flag == false)){
                // An UnderlineSpan, which input methods commonly attach to composing text, makes
                // the flag update wait until the text has no such span.
                boolean hasUnderlineSpan = false;
                Object spans[] = str.getSpans(0, str.length(), Object.class);
                if (spans != null) {
                    for (Object span : spans) {
                        if( span instanceof UnderlineSpan ) {
                            hasUnderlineSpan = true;
                            break;
                        }
                    }
                }

                // ２桁目以降の時の処理
                if(!hasUnderlineSpan){
                    // TextView表示欄の値が空白の場合のチェックフラグをfalseにする
                    if(str.toString().equals("")){

                        // Text that is still empty after a non-deleting change clears this field's
                        // flag.
                        switch (view.getId()) {
                        case R.id.ctrlAddress1:
                            gAddressTxtChkFlg[0] = false;
                            break;
                        case R.id.ctrlAddress2:
                            gAddressTxtChkFlg[1] = false;
                            break;
                        case R.id.ctrlAddress3:
                            gAddressTxtChkFlg[2] = false;
                            break;
                        case R.id.ctrlAddress4:
                            gAddressTxtChkFlg[3] = false;
                            break;
                        }
                    }

                    // TextView表示欄の値が入力されている場合のチェックフラグをtrueにする
                    else {
                        switch (view.getId()) {
                        case R.id.ctrlAddress1:
                            gAddressTxtChkFlg[0] = true;
                            break;
                        case R.id.ctrlAddress2:
                            gAddressTxtChkFlg[1] = true;
                            break;
                        case R.id.ctrlAddress3:
                            gAddressTxtChkFlg[2] = true;
                            break;
                        case R.id.ctrlAddress4:
                            gAddressTxtChkFlg[3] = true;
                            break;
                        }
                    }
                    // 全てのTextViewが入力されているか(=全てのチェックフラグがTrueになっているか)チェック
                    for (Boolean aGAddressTxtChkFlg : gAddressTxtChkFlg) {
                        // Example: flags {true, true, false, true} stop at index 2 and disable OK;
                        // all four true leaves entered_flag true and enables OK.
                        if (!aGAddressTxtChkFlg) {
                            entered_flag = false;
                            changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            break;
                        } else {
                            entered_flag = true;
                        }
                    }
                    if(entered_flag){
                        changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            }

            // キーコードが入力された場合（BackSpaceなど）
            else{
                // The flag is reset here so the next insertion goes through the main branch again.
                keycode_flag = false;
                // Only clearing the field to empty drops its flag; shortening "192" to "19" leaves
                // the flag and OK unchanged.
                if(str.toString().equals("")){

                    switch (view.getId()) {
                    case R.id.ctrlAddress1:
                        gAddressTxtChkFlg[0] = false;
                        break;
                    case R.id.ctrlAddress2:
                        gAddressTxtChkFlg[1] = false;
                        break;
                    case R.id.ctrlAddress3:
                        gAddressTxtChkFlg[2] = false;
                        break;
                    case R.id.ctrlAddress4:
                        gAddressTxtChkFlg[3] = false;
                        break;
                    }
                    // An empty octet always disables OK, whatever the other fields hold.
                    changeConnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

        }
    }

}
