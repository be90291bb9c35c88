/*
 * Backs a RecyclerView of file rows held in a list of FileData, and tracks which rows are selected
 * along with an operation mode. A tap toggles a row's flag, keeps the selected count in step and
 * moves the mode between NORMAL and SELECT; in COPY_FROM or COPY_TO a tap only raises a
 * SELECT_FILE error. Count, mode and error events go to each listener in the list given at
 * construction. Callers switch copy modes through changeMode, which redraws rows but notifies no
 * listener.
 */
package jp.co.obbetro.robot.tablettp.filer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;

import jp.co.obbetro.robot.tablettp.CommonConst;
import jp.co.obbetro.robot.tablettp.R;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {
  private final Context appContext;
  private final List<FilerEventListener> filerEvents;
  private LinkedList<FileData> displayData;
  /**
   * Decides how taps are handled and whether selected rows are highlighted; read on every click
   * and every bind.
   */
  private CommonConst.FILE_OPE_MODE currMode; // Operation mode
  /**
   * Should equal the number of rows whose flag is set; taps and chgItemSelectAll keep it in step,
   * while addAllData takes it from the caller unchecked.
   */
  private int selectedCnt;        // Number of selected files
  
  public FileListAdapter(Context context, List<FilerEventListener> eventListenerList) {
    super();
    displayData = new LinkedList<>();
    currMode = CommonConst.FILE_OPE_MODE.NORMAL;
    selectedCnt = 0;
    appContext = context;
    filerEvents = eventListenerList;
  }

  private void onChangeMode(CommonConst.FILE_OPE_MODE mode) {
    for (FilerEventListener filerEvent: filerEvents) {
      filerEvent.onChangeMode(mode);
    }
  }

  private void onItemSelected(int cnt) {
    for (FilerEventListener filerEvent: filerEvents) {
      filerEvent.onItemSelected(cnt);
    }
  }

  private void onErrItemSelected() {
    for (FilerEventListener filerEvent: filerEvents) {
      filerEvent.onError(FilerEventListener.ERROR_TYPE.SELECT_FILE);
    }
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout contentsView;
    public final TextView tvName;
    public final TextView tvDate;
    public final TextView tvType;
    public final TextView tvSize;

    public ViewHolder(View view) {
      super(view);
      contentsView = view.findViewById(R.id.filer_contents);
      tvName = view.findViewById(R.id.file_name);
      tvDate = view.findViewById(R.id.file_date);
      tvType = view.findViewById(R.id.file_type);
      tvSize = view.findViewById(R.id.file_size);
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filer_contents, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    holder.contentsView.setOnClickListener(null);
    holder.tvName.setText(displayData.get(position).getName());
    holder.tvDate.setText(displayData.get(position).getDate());
    holder.tvType.setText(displayData.get(position).getType());
    holder.tvSize.setText(displayData.get(position).getSize());
    changeColor(holder, position);

    holder.contentsView.setOnClickListener(v -> {
      // Do not execute any action in copy wait state
      if (currMode == CommonConst.FILE_OPE_MODE.COPY_FROM
          || currMode == CommonConst.FILE_OPE_MODE.COPY_TO) {
        onErrItemSelected();
        return;
      }

      // Read at click time rather than captured at bind, because rows can shift afterwards, for
      // example when addDirData inserts a row without rebinding the others.
      int index = holder.getBindingAdapterPosition();

      // A click while the position is NO_POSITION (-1), as during a pending layout update, is
      // ignored.
      if (index >= 0 && index <= displayData.size() - 1) {
        try {
          boolean isSelected = !displayData.get(index).getSelected();
          displayData.get(index).setSelected(isSelected);
          // Example: from NORMAL with nothing selected, one tap makes the count 1 and the mode
          // SELECT; a second tap on the same row brings the count to 0 and the mode back to
          // NORMAL. Listeners hear the count before the mode.
          if (isSelected) {
            selectedCnt++;
          } else {
            selectedCnt--;
          }
          onItemSelected(selectedCnt);
          notifyItemChanged(index);
          if (selectedCnt == 0) {
            currMode = CommonConst.FILE_OPE_MODE.NORMAL;
            onChangeMode(currMode);
          } else if (currMode != CommonConst.FILE_OPE_MODE.SELECT) {
            currMode = CommonConst.FILE_OPE_MODE.SELECT;
            onChangeMode(currMode);
          }
        } catch (IndexOutOfBoundsException e) {
          // The index no longer matches the data; reset the selection
          selectedCnt = 0;
          currMode = CommonConst.FILE_OPE_MODE.NORMAL;
          onChangeMode(currMode);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return displayData.size();
  }

  private void changeColor(ViewHolder holder, int position) {
    // A background of 0 is fully transparent. In COPY_FROM every row is drawn unselected even
    // though the flags stay set.
    int backgroundColor = 0;
    int textColor = ContextCompat.getColor(appContext, R.color.black);
    if (currMode != CommonConst.FILE_OPE_MODE.COPY_FROM && displayData.get(position).getSelected()) {
      backgroundColor = ContextCompat.getColor(appContext, R.color.vivid_blue);
      textColor = ContextCompat.getColor(appContext, R.color.white);
    }
    holder.contentsView.setBackgroundColor(backgroundColor);
    holder.tvName.setTextColor(textColor);
    holder.tvDate.setTextColor(textColor);
    holder.tvType.setTextColor(textColor);
    holder.tvSize.setTextColor(textColor);
  }

  public void changeMode(CommonConst.FILE_OPE_MODE mode) {
    // NORMAL clears every flag unless already in NORMAL; COPY_TO clears them only when coming from
    // SELECT; COPY_FROM keeps the flags and only redraws, so highlights disappear. The new mode is
    // stored in every case.
    switch (mode) {
      case NORMAL:
        if (currMode == CommonConst.FILE_OPE_MODE.NORMAL) {
          return;
        }
        for (FileData d : displayData) {
          d.setSelected(false);
        }
        selectedCnt = 0;
        notifyItemRangeChanged(0, displayData.size());
        break;
      case COPY_TO:
        if (currMode == CommonConst.FILE_OPE_MODE.SELECT) {
          for (FileData d : displayData) {
            d.setSelected(false);
          }
          selectedCnt = 0;
          notifyItemRangeChanged(0, displayData.size());
        }
        break;
      case COPY_FROM:
        notifyItemRangeChanged(0, displayData.size());
        break;
      default:
        break;
    }
    currMode = mode;
  }

  public CommonConst.FILE_OPE_MODE getMode() {
    return this.currMode;
  }

  public void addAllData(LinkedList<FileData> data, int _selectedCnt) {
    // The adapter keeps the given list itself, not a copy. SELECT falls back to NORMAL;
    // PASTE_AFTER becomes SELECT if the given count is nonzero, else NORMAL; other modes stay as
    // they are.
    displayData = data;
    notifyDataSetChanged();
    selectedCnt = _selectedCnt;
    if (currMode == CommonConst.FILE_OPE_MODE.SELECT) {
      currMode = CommonConst.FILE_OPE_MODE.NORMAL;
      onChangeMode(currMode);
    } else if (currMode == CommonConst.FILE_OPE_MODE.PASTE_AFTER) {
      currMode = _selectedCnt == 0 ? CommonConst.FILE_OPE_MODE.NORMAL : CommonConst.FILE_OPE_MODE.SELECT;
      onChangeMode(currMode);
    }
  }

  public void addDirData(FileData data) {
    // Example: with folders b and d followed by a file, a new folder c passes b, stops at d and
    // goes in at 1, while a new folder e stops at the file and goes in at 2. On an empty list, or
    // after only lower folders, i ends equal to size and the row is appended.
    int i = 0;
    for (FileData d : displayData) {
      // Insert before the first entry that sorts after it or is not a folder
      if (d.getName().compareToIgnoreCase(data.getName()) > 0 || !d.getType().equals(appContext.getString(R.string.folder).toUpperCase())) {
        displayData.add(i, data);
        break;
      }
      i++;
    }
    if (i == displayData.size()) {
      displayData.add(data);
    }
    notifyItemRangeInserted(i, 1);
  }

  public void chgItemSelectAll(boolean select) {
    // Selecting all sets the count to the row total and enters SELECT; clearing always reports
    // NORMAL, even when already NORMAL. Here listeners hear the mode before the count.
    for (FileData d : displayData) {
      d.setSelected(select);
    }
    if (select) {
      selectedCnt = displayData.size();
      if (currMode != CommonConst.FILE_OPE_MODE.SELECT) {
        currMode = CommonConst.FILE_OPE_MODE.SELECT;
        onChangeMode(currMode);
      }
    } else {
      selectedCnt = 0;
      currMode = CommonConst.FILE_OPE_MODE.NORMAL;
      onChangeMode(currMode);
    }
    onItemSelected(selectedCnt);
    notifyItemRangeChanged(0, displayData.size());
  }

  public int getSelectedCnt() {
    return selectedCnt;
  }

  public ArrayMap<String, List<String>> createSelectedList() {
    // Both keys are always present, with empty lists when nothing of that kind is selected; names
    // keep display order, and folders are told apart by a type equal to the upper-cased folder
    // string.
    ArrayMap<String, List<String>> selected = new ArrayMap<>();
    List<String> file = new LinkedList<>();
    List<String> directory = new LinkedList<>();
    for(FileData data : displayData) {
      if (data.getSelected()) {
        if (data.getType().equals(appContext.getString(R.string.folder).toUpperCase())) {
          directory.add(data.getName());
        } else {
          file.add(data.getName());
        }
      }
    }
    selected.put("Directory", directory);
    selected.put("File", file);
    return selected;
  }

  // 初期化.
  public void initViewArea() {
    // The size is taken before clearing so the removal range covers every old row; the mode is
    // left unchanged.
    selectedCnt = 0;
    int initSize = displayData.size();
    displayData.clear();
    notifyItemRangeRemoved(0, initSize);
  }
}
