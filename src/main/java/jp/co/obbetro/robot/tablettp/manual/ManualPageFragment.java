/*
 * Shows one pager page as a table of manuals and opens the tapped one as a PDF. onViewCreated
 * reads the page arguments. Page 0 lists manuals whose relation IDs match the controller order
 * info, and other pages list either the parent ManualListFragment's history or the CSV rows of one
 * group code. getManualList fills one of two LinkedHashMaps (file name to manual name) from the
 * current list CSV, and makeManualListData turns the chosen map into table rows. A tap highlights
 * the row, opens the file through FileProvider and records it in the parent's history.
 */
package jp.co.obbetro.robot.tablettp.manual;

import static jp.co.obbetro.robot.tablettp.manual.ManualConst.MANUAL_LIST_GROUP_HISTORY;
import static jp.co.obbetro.robot.tablettp.manual.ManualConst.MANUAL_LIST_GROUP_ORDER;
import static jp.co.obbetro.robot.tablettp.manual.ManualConst.MANUAL_LIST_TAG;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import jp.co.obbetro.robot.tablettp.CommonUtil;
import jp.co.obbetro.robot.tablettp.R;

/**
 * ViewPagerに設定するFragmentクラス
 */
public class ManualPageFragment extends Fragment {
    // 対応するページ数
    private int pagerNumber = 0;
    /**
     * File name to manual name for group or language pages, in CSV order; a repeated file name
     * keeps its first position but takes the last name read.
     */
    private Map<String, String> gManualDataMap = null;
    /**
     * Same layout as gManualDataMap but filled only for the ORDER page.
     */
    private Map<String, String> gRelManualDataMap = null;
    /**
     * Row highlighted by the last tap, kept so the next tap can restore its normal colors.
     */
    private View gSelectManual = null;

    public ManualPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_list_contens, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(MANUAL_LIST_TAG, "PageFragment onViewCreated");

