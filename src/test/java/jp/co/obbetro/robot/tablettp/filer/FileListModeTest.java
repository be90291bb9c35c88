/*
 * Checks the modes FileListAdapter moves through as rows are selected, copied and pasted, and the
 * mode events it sends to its listeners. It also checks that FileListAdapter and FolderTreeAdapter
 * rows laid out in a real RecyclerView match their data after a reload or an added folder. The
 * listener given to the adapter appends every onChangeMode to heard, so both the order of events
 * and which changes raise no event can be asserted.
 */
package jp.co.obbetro.robot.tablettp.filer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.obbetro.robot.tablettp.CommonConst.FILE_OPE_MODE;
import jp.co.obbetro.robot.tablettp.R;

/**
 * The mode rules of a file screen page's list (FileListAdapter), which the screen's buttons follow,
 * and the rows its list and folder tree (FolderTreeAdapter) show.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListModeTest {
    /**
     * Each test gets a new instance and so a new list; it receives only the modes the adapter
     * itself reports.
     */
    private final List<FILE_OPE_MODE> heard = new ArrayList<>();
    private final FileListAdapter adapter = new FileListAdapter(RuntimeEnvironment.getApplication(),
            Collections.singletonList(new FilerEventListener() {
                @Override
                public void onChangeMode(FILE_OPE_MODE mode) {
                    heard.add(mode);
                }
            }));

    /**
     * Two rows, with only the first optionally marked as selected.
     */
    private static LinkedList<FileData> rows(boolean firstSelected) {
        return new LinkedList<>(Arrays.asList(new FileData("a.txt", "", "txt", "1 B", firstSelected),
                new FileData("b.txt", "", "txt", "1 B", false)));
    }

    @Test
    public void modesFollowSelectionCopyAndPaste() {
        adapter.addAllData(rows(false), 0);
        // Selecting all rows moves the adapter to SELECT with both rows counted.
        adapter.chgItemSelectAll(true);
        assertEquals(FILE_OPE_MODE.SELECT, adapter.getMode());
        assertEquals(2, adapter.getSelectedCnt());

        adapter.changeMode(FILE_OPE_MODE.COPY_TO);          // the other tab becomes the target: its selection goes
        assertEquals(0, adapter.getSelectedCnt());
        assertEquals(Collections.emptyList(), adapter.createSelectedList().get("File"));

        adapter.changeMode(FILE_OPE_MODE.PASTE_AFTER);      // after a paste the pasted items come back selected
        adapter.addAllData(rows(true), 1);
        assertEquals(FILE_OPE_MODE.SELECT, adapter.getMode());
        assertEquals(Collections.singletonList("a.txt"), adapter.createSelectedList().get("File"));

        adapter.addAllData(rows(false), 0);                 // a reload leaves SELECT
        assertEquals(FILE_OPE_MODE.NORMAL, adapter.getMode());
        adapter.changeMode(FILE_OPE_MODE.PASTE_AFTER);      // nothing pasted back: NORMAL
        adapter.addAllData(rows(false), 0);
        assertEquals(FILE_OPE_MODE.NORMAL, adapter.getMode());
        // The four events are: SELECT from select-all, SELECT after the paste reload, then NORMAL
        // from each of the two later reloads; the COPY_TO and PASTE_AFTER set through changeMode
        // are not reported.
        assertEquals(Arrays.asList(FILE_OPE_MODE.SELECT, FILE_OPE_MODE.SELECT, FILE_OPE_MODE.NORMAL, FILE_OPE_MODE.NORMAL), heard);
    }

    /** Lays the view out and gives the names its rows show. */
    private static List<String> shown(RecyclerView view, int nameId) {
        // A fixed 800 by 2000 area gives room for every row, so the child views counted are all
        // the rows.
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(((TextView) view.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private static RecyclerView view(RecyclerView.Adapter<?> adapter) {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Without an item animator, rows removed by a reload are not kept as children while they
        // animate out, so only current rows are counted.
        view.setItemAnimator(null);
        view.setAdapter(adapter);
        return view;
    }

    private static TreeData folder(int level, boolean selected, String name) {
        // A folder row at the given level and selection state, with its expand label and a visible
        // indicator.
        return new TreeData(level, selected, RuntimeEnvironment.getApplication().getString(R.string.expand), View.VISIBLE, name);
    }

    @Test
    public void listAndTreeShowEveryRowAfterAReloadOrANewFolder() {
        RecyclerView list = view(adapter);
        adapter.addAllData(rows(false), 0);
        assertEquals(Arrays.asList("a.txt", "b.txt"), shown(list, R.id.file_name));
        // A reload with more rows than before must show all three new rows, and none of the old
        // ones.
        adapter.addAllData(new LinkedList<>(Arrays.asList(new FileData("c.txt", "", "txt", "1 B", false),
                new FileData("d.txt", "", "txt", "1 B", false), new FileData("e.txt", "", "txt", "1 B", false))), 0);
        assertEquals(Arrays.asList("c.txt", "d.txt", "e.txt"), shown(list, R.id.file_name));

        FolderTreeAdapter treeAdapter = new FolderTreeAdapter(RuntimeEnvironment.getApplication(), Collections.emptyList());
        RecyclerView tree = view(treeAdapter);
        List<String> inserted = new ArrayList<>();
        // Records each insert notification as "start+count", so the added position can be checked.
        treeAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        treeAdapter.addAllData(new LinkedList<>(Arrays.asList(folder(0, false, "UT1"), folder(1, false, "a"))));
        assertEquals(Arrays.asList("UT1", "a"), shown(tree, R.id.folder_name));
        inserted.clear();
        treeAdapter.addDirData(folder(1, false, "new"));   // no folder selected: nothing to add to
        assertEquals(Collections.emptyList(), inserted);
        // The root is now selected, so a new folder has a place to go.
        treeAdapter.addAllData(new LinkedList<>(Arrays.asList(folder(0, true, "UT1"), folder(1, false, "b"), folder(1, false, "c"))));
        assertEquals(Arrays.asList("UT1", "b", "c"), shown(tree, R.id.folder_name));
        inserted.clear();
        treeAdapter.addDirData(folder(1, false, "d"));     // goes last, under the selected root
        // "3+1" means one row inserted at position 3, right after UT1, b and c.
        assertEquals(Collections.singletonList("3+1"), inserted);
        assertEquals(Arrays.asList("UT1", "b", "c", "d"), shown(tree, R.id.folder_name));
    }
}
