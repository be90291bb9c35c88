/*
 * Shows a folder hierarchy as a flat, indented RecyclerView list and lets the user expand,
 * collapse and select folders. Rows live in displayData in display order, each with a depth, and a
 * folder's visible descendants follow it as one contiguous run. getDirPath rebuilds a full path by
 * walking back to shallower rows, and removeDisplay drops such a run. Taps do not load folders:
 * they update row state and notify each FilerEventListener, which can answer by passing child rows
 * to addData or addDirData.
 */
package jp.co.obbetro.robot.tablettp.filer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;

import jp.co.obbetro.robot.tablettp.R;

public class FolderTreeAdapter extends RecyclerView.Adapter<FolderTreeAdapter.ViewHolder> {

    private final Context appContext;
    /**
     * Pixels of indent per tree level, since LinearLayout.LayoutParams widths are in pixels; a
     * level-3 row gets 150.
     */
    private static final int DEFAULT_INDENT_WIDTH = 50;
    /**
     * Visible rows in display order; each folder's visible descendants sit directly after it with
     * larger treeLevel values, which getDirPath, removeDisplay and the add methods rely on.
     */
    private LinkedList<TreeData> displayData = new LinkedList<>();
    /**
     * Path of the row last selected by a tap, or whatever setSelectedPath stored; empty until
     * then.
     */
    private String selectedPath = "";
    /**
     * While true, row taps report a MOVE_DIR error instead of selecting; icon taps still expand
     * and collapse.
     */
    private boolean disabledClick = false;
    /**
     * The given list is held, not copied, so listeners added to it later are notified too.
     */
    private final List<FilerEventListener> filerEvents;

    /**
     * 初期化
     * @param context　Activityのcontext
     */
    public FolderTreeAdapter(Context context, List<FilerEventListener> events) {
        super();
        appContext = context;
        this.filerEvents = events;
    }

    /**
     * フォルダツリーに表示フォルダのinterfaceを作成
     * @param path 追加フォルダのフルパス
     * @param position 追加先の表記位置
     */
    private void onDisplayAddTree(String path, int position) {
        // The adapter inserts nothing here; the child rows appear only when some caller passes
        // them to an add method.
        for (FilerEventListener listener : filerEvents) {
            listener.onDisplayAddTree(path, position);
        }
    }

    /**
     * フォルダツリーに非表示フォルダのinterfaceを作成
     * @param path　非表示フォルダのフルパス
     */
    private void onDisplayDelTree(String path) {
        for (FilerEventListener listener : filerEvents) {
            listener.onDisplayDelTree(path);
        }
    }

    /**
     * フォルダツリー内フォルダタッチ時のinterfaceを作成
     * @param path フルパス
     */
    private void onClickDir(String path) {
        for (FilerEventListener listener : filerEvents) {
            listener.onClickDir(path);
        }
    }
    private void onErrDirMove(){
        for (FilerEventListener listener : filerEvents) {
            listener.onError(FilerEventListener.ERROR_TYPE.MOVE_DIR);
        }
    }

