/*
 * Shows the operation-manual browser: a two-tab ViewPager2 of ManualPageFragment pages (tab 0 an
 * "ORDER" list, tab 1 a list filtered by group), with language and group spinners. The language
 * index, group index and a recent-document history are kept in the "manual" SharedPreferences.
 * There is one history for "manual_list.csv" and one for "manual_list_r50ia.csv";
 * ManualUtil.getUseManual() picks which one is active. Pages register themselves in pagerMap, and
 * the spinner listeners reach them through it to rebuild their lists. When both CSVs exist, a
 * background thread deletes PDFs that no CSV lists, then repairs history entries on the main
 * thread.
 */
package jp.co.obbetro.robot.tablettp.manual;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obbetro.robot.tablettp.CustomSpinner;
import jp.co.obbetro.robot.tablettp.ProgressPopupProcess;
import jp.co.obbetro.robot.tablettp.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ManualListFragment extends Fragment {
    /**
     * Spinner position 0 to 4, turned into a language code by getManualLangCode; persisted as
     * LANG_INDEX with a default of 0.
     */
    private int gManualLangIndex; //言語選択保持変数
    /**
     * Group spinner position; getGroupCode maps 0 to the history view. Persisted as GROUP_INDEX
     * with a default of 1.
     */
    private int gManualGroupIndex; //グループ選択保持変数
    private List<String> tabTitleList;
    private ViewPager2 viewPager;
    /**
     * Keyed by tab position 0 or 1. createFragment and addPagerInstance fill it, and
     * delPagerInstance removes entries, so a page may be absent and every reader null-checks.
     */
    private SparseArrayCompat<Fragment> pagerMap; //各tabのpage情報
    private ViewPager2.OnPageChangeCallback pagerChangeEvent;
    //R-30iB Plus 操作説明書にてSpinner「履歴」を選択時に表示される項目と「戻る」ボタンを押下時に表示される履歴データ保持用変数
    private Map<String, String> gHistManualDataMapR30iBPlus = null;
    /**
     * Each pair is a map from PDF file name to document name plus a most-recent-first list of the
     * same file names, capped at 10 entries by addHistoryData.
     */
    private LinkedList<String> gHistManualIndexListR30iBPlus = null;
    //R-50iA操作説明書にてSpinner「履歴」を選択時に表示される項目と「戻る」ボタンを押下時に表示される履歴データ保持用変数
    private Map<String, String> gHistManualDataMapR50iA = null;
    private LinkedList<String> gHistManualIndexListR50iA = null;
    /**
     * Set only while updateList's progress popup is showing; the delayed close sets it back to
     * null.
     */
    private ProgressPopupProcess progressPopup = null;

    //ライフサイクル ------------------------------------------------------------------------------
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_list_frame, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Fragment only marks this fragment as handling its own menu; the interesting setup is the
        // order of steps below.
        super.onViewCreated(view, savedInstanceState);
        // Picks the list for the controller version before any page reads it.
        ManualUtil.setUseManual(ManualUtil.getInternalManualPath(requireContext()));
        tabTitleList = new ArrayList<>();
        tabTitleList.add(getResources().getString(R.string.manual_screen_sub_title1));
        tabTitleList.add(getResources().getString(R.string.manual_screen_sub_title2));
        // Must exist before the adapter is attached, because createFragment writes each new page
        // into it.
        pagerMap = new SparseArrayCompat<>(tabTitleList.size());
        //保存されている言語選択の読込
        loadManualLangIndex();
        //保存されているグループ選択の読込
        loadManualGroupIndex();
        //保存されているジャンル履歴の読込
        loadManualHistory("manual_list.csv");
        //保存されているジャンル履歴の読込(R-50iA操作説明書)
        loadManualHistory("manual_list_r50ia.csv");
        //表示viewPager2
        viewPager = view.findViewById(R.id.pager);
        //ページ遷移リスナーの作成
        setPagerChangeEvent();
        // Registered before the adapter so the first page selection also sets the visibility of
        // the group spinner.
        viewPager.registerOnPageChangeCallback(pagerChangeEvent);
        ManualPageAdapter pageAdapter = new ManualPageAdapter(this);
        viewPager.setAdapter(pageAdapter);
        //タブレイアウトの作成
        TabLayout tabs = view.findViewById(R.id.tabs);
        // Tab labels come from tabTitleList by position, so its order must match the page order
        // the adapter uses.
        new TabLayoutMediator(tabs, viewPager, (tab, position) -> tab.setText(tabTitleList.get(position))).attach();
        //言語設定のspinner
        makeLangSpinner();
        //終了ボタン
        Button buttonExit = view.findViewById(R.id.buttonExit);
        buttonExit.setOnClickListener(v -> exitManualList());

        //R-30iB Plus操作説明書とR-50iA操作説明書が両方存在している場合、CSVに登録されていないPDFを削除する
        String internalPath = ManualUtil.getInternalManualPath(requireContext());
        File r30iBPlusCsv = new File(internalPath + "manual_list.csv");
        File r50iACsv = new File(internalPath + "manual_list_r50ia.csv");
        // Cleanup runs only when both CSVs are present; filesDelete then reads every .csv in the
        // folder, so a PDF is kept if any list names it.
        if (r30iBPlusCsv.exists() && r50iACsv.exists()) {
            FilenameFilter filter = (file, str) -> str.endsWith("csv");
            //フォルダ以下の全csvファイルを抽出
            filesDelete(new File(internalPath).listFiles(filter));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback registered in onViewCreated, so the pager no longer calls into
        // this fragment.
        viewPager.unregisterOnPageChangeCallback(pagerChangeEvent);
    }
    //ライフサイクル ------------------------------------------------------------------------------

    //ページ遷移イベント --------------------------------------------------------------------------
    private void setPagerChangeEvent() {
        pagerChangeEvent = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Log.i("ManualList", "onPageSelected: " + position);
                super.onPageSelected(position);
                // Only the group tab uses the group label and spinner. INVISIBLE hides them but
                // keeps their layout space, so the tab area does not shift when switching pages.
                switch (position) {
                    case 0:
                        requireView().findViewById(R.id.tabAreaText).setVisibility(View.INVISIBLE);
                        requireView().findViewById(R.id.spinnerGroup).setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        requireView().findViewById(R.id.tabAreaText).setVisibility(View.VISIBLE);
                        requireView().findViewById(R.id.spinnerGroup).setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
    }
    //ページ遷移イベント --------------------------------------------------------------------------

    //言語選択spinner -----------------------------------------------------------------------------
    private void makeLangSpinner() {
        // The dropdown rows get the white-on-blue highlight for the saved language, while the
        // closed spinner uses R.layout.spinner_item.
        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(requireContext(), R.layout.spinner_item, ManualConst.LANG_SELECT_ITEM) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(requireContext());
                    convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }
                setCustomTextView((TextView) convertView, position);
                return convertView;
            }

            private void setCustomTextView(TextView view, int position) {
                view.setText(super.getItem(position));
                // Highlights the row matching gManualLangIndex; other rows keep the dropdown
                // layout's default colours.
                if (position == gManualLangIndex) {
                    int vividWhite = ContextCompat.getColor(requireContext(), R.color.white);
                    int vividBlue = ContextCompat.getColor(requireContext(), R.color.vivid_blue);
                    view.setTextColor(vividWhite);
                    view.setBackgroundColor(vividBlue);
                }
            }
        };
        Spinner spinner = requireView().findViewById(R.id.spinnerLang);
        spinner.setAdapter(langAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores and saves the choice first, because getManualLangCode and
                // makeGroupSpinner below read gManualLangIndex.
                gManualLangIndex = position;
                saveManualLangIndex(position);
                ManualPageFragment orderFragment = (ManualPageFragment) pagerMap.get(0);
                if (orderFragment != null) {
                    // Reloads the order tab in the new language; the boolean from getManualList is
                    // passed on as the display flag.
                    orderFragment.makeManualListData(orderFragment.getManualList("ORDER", getManualLangCode(gManualLangIndex)), "ORDER");
                }
                //部品タブをクリアする
                ManualPageFragment partFragment = (ManualPageFragment) pagerMap.get(1);
                if (partFragment != null) {
                    // The group tab is only cleared here; makeGroupSpinner rebuilds the group
                    // items for the new language, and the group listener reloads the list when it
                    // is triggered.
                    partFragment.clearManualList();
                }
                // 言語切替時にグループ選択スピナーを再作成・描画する
                makeGroupSpinner();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Restores the saved language; a value outside 0 to 4 would give no language code.
        spinner.setSelection(gManualLangIndex);
    }

    private void makeGroupSpinner() {
        String lang = getManualLangCode(gManualLangIndex);
        List<String> groupSelectItems;
        // Each language code has its own localized group item list; with an unmatched code, the
        // method returns without touching the group spinner.
        switch (lang) {
            case "CM":
                groupSelectItems = ManualConst.GROUP_SELECT_ITEM_CM;
                break;
            case "JA":
                groupSelectItems = ManualConst.GROUP_SELECT_ITEM_JA;
                break;
            case "EN":
                groupSelectItems = ManualConst.GROUP_SELECT_ITEM_EN;
                break;
            case "KO":
                groupSelectItems = ManualConst.GROUP_SELECT_ITEM_KO;
                break;
            case "RU":
                groupSelectItems = ManualConst.GROUP_SELECT_ITEM_RU;
                break;
            default:
                return;
        }
        // Same dropdown highlighting as the language spinner, but keyed to gManualGroupIndex.
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(requireContext(), R.layout.spinner_item, groupSelectItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }
                setCustomTextView((TextView) convertView, position);
                return convertView;
            }

            private void setCustomTextView(TextView view, int position) {
                view.setText(super.getItem(position));
                if (position == gManualGroupIndex) {
                    int vividWhite = ContextCompat.getColor(requireContext(), R.color.white);
                    int vividBlue = ContextCompat.getColor(requireContext(), R.color.vivid_blue);
                    view.setTextColor(vividWhite);
                    view.setBackgroundColor(vividBlue);
                }
            }
        };
        CustomSpinner spinner = requireView().findViewById(R.id.spinnerGroup);
        spinner.setAdapter(groupAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ManualPageFragment manualFragment = (ManualPageFragment) pagerMap.get(1);
                if (manualFragment != null) {
                    // Skips the reload when a list is already shown and the same non-history group
                    // is picked again, such as when setSelection re-fires the current position.
                    // Position 0 (history) is always redrawn.
                    if (manualFragment.getDisplayedListCnt() != 0 && position != 0 && position == gManualGroupIndex) {
                        return;
                    }
                    // The index is stored before getGroupCode, which reads the field rather than
                    // the position argument.
                    gManualGroupIndex = position;
                    saveManualGroupIndex(position);
                    String gName = getGroupCode();
                    if (gName != null) {
                        //履歴表示時はリスト取得を行わない
                        boolean display = position == 0 || manualFragment.getManualList(gName, getManualLangCode(gManualLangIndex));
                        manualFragment.makeManualListData(display, gName);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spinner.setSelection(gManualGroupIndex);
    }

    private String getGroupCode() {
        // Positions follow the group spinner: 0 is the history view, 2 to 4 are SW, HW and MECH,
        // and any other index gives null, which callers treat as "do nothing".
        switch (gManualGroupIndex) {
            case 0:
                return "HIST";
            case 1:
                return "";
            case 2:
                return "SW";
            case 3:
                return "HW";
            case 4:
                return "MECH";
        }
        return null;
    }

    //履歴データの取得
    public Map<String, String> getHistDataMap(){
        // Selects the history pair by the CSV currently in use; any value other than
        // "manual_list_r50ia.csv" falls back to the "manual_list.csv" history.
        return ManualUtil.getUseManual().equals("manual_list_r50ia.csv") ? gHistManualDataMapR50iA : gHistManualDataMapR30iBPlus;
    }
    public LinkedList<String> getHistIndexList(){
        // Uses the same choice as getHistDataMap, so the map and the list always come from the
        // same pair.
        return ManualUtil.getUseManual().equals("manual_list_r50ia.csv") ? gHistManualIndexListR50iA : gHistManualIndexListR30iBPlus;
    }

    //履歴データの追加
    public void addHistoryData(String docName, String fileName) {
        // Assumes both history structures were created by loadManualHistory; addHistoryData does
        // not null-check them.
        boolean isR50iA = ManualUtil.getUseManual().equals("manual_list_r50ia.csv");
        Map<String, String> historyMap = isR50iA ? gHistManualDataMapR50iA : gHistManualDataMapR30iBPlus;
        LinkedList<String> historyIndexList = isR50iA ? gHistManualIndexListR50iA : gHistManualIndexListR30iBPlus;
        // Putting an existing file name again replaces its document name without adding a new key.
        historyMap.put(fileName, docName);
        int index = historyIndexList.indexOf(fileName);
        // A repeated file is moved to the front instead of being listed twice, so the list holds
        // distinct names in most-recent-first order.
        if (index != -1) {
            historyIndexList.remove(index);
        }
        historyIndexList.addFirst(fileName);

        // Keeps at most 10 entries: adding an 11th distinct file removes the last, oldest name
        // from the list and its key from the map, leaving both at 10.
        if (historyIndexList.size() > 10) {
            String deleteIndex = historyIndexList.removeLast();
            historyMap.remove(deleteIndex);
        }
    }
    //言語選択spinner -----------------------------------------------------------------------------

    //その他 --------------------------------------------------------------------------------------
    //表示しているページインスタンスを登録
    public void addPagerInstance(Fragment frag, int position) {
        // putIfAbsent keeps the instance already stored for that position, such as the one
        // createFragment put there.
        pagerMap.putIfAbsent(position, frag);
    }

    //表示しているページインスタンスを削除
    public void delPagerInstance(int position) {
        pagerMap.remove(position);
    }

    //操作説明書の一覧を閉じる
    public void exitManualList() {
        // Closes the list by popping the back stack of the parent fragment manager.
        getParentFragmentManager().popBackStack();
    }

    //その他 --------------------------------------------------------------------------------------

    //共有データ ----------------------------------------------------------------------------------
    private void saveManualLangIndex(int index) {
        SharedPreferences sharedPref = requireContext().getSharedPreferences("manual", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("LANG_INDEX", index);
        // apply() writes asynchronously; the in-memory field has already been updated by the
        // caller.
        editor.apply();
    }

    private void loadManualLangIndex() {
        SharedPreferences sharedPref = requireContext().getSharedPreferences("manual", Context.MODE_PRIVATE);
        // Defaults to 0, which getManualLangCode maps to EN.
        gManualLangIndex = sharedPref.getInt("LANG_INDEX", 0);
    }

    private void saveManualGroupIndex(int index) {
        SharedPreferences sharedPref = requireContext().getSharedPreferences("manual", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("GROUP_INDEX", index);
        editor.apply();
    }

    private void loadManualGroupIndex() {
        SharedPreferences sharedPref = requireContext().getSharedPreferences("manual", Context.MODE_PRIVATE);
        // Defaults to 1, the first group after the history entry.
        gManualGroupIndex = sharedPref.getInt("GROUP_INDEX", 1);
    }

    public void saveManualHistory(String fileName) {
        Map<String, String> historyMap;
        LinkedList<String> historyIndexList;
        String historyName;
        // Any name other than "manual_list_r50ia.csv" is saved under HISTORY_MAP.
        if (fileName.equals("manual_list_r50ia.csv")) {
            historyMap = gHistManualDataMapR50iA;
            historyIndexList = gHistManualIndexListR50iA;
            historyName = "HISTORY_MAP_R50iA";
        } else {
            historyMap = gHistManualDataMapR30iBPlus;
            historyIndexList = gHistManualIndexListR30iBPlus;
            historyName = "HISTORY_MAP";
        }
        // Nothing is written when either structure is null or empty, so any value already stored
        // under that key stays as it is.
        if (historyMap == null || historyIndexList == null || historyMap.size() == 0 || historyIndexList.size() == 0) {
            return;
        }
        JSONObject historyJson = new JSONObject();
        // Stored as one JSON string with "map" holding file name to document name and "mapIndex"
        // holding the ordered list; loadManualHistory reads these same two keys.
        historyJson.put("map", historyMap);
        historyJson.put("mapIndex", historyIndexList);
        String historyStr = historyJson.toJSONString();
        SharedPreferences sharedPref = requireContext().getSharedPreferences("manual", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(historyName, historyStr);
        editor.apply();
    }

    private void loadManualHistory(String fileName) {
        String historyName = fileName.equals("manual_list_r50ia.csv") ? "HISTORY_MAP_R50iA" : "HISTORY_MAP";
        SharedPreferences sharedPref = requireContext().getSharedPreferences("manual", Context.MODE_PRIVATE);
        String historyStr = sharedPref.getString(historyName, null);
        // With nothing stored, the history starts empty; LinkedHashMap keeps the map's keys in
        // insertion order.
        if (historyStr == null) {
            if (fileName.equals("manual_list_r50ia.csv")) {
                gHistManualDataMapR50iA = new LinkedHashMap<>();
                gHistManualIndexListR50iA = new LinkedList<>();
            } else {
                gHistManualDataMapR30iBPlus = new LinkedHashMap<>();
                gHistManualIndexListR30iBPlus = new LinkedList<>();
            }
            return;
        }
        JSONParser parser = new JSONParser();
        // The factory makes json-simple build LinkedHashMap and LinkedList, so the key order and
        // the types cast to below survive the round trip.
        final ContainerFactory containerFactory = new ContainerFactory() {
            @Override
            public Map<String, String> createObjectContainer() {
                return new LinkedHashMap<>();
            }

            @Override
            public LinkedList<String> creatArrayContainer() {
                return new LinkedList<>();
            }
        };
        try {
            JSONObject historyJson = (JSONObject) parser.parse(historyStr);
            if (fileName.equals("manual_list_r50ia.csv")) {
                // The "map" and "mapIndex" values are turned back into JSON text and parsed again
                // with the factory, so the fields get the ordered containers instead of the
                // parser's defaults.
                gHistManualDataMapR50iA = (Map<String, String>) parser.parse(historyJson.get("map").toString(), containerFactory);
                gHistManualIndexListR50iA = (LinkedList<String>) parser.parse(historyJson.get("mapIndex").toString(), containerFactory);
            } else {
                gHistManualDataMapR30iBPlus = (Map<String, String>) parser.parse(historyJson.get("map").toString(), containerFactory);
                gHistManualIndexListR30iBPlus = (LinkedList<String>) parser.parse(historyJson.get("mapIndex").toString(), containerFactory);
            }
        } catch (ParseException e) {
            // On a parse error the fields keep their previous values, which are still null if this
            // is the first load.
            e.printStackTrace();
        }
    }
    //共有データ ----------------------------------------------------------------------------------

    // 最新のリストに更新する
    public void updateList(){
        String path = ManualUtil.getInternalManualPath(requireContext());
        // Re-reads which CSV is in use before anything else, so the history loaded and the lists
        // rebuilt below match the current files.
        ManualUtil.setUseManual(path);
        // R-50iA操作説明書が存在しない場合は更新しない
        File file = new File(path + "manual_list_r50ia.csv");
        // Without "manual_list_r50ia.csv" the method returns before the popup or any list refresh.
        if(!file.exists()){
            return;
        }
        //保存されているジャンル履歴の読込
        loadManualHistory(ManualUtil.getUseManual());
        // 進捗表示用ポップアップを表示する
        progressPopup = ProgressPopupProcess.newInstance(getResources().getString(R.string.manual_list_updating));
        progressPopup.show(requireActivity().getSupportFragmentManager(), "updateManualList");
        //これから表示するリスト(order No)の更新
        ManualPageFragment orderFragment = (ManualPageFragment) pagerMap.get(0);
        if (orderFragment != null) {
            orderFragment.makeManualListData(orderFragment.getManualList("ORDER", getManualLangCode(gManualLangIndex)), "ORDER");
        }
        // リストの更新
        ManualPageFragment partFragment = (ManualPageFragment) pagerMap.get(1);
        if (partFragment != null) {
            String gName = getGroupCode();
            if (gName != null) {
                // As in the group listener, history (index 0) short-circuits to true and skips
                // getManualList.
                partFragment.makeManualListData(gManualGroupIndex == 0 || partFragment.getManualList(gName, getManualLangCode(gManualLangIndex)), gName);
            }
        }
        // 1秒後に進捗表示用ポップアップを閉じる
        Handler handler = new Handler(Looper.getMainLooper());
        // The popup stays up for a fixed 1000 ms on the main looper, not until the list work
        // finishes; the list calls above run before this post.
        handler.postDelayed(() -> {
            progressPopup.cancelPopup();
            progressPopup = null;
        }, 1000);
    }

    /**
     * ストレージ上のPDF削除メソッド
     * CSVファイルを読み込みData[4](格納名)を抽出
     * CSVに登録されていないPDFをFile.delete()し、ジャンル履歴を更新する
     */
    private void filesDelete(@NonNull File[] fileList) {
        // File reading and deleting run on a new thread; only the history update is posted back to
        // the main thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.i("ManualList", "ManualListFragment filesDelete" + Thread.currentThread());
                //CSVファイルから登録されているのPDFファイル名を抽出
                Set<String> filesContainSet = createHashSet(fileList);
                //不要なPDFファイルを削除
                deleteManual(filesContainSet);
                //ジャンル履歴の更新
                // Posted to the main thread: it edits the history fields and may rebuild the shown list.
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateHistory(gHistManualDataMapR30iBPlus, gHistManualIndexListR30iBPlus, "manual_list.csv");
                    updateHistory(gHistManualDataMapR50iA, gHistManualIndexListR50iA, "manual_list_r50ia.csv");
                });
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Reads each CSV in turn and adds the fifth column (index 4) of every data row to one shared
     * set. An error in one file is logged and the loop moves on to the next file.
     */
    private Set<String> createHashSet(@NonNull File[] files) {
        Set<String> filesContainSet = new HashSet<>();
        for (File each : files) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(each);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);
                String line;
                /* CSVファイル読込
                 * 1行目はヘッダなので省く
                 */
                for (int i = 0; (line = br.readLine()) != null; i++) {
                    // The first line is the header: it is only checked for at least five
                    // comma-separated fields, logged if short, and never added to the set.
                    if (i == 0) {
                        String[] parts = line.split(",");
                        if (parts.length < 5)
                            Log.i("[Manual list]", "Not enough columns in csv header.");
                        continue;
                    }
                    //CSVファイル読込
                    String[] manualInfoStr = ManualUtil.splitLineWithComma(line);
                    // Rows with fewer than five fields are skipped. For a row whose fifth field is
                    // "X.pdf", "X.pdf" is added and any PDF with that exact name is kept.
                    if (manualInfoStr.length >= 5) {
                        filesContainSet.add(manualInfoStr[4]);
                    }
                }
            } catch (FileNotFoundException | UnsupportedEncodingException e) {
                Log.e("[Manual list file or encode err]", Objects.requireNonNull(e.getLocalizedMessage()));
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("[Manual list io err]", Objects.requireNonNull(e.getLocalizedMessage()));
                e.printStackTrace();
            } finally {
                // Each stream is closed in the finally block, so it is released whether reading
                // succeeded or failed.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    Log.e("[Manual list close err]", Objects.requireNonNull(e.getLocalizedMessage()));
                }
            }
        }
        return filesContainSet;
    }

    private void deleteManual(Set<String> filesContainSet) {
        // Matches names ending in "pdf" in the internal manual folder only; subfolders are not
        // searched.
        FilenameFilter pdfFilter = (file, str) -> str.endsWith("pdf");
        File[] files = new File(ManualUtil.getInternalManualPath(requireContext())).listFiles(pdfFilter);
        // listFiles returns null when the folder is missing or cannot be read; nothing is deleted
        // then.
        if (files == null) {
            return;
        }
        //CSVファイルに登録されているPDFファイル名と検索を掛けて差集合のPDFを削除
        for (File each : files) {
            // Matching is on the exact file name, so a PDF is removed unless a CSV lists it under
            // that name.
            if (!filesContainSet.contains(each.getName())) {
                each.delete();
            }
        }
    }

    /**
     * Repairs a history after old PDFs were removed, swapping each missing file for a file whose
     * name starts with the same prefix.
     */
    private void updateHistory(Map<String, String> historyMap, LinkedList<String> historyIndexList, String fileName) {
        if (historyMap == null || historyIndexList == null) {
            return;
        }
        Map<String, String> newHistoryMap = new LinkedHashMap<>();
        boolean replaced = false;
        // The lazy group ending before the first "_" is the prefix: for "ABC_01.pdf" it is "ABC".
        Pattern startChars = Pattern.compile("(^.*?)(?=_)");
        String internalPath = ManualUtil.getInternalManualPath(requireContext());
        // A new LinkedHashMap is built in the old key order, because a renamed key cannot be
        // swapped in place; the index list, by contrast, is edited in place.
        for (String index : historyMap.keySet()) {
            if (!new File(internalPath + index).exists()) {
                //ファイルが存在しない場合、先頭が同じ名前のファイルに置き換える
                Matcher match = startChars.matcher(index);
                if (match.find()) {
                    String targetPrefix = match.group();
                    FilenameFilter prefixFilter = (file, str) -> {
                        return str.startsWith(targetPrefix);
                    };
                    File[] updatedFile = new File(internalPath).listFiles(prefixFilter);
                    // File.listFiles gives no fixed order, so when several files share the prefix,
                    // which one becomes updatedFile[0] is not defined. With no match, the old
                    // entry is kept.
                    if (updatedFile != null && updatedFile.length > 0) {
                        replaced = true;
                        // Replaces the name at the same position, so the order of the
                        // most-recent-first list is kept.
                        historyIndexList.set(historyIndexList.indexOf(index), updatedFile[0].getName());
                        newHistoryMap.put(updatedFile[0].getName(), historyMap.get(index));
                    } else {
                        newHistoryMap.put(index, historyMap.get(index));
                    }
                }
            } else {
                newHistoryMap.put(index, historyMap.get(index));
            }
        }

        // Only a replacement triggers saving; when every file still exists, the fields and
        // preferences are left as they are.
        if (replaced) {
            if (fileName.equals("manual_list_r50ia.csv")) {
                gHistManualDataMapR50iA = newHistoryMap;
            } else {
                gHistManualDataMapR30iBPlus = newHistoryMap;
            }
            saveManualHistory(fileName);
            // Reloading replaces both fields with freshly parsed copies of what was just saved.
            loadManualHistory(fileName);
            // The shown list is only refreshed when the history just repaired belongs to the CSV
            // in use.
            if (!fileName.equals(ManualUtil.getUseManual())) {
                return;
            }
            ManualPageFragment partFragment = (ManualPageFragment) pagerMap.get(1);
            if (partFragment != null) {
                // The group tab is redrawn only when it shows the history (group 0); other group
                // lists do not depend on the history.
                if (gManualGroupIndex != 0) {
                    return;
                }
                String gName = getGroupCode();
                if (gName != null) {
                    partFragment.makeManualListData(true, gName);
                }
            }
        }
    }

    private String getManualLangCode(int index) {
        String lang = null;
        // Spinner positions map in order to EN, JA, CM, KO and RU; any other index returns null.
        switch (index) {
            case 0:
                lang = "EN";
                break;
            case 1:
                lang = "JA";
                break;
            case 2:
                lang = "CM";
                break;
            case 3:
                lang = "KO";
                break;
            case 4:
                lang = "RU";
                break;
        }
        return lang;
    }

    //ViewPager2 ----------------------------------------------------------------------------------
    private class ManualPageAdapter extends FragmentStateAdapter {
          public ManualPageAdapter(Fragment fa) {
              super(fa);
          }

          @NonNull
          @Override
          public Fragment createFragment(int position) {
              // ViewPager2 calls this when it needs a page, including again after a page was
              // dropped, so pagerMap always ends up holding the newest instance.
              Log.i("ManualList", "createFragment: " + position);
              Fragment frag = new ManualPageFragment();
              pagerMap.put(position, frag);
              Bundle bundle = new Bundle();
              bundle.putInt("Page", position);
              bundle.putString("Lang", getManualLangCode(gManualLangIndex));
              // Only the group tab (position 1 of the two) gets the group index and code; the
              // order tab gets just its page number and language.
              if (position != 0) {
                  bundle.putInt("Group", gManualGroupIndex);
                  bundle.putString("GroupCode", getGroupCode());
              }
              frag.setArguments(bundle);
              return frag;
          }

          @Override
          public int getItemCount() {
              // One page per tab title, so the page count stays equal to the number of tabs.
              return tabTitleList.size();
          }
    }
}