        Bundle bundle = getArguments();
        // 自身のページ数取得
        // ※ページ数が0または不明な場合は関連付け付き
        if (bundle != null) {
            // Bundle.getInt yields 0 for a missing key, so a bundle without "Page" is treated as
            // the order page.
            pagerNumber = bundle.getInt("Page");
            String lang = bundle.getString("Lang");

            if (pagerNumber == 0) {
                boolean ret = getManualList(MANUAL_LIST_GROUP_ORDER, lang);
                makeManualListData(ret , MANUAL_LIST_GROUP_ORDER);
            } else {
                // Group 0 means history; ret is passed as true because that data is not read from
                // the CSV.
                if (bundle.getInt("Group") == 0) {
                    makeManualListData(true,MANUAL_LIST_GROUP_HISTORY);
                } else {
                    // GroupCode must be present here, because requireNonNull throws on null after
                    // getManualList has already returned false.
                    String type = bundle.getString("GroupCode");
                    boolean ret = getManualList(type, lang);
                    makeManualListData(ret, Objects.requireNonNull(type));
                }
            }
            // Only a view rebuilt from saved state re-registers this fragment with the parent
            // under its page number.
            if(savedInstanceState != null) {
                ((ManualListFragment) requireParentFragment()).addPagerInstance(this,pagerNumber);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ManualListFragment) requireParentFragment()).delPagerInstance(pagerNumber);
    }

    /**
     * マニュアルリストを取得<br>
     * 取得データは一度MapにてKey:=FileName,Value:=ManualNameとして保持
     *
     * @param csvGroup : マニュアルグループコード<br>
     *                 ORDER = 接続中コントローラオプション<br>
     *                 SW = ソフトウェア<br>
     *                 HW = 制御装置<br>
     *                 MECH = 機構部
     * @param csvLang  : 選択言語コード
     * @return true:成功、false:失敗
     */
    public boolean getManualList(String csvGroup, String csvLang) {
        boolean ret = false;
        // The path joins the manual folder and whichever list CSV ManualUtil.setUseManual last
        // chose (manual_list.csv by default).
        File csvFile = new File(ManualUtil.getInternalManualPath(this.requireContext()) + ManualUtil.getUseManual());

        // 指定言語Nullcheck
        if (csvLang == null || csvGroup == null) {
            return false;
        }

        // Without controller order info the ORDER page returns false and keeps its previous map.
        if (csvGroup.equals(MANUAL_LIST_GROUP_ORDER)) {
            if (CommonUtil.getCtrlOrderInfo() == null) {
                return false;
            }
            // 既存のMAPデータを破棄
            if (gRelManualDataMap != null) {
                gRelManualDataMap = null;
            }
        } else {
            // 既存のMAPデータを破棄
            if (gManualDataMap != null) {
                gManualDataMap = null;
            }
        }

        try {
            FileInputStream csv;
            InputStreamReader fin;
            BufferedReader br;
            String line;
            int line_no = 0;
            try {
                csv = new FileInputStream(csvFile);
                fin = new InputStreamReader(csv);
                br = new BufferedReader(fin);

                // csvグループがORDER=購入オプションの場合のみ別データ
                if (csvGroup.equals(MANUAL_LIST_GROUP_ORDER)) {
                    // A fresh map is created only after the file opened, so earlier rows never mix
                    // with this read.
                    gRelManualDataMap = new LinkedHashMap<>();
                } else {
                    gManualDataMap = new LinkedHashMap<>();
                }

                while ((line = br.readLine()) != null) {
                    // The header line is only checked for width and logged; it is never stored,
                    // even when it is short.
                    if (line_no == 0) {
                        /**
                         * 0行目はCSVファイルのカラム数チェックのみ行う<br>
                         * 5未満の場合はメッセージ出力<br>
                         * 5必要なカラム<br>
                         *  1.マニュアル名<br>
                         *  2.言語<br>
                         *  3.マニュアルグループ<br>
                         *  4.関連性IDリスト<br>
                         *  5.マニュアル格納ファイル名<br>
                         */
                        if (line.split(",").length < 5) {
                            Log.i("[Manual list]", "Not enough columns in csv header.");
                        }
                    } else {
                        // Commas inside double-quoted fields do not split the row; see
                        // ManualUtil.splitLineWithComma.
                        String[] contentsStr = ManualUtil.splitLineWithComma(line);

                        // カラム数5未満のCSV行はMap保持せず
                        if (contentsStr.length < 5) {
                            // The counter is advanced here because continue skips the increment at
                            // the end of the loop.
                            line_no++;
                            continue;
                        }
                        /**
                         * [マニュアル一覧CSVカラム説明]<br>
                         * Col1 : マニュアル名<br>
                         * Col2 : 言語<br>
                         * Col3 : マニュアルグループ<br>
                         * Col4 : 関連ID<br>
                         * Col5 : ファイル名<br>
                         */

                        switch (csvGroup) {
                            // The row needs a name, a language, relation IDs and a file name. The
                            // language match ignores case, and the IDs are separated by spaces.
                            // For example, column 4 "A01 B02" is added when the order info
                            // contains "B02". A second matching ID only puts the same key again.
                            case MANUAL_LIST_GROUP_ORDER:
                                if (!contentsStr[0].equals("")) {
                                    if (!contentsStr[1].equals("") && !contentsStr[3].equals("") && !contentsStr[4].equals("")) {
                                        if (!contentsStr[1].equalsIgnoreCase(csvLang)) {
                                            // This break leaves only the switch, so the line
                                            // counter is still advanced.
                                            break;
                                        }
                                        String[] relIdList = contentsStr[3].split(" ");
                                        for (String id : relIdList) {
                                            if (CommonUtil.getCtrlOrderInfo().contains(id)) {
                                                gRelManualDataMap.put(contentsStr[4], contentsStr[0]);
                                            }
                                        }
                                    }
                                }
                                break;
                            // An empty group code lists every group for the language, so the group
                            // column may be blank.
                            case "":
                                // グループ指定なしの場合は言語のみで判定
                                if (!contentsStr[0].equals("") && !contentsStr[1].equals("") && !contentsStr[4].equals("")) {
                                    if (contentsStr[1].equalsIgnoreCase(csvLang)) {
                                        gManualDataMap.put(contentsStr[4], contentsStr[0]);
                                    }
                                }
                                break;
                            // Other codes must match both language and group, ignoring case, so a
                            // CSV group "sw" is listed on the "SW" page.
                            default:
                                if (!contentsStr[0].equals("") && !contentsStr[1].equals("") && !contentsStr[2].equals("")
                                    && !contentsStr[4].equals("")) {
                                    if (contentsStr[1].equalsIgnoreCase(csvLang) &&
                                        contentsStr[2].equalsIgnoreCase(csvGroup)) {
                                        gManualDataMap.put(contentsStr[4], contentsStr[0]);
                                    }
                                }
                        }
                    }
                    line_no++;
                }
                // Success is set only after every line was read; an IOException from readLine
                // jumps to the outer catch with ret still false.
                ret = true;
            } catch (FileNotFoundException | UnsupportedEncodingException e) {
                Log.e("[Manual list file or encode err]", Objects.requireNonNull(e.getLocalizedMessage()));
                e.printStackTrace();
                return false;
            }
            csv.close();
            fin.close();
            br.close();
        } catch (IOException e) {
            Log.e("[Manual list io err]", Objects.requireNonNull(e.getLocalizedMessage()));
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 取得したマニュアルデータから一覧を作成
     */
    public void makeManualListData(boolean ret,  String group) {
        // The current row and its two text cells are reassigned on each loop pass.
        final TableRow[] tableRow = new TableRow[1];
        final TextView[] rowText = new TextView[2];
        final TableLayout tabLayout = requireView().findViewById(R.id.tableLayoutBody);
        Map<String, String> tmpMap;
        // The table is cleared first, so repeated calls never duplicate rows, and any early return
        // or false ret leaves it empty.
        clearManualList();

            if (group.equals(MANUAL_LIST_GROUP_ORDER)) {
                tmpMap = gRelManualDataMap;
            } else if (group.equals(MANUAL_LIST_GROUP_HISTORY)) {
                // The history comes from the parent; when it is null the table stays empty.
                tmpMap = ((ManualListFragment) requireParentFragment()).getHistDataMap();
                if (tmpMap == null) {
                    return;
                }
            } else {
                tmpMap = gManualDataMap;
            }

            // When the read failed or no map was filled, only the cleared table remains.
            if (tmpMap != null && ret == true) {
                int i = 0;

                // GUI表示
                for (String key : tmpMap.keySet()) {
                    tableRow[0] = (TableRow) getLayoutInflater().inflate(R.layout.manual_list_row_data, null);
                    rowText[0] = tableRow[0].findViewById(R.id.rowManualName);
                    rowText[1] = tableRow[0].findViewById(R.id.rowFileName);

                    // History rows take their order from the parent's index list: row i shows the
                    // i-th file name from that list. The list must therefore hold at least as many
                    // names as the map.
                    if (!group.equals(MANUAL_LIST_GROUP_HISTORY)) {
                        rowText[0].setText(tmpMap.get(key));
                        rowText[1].setText(key);
                    } else {
                        LinkedList<String> filenameList = ((ManualListFragment) requireParentFragment()).getHistIndexList();
                        rowText[0].setText(tmpMap.get(filenameList.get(i)));
                        rowText[1].setText(filenameList.get(i));
                    }

                    //奇数表示確認
                    if ((i + 1) % 2 == 0) {
                        int secondRowBg = ContextCompat.getColor(this.requireContext(), R.color.table_second_line);
                        rowText[0].setBackgroundColor(secondRowBg);
                        rowText[1].setBackgroundColor(secondRowBg);
                    }

                    // The row's position is its id; onClickManual uses its parity to restore the
                    // stripe color.
                    tableRow[0].setId(i);
                    tableRow[0].setOnClickListener(this::onClickManual);

                    Objects.requireNonNull(tabLayout).addView(tableRow[0], new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                    i++;
                }
            }

    }

    /**
     * マニュアルリストを空にする
     */
    public void clearManualList() {
        TableLayout tabLayout = requireView().findViewById(R.id.tableLayoutBody);
        if (tabLayout != null) {
            // Removing every child resets the row count that getDisplayedListCnt reports to 0.
            tabLayout.removeAllViews();
        }
    }

    /**
     * 表示中のリスト数を取得する<br>
     * @return 表示中のマニュアル一覧の行数
     */
    public int getDisplayedListCnt(){
        int cnt = 0;
        TableLayout tabLayout = requireView().findViewById(R.id.tableLayoutBody);
        if (tabLayout != null){
            // Each child is one manual row, so this equals the number of entries shown.
            cnt = tabLayout.getChildCount();
        }
        return cnt;
    }

    /**
     * タップしたPDFを検索し表示<br>
     *
     * @param vw : タップ対象のView(TableRow)
     */
    private void onClickManual(View vw) {
        TableRow tr = (TableRow)vw;
        TextView rcvText;
        // The column count of the tapped row is also used for the previous row; both come from the
        // same row layout.
        int colCnt = tr.getChildCount();

        if (gSelectManual != null) {
            TableRow prevRow = (TableRow)gSelectManual;
            int updateNumber = gSelectManual.getId();
            int bg;
            int textColor = ContextCompat.getColor(this.requireContext(), R.color.black);

            // The same parity rule as makeManualListData applies: id 1 returns to the shaded color
            // and id 0 returns to white.
            if ((updateNumber + 1) % 2 == 0) {
                bg = ContextCompat.getColor(this.requireContext(), R.color.table_second_line);
            } else {
                bg = ContextCompat.getColor(this.requireContext(), R.color.white);
            }
            for (int i = 0; i < colCnt; i++) {
                prevRow.getChildAt(i).setBackgroundColor(bg);
                rcvText = (TextView) prevRow.getChildAt(i);
                rcvText.setTextColor(textColor);
            }
        }
        gSelectManual = vw;
        int textColor = ContextCompat.getColor(this.requireContext(), R.color.white);
        int bg = ContextCompat.getColor(this.requireContext(), R.color.vivid_blue);

        for (int i = 0; i < colCnt; i++) {
            tr.getChildAt(i).setBackgroundColor(bg);
            rcvText = (TextView) tr.getChildAt(i);
            rcvText.setTextColor(textColor);
        }

        // The first cell is taken as the manual name and the second as the file name, matching the
        // order in the row layout.
        TextView docTV = (TextView) tr.getChildAt(0);
        TextView fileNameTV = (TextView) tr.getChildAt(1);
        pdfView(docTV.getText().toString(), fileNameTV.getText().toString());
    }

    /**
     * PDFをインテントで開く
     *
     * @param docName  : マニュアル名
     * @param FileName : PDFファイル名
     */
    private void pdfView(String docName, String FileName) {
        //PDFファイルを開く
        File dest = new File(ManualUtil.getInternalManualPath(this.requireContext()) + FileName);

        // A file missing from the manual folder shows a toast and is not added to history.
        if (!dest.exists()) {
            Toast.makeText(requireContext(), R.string.manual_none, Toast.LENGTH_SHORT).show();
        } else {
            // The authority must match the FileProvider declared in the app manifest, or
            // getUriForFile throws IllegalArgumentException.
            String AUTHORITY = requireContext().getPackageName() + ".provider";
            Uri pdfUri = FileProvider.getUriForFile(requireContext(), AUTHORITY, dest);
            // PDFファイルを開くインテントの作成
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(pdfUri, "application/pdf");
            // The viewer app receives a content URI, so it needs this read grant to open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // History is added and saved under the current list CSV name only after a viewer
                // activity was found.
                startActivity(intent);
                ((ManualListFragment)requireParentFragment()).addHistoryData(docName, FileName);
                ((ManualListFragment)requireParentFragment()).saveManualHistory(ManualUtil.getUseManual());
            } catch (ActivityNotFoundException e) {
                //PDFを開くアプリがデバイス上にない場合
                Toast.makeText(requireContext(), "There is no corresponding app for mime type application/pdf", Toast.LENGTH_LONG).show();
            }
        }
    }

}