    /**
     * コンテンツ領域のView作成
     * @param parent The ViewGroup into which the new View will be added after it is bound to an adapter position.
     * @param viewType This adapter doesn't use viewType
     * @return ViewHolder(viewObject)
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filer_tree_contents, parent, false);
        return (new ViewHolder(view));
    }

    /**
     * Viewヘルパに各データをセット
     * @param holder The ViewHolder which should be updated to represent the contents of the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //インデント
        int indentWidth = displayData.get(position).getTreeLevel() * DEFAULT_INDENT_WIDTH;
        // New params are set on every bind because a recycled holder may have last shown a row of
        // another depth.
        holder.indent.setLayoutParams(new LinearLayout.LayoutParams(indentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));  //フォルダ深さでインデントを付ける

        holder.tvIcon.setText(displayData.get(position).getIcon());
        holder.tvIcon.setVisibility(displayData.get(position).getIconVisibility());
        holder.tvName.setText(displayData.get(position).getName());

        // Both colors are reset on every bind so a recycled holder does not keep another row's
        // highlight.
        changeColor(holder,position);

        // The position is read at tap time with getBindingAdapterPosition, because inserts and
        // removals above the row shift it without a rebind.
        holder.tvIcon.setOnClickListener(v -> {
            //フォルダ開閉
            final int adapterPosition = holder.getBindingAdapterPosition();
            //不正アクセスガード
            if (adapterPosition < 0 || displayData.size() <= adapterPosition){ return;}

            final String icon = displayData.get(adapterPosition).getIcon();

            // The icon text doubles as the open state: the hide string means collapsed, so a tap
            // swaps it to expand and back.
            final String  changeIcon = icon.equals(appContext.getString(R.string.hide)) ?
                    appContext.getString(R.string.expand) : appContext.getString(R.string.hide);

            displayData.get(adapterPosition).setIcon(changeIcon);
            holder.tvIcon.setText(changeIcon);

            // On expand, listeners get the folder's path and the index just below it for its
            // children; on collapse they are told first, then the row's visible descendants are
            // removed here.
            if (changeIcon.equals(appContext.getString(R.string.expand))) {
                onDisplayAddTree(getDirPath(adapterPosition), adapterPosition + 1);
            } else {
                onDisplayDelTree(getDirPath(adapterPosition));
                removeDisplay(adapterPosition);
            }
        });

        holder.contentsView.setOnClickListener(v -> {
            // The error is reported before the position check, so it fires even for a stale
            // holder.
            if (disabledClick) { onErrDirMove(); return; }
            final int adapterPosition = holder.getBindingAdapterPosition();
            //不正アクセスガード
            if (adapterPosition < 0 || displayData.size() <= adapterPosition){ return;}

            if (displayData.get(adapterPosition).getSelected()) {
                return; //選択済みフォルダはreturn
            }

            // Clears the first selected row found; i ends as its index so that row can be redrawn
            // unhighlighted.
            int i = 0;
            for (TreeData data : displayData) {
                if (data.getSelected()) {
                    data.setSelected(false);
                    break;
                }
                i++;
            }
            displayData.get(adapterPosition).setSelected(true);
            selectedPath = getDirPath(adapterPosition);
            // Both rows are redrawn so onBindViewHolder runs changeColor for each.
            notifyItemChanged(i);               //選択解除した行
            notifyItemChanged(adapterPosition);          //選択した行

            // Listeners hear of the selection only after the adapter state and redraw requests are
            // done.
            onClickDir(selectedPath);
        });
    }

    @Override
    public int getItemCount() {
        return displayData.size();
    }

    /**
     * 選択・未選択にあわせて着色を変更
     * @param holder 着色行のViewHolder
     * @param position ViewHolderのindex
     */
    private void changeColor(ViewHolder holder, int position){
        final int blue = ContextCompat.getColor(appContext, R.color.vivid_blue);
        final int white = ContextCompat.getColor(appContext, R.color.white);
        final int black = ContextCompat.getColor(appContext, R.color.black);

        int backColor;
        int frontColor;

        if (displayData.get(position).getSelected()) {
            //選択色
            backColor = blue;
            frontColor = white;
        }
        else {
            // Color int 0 is fully transparent, so unselected rows show the list's own background.
            backColor = 0;
            frontColor = black;
        }
        holder.contentsView.setBackgroundColor(backColor);
        holder.tvName.setTextColor(frontColor);
    }

    /**
     * フルパスを取得
     * @param index フォルダツリーリストのindex
     * @return 指定位置のフルパス
     */
    private String getDirPath(int index){
        // Scans upward from index: each row shallower than the last ancestor found is the next
        // ancestor, and its name is prefixed with a slash. With rows root(0), a(1), b(2), c(1),
        // d(2), index 4 gives d, then c/d at index 3, skips b and a, and ends as root/c/d at index
        // 0.
        StringBuilder path= new StringBuilder();
        int treeLevel = displayData.get(index).getTreeLevel();

        path.append(displayData.get(index).getName());
        while (index >= 0) {
            if (treeLevel > displayData.get(index).getTreeLevel()) {
                treeLevel = displayData.get(index).getTreeLevel();
                path.insert(0, "/");
                path.insert(0, displayData.get(index).getName());
            }
            index--;
        }
        return path.toString();
    }

    /**
     * 選択行のアイコンの可視状態を変更し、展開中であれば子フォルダを非表示にする
     * @param visibility View.VISIBLE, View.INVISIBLEいずれか
     */
    public void hideCurrTree(int visibility){
        // If no row is selected the loop runs off the end with listIndex equal to the size, and
        // removeDisplay then returns without removing anything.
        int listIndex = 0;
        for (TreeData data : displayData) {
            if (!data.getSelected()) {  //選択行が見つかるまでcontinue
                listIndex++;
                continue;
            }
            // A selection that is not expanded has no visible children, so only its icon
            // visibility changes.
            if (!data.getIcon().equals(appContext.getString(R.string.expand))) {
                //展開状態でない場合はアイコンをINVISIBLE or VISIBLE
                data.setIconVisibility(visibility);
                notifyItemChanged(listIndex);
                return;
            }
            //子供のフォルダを持つ場合
            data.setIcon(appContext.getString(R.string.hide));
            data.setIconVisibility(visibility);
            notifyItemChanged(listIndex);
            break;
        }
        removeDisplay(listIndex);
    }

    /**
     * 子フォルダ階層のtreeLevelを幅にして子階層のリストを削除
     * @param index 削除する基準のindex
     */
    private void removeDisplay(int index){

        // Children exist only when the next row is deeper than the row at index.
        final int next = index + 1;
        if (next > (displayData.size() - 1)) {return;} //最後のitemだったら子供は無い

        final int treeLevel = displayData.get(index).getTreeLevel();
        final int nextLevel = displayData.get(next).getTreeLevel();

        if (treeLevel >= nextLevel) { return; }

        int removeIndex = next;

        // Removes the run after index whose rows are at least as deep as the first child; levels
        // 1,2,3,2,1 from index 0 remove the three rows before the last level-1 row.
        while (removeIndex < displayData.size() && displayData.get(removeIndex).getTreeLevel() >= nextLevel) {
            removeIndex++;
        }
        // Clearing the subList removes the range from displayData in one call, and removeIndex -
        // next is the number removed.
        displayData.subList(next, removeIndex).clear();

        notifyItemRangeRemoved(next, removeIndex - next);
    }

    //リストが完成状態にある場合はdisplayDataにそのまま代入し、Recyclerviewの表示を書き換える
    public void addAllData(LinkedList<TreeData> ttd){

        // The list object itself is adopted, so later changes made by this adapter also show in
        // the caller's list.
        this.displayData = ttd;
        notifyDataSetChanged();
    }
    public void addData(TreeData ttd) {

        displayData.add(ttd);
        notifyItemInserted(displayData.size() - 1);
    }
    //指定フォルダの子リストをフォルダツリーに挿入する
    public void addData(LinkedList<TreeData> ttd, String childPath, int idx) {

        // Fast path: if the row just above idx already has childPath as its full path, the
        // children go straight in at idx.
        final int viewIndex = idx - 1;
        if (displayData.size() > viewIndex && childPath.equals(getDirPath(viewIndex))){  //指定位置のパスが一致する場合
            displayData.addAll(idx, ttd);
            notifyItemRangeInserted(idx, ttd.size());
            return;
        }

        //パスに一致するフォルダのAdapterPositionを探し、displayDataに挿入
        final String[] dirs = childPath.split("/");

        int dirIndex = 0;
        int adapterIndex = 0;
        for (TreeData data: displayData) {
            // A row shallower than the next segment's level ends the matched folder's subtree.
            if (data.getTreeLevel() < dirIndex) { break; }
            //フォルダツリーのフルパスをdirsのdirIndex階層と照合
            if (data.getTreeLevel() == dirIndex && data.getName().equals(dirs[dirIndex])) {
                dirIndex++;
            }

            adapterIndex++;
            if (dirs.length - 1 < dirIndex) {
                break;
            }
        }

        // If any segment went unmatched the folder is not visible and nothing is inserted.
        if (dirIndex < dirs.length) { return; }

        //一致する場合は子リストを追加してRecyclerviewを更新
        displayData.addAll(adapterIndex, ttd);
        notifyItemRangeInserted(adapterIndex, ttd.size());

    }

    /**
     * フォルダリストにtreeDataを追加(選択フォルダの子リスト内で名前順に追加)
     * 選択フォルダが展開状態でない場合はリストに追加せず、アイコンが非表示であれば表示にする
     * @param ttd 追加するFolderTreeAdapterのTreeData
     */
    public void addDirData(TreeData ttd){

        // treeDepth stays -1 until the selected row is found; isFind then switches the loop to
        // searching the selection's subtree.
        int treeDepth = -1;
        int adapterIndex = 0;
        boolean isFind = false;

        for (TreeData data: displayData) {
            // Stops at the first direct child whose name sorts after the new one ignoring case, or
            // at the first row no deeper than the selection, which ends its subtree; grandchildren
            // are passed over. With children b and d, adding c lands before d.
            if (isFind &&
                    (data.getTreeLevel() == treeDepth + 1 && data.getName().compareToIgnoreCase(ttd.getName()) > 0 ||
                     data.getTreeLevel() <= treeDepth)){
                // The loop breaks right after the insert, so the for-each iterator never advances
                // over the changed list.
                displayData.add(adapterIndex, ttd);
                break;
            }else if (data.getSelected()) {
                // A collapsed selection gets no new row; its icon is only made visible so the
                // folder can be opened to show the entry.
                if (!data.getIcon().equals(appContext.getString(R.string.expand))) {  //選択フォルダが展開状態でなければリスト追加しない
                    if (data.getIconVisibility() == View.INVISIBLE) {
                        data.setIconVisibility(View.VISIBLE);
                        notifyItemChanged(adapterIndex);
                    }
                    return;
                }

                //以降は選択フォルダの子リスト内で追加位置を探す
                treeDepth = data.getTreeLevel();
                isFind = true;
            }
            adapterIndex++;
        }

        // No selected folder means there is nothing to add to.
        if (!isFind) { return; }
        //兄弟リストの最後に追加する場合はbreakせずに抜ける
        if (adapterIndex == displayData.size()) {
            displayData.add(ttd);
        }
        notifyItemRangeInserted(adapterIndex, 1);

    }

    public void setSelectedPath(String selectedPath){this.selectedPath = selectedPath;}
    public String getSelectedPath(){
        return this.selectedPath;
    }

    /** フォルダクリックを無効にする */
    public void setDisabledClick(boolean disabledClick){ this.disabledClick = disabledClick; }

    /**
     * Keeps only row 0 and marks it selected; every other row, with its selected flag, is dropped.
     */
    public void refreshSelectRoot(){
        final int prevSize = displayData.size();
        if(prevSize == 0){return;}
        //インデックス0を除いてdisplayDataをクリアし、ルートを選択状態にする
        displayData.subList(1,prevSize).clear();
        notifyItemRangeRemoved(1,prevSize-1);

        displayData.get(0).setSelected(true);
        notifyItemChanged(0);
    }

    /** 内部フォルダをクリアする */
    public void initViewArea(){
        // The size is read before clearing so the removal notice covers every former row.
        final int prevSize = displayData.size();
        displayData.clear();
        notifyItemRangeRemoved(0, prevSize);
    }
    /**
     * Holds the four views of one filer_tree_contents row, looked up once per inflated view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout contentsView;
        public final Space indent;
        public final TextView tvIcon;
        public final TextView tvName;

        public ViewHolder(View view) {
            super(view);
            contentsView = view.findViewById(R.id.filer_tree_contents);
            indent = view.findViewById(R.id.indent);
            tvIcon = view.findViewById(R.id.show_hide_event);
            tvName = view.findViewById(R.id.folder_name);

        }
    }
}
