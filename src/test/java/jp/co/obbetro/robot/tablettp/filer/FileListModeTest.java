package jp.co.obbetro.robot.tablettp.filer;

import static org.junit.Assert.assertEquals;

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

/** The mode rules of a file screen page's list (FileListAdapter), which the screen's buttons follow. */
@RunWith(RobolectricTestRunner.class)
public class FileListModeTest {
    private final List<FILE_OPE_MODE> heard = new ArrayList<>();
    private final FileListAdapter adapter = new FileListAdapter(RuntimeEnvironment.getApplication(),
            Collections.singletonList(new FilerEventListener() {
                @Override
                public void onChangeMode(FILE_OPE_MODE mode) {
                    heard.add(mode);
                }
            }));

    private static LinkedList<FileData> rows(boolean firstSelected) {
        return new LinkedList<>(Arrays.asList(new FileData("a.txt", "", "txt", "1 B", firstSelected),
                new FileData("b.txt", "", "txt", "1 B", false)));
    }

    @Test
    public void modesFollowSelectionCopyAndPaste() {
        adapter.addAllData(rows(false), 0);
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
        assertEquals(Arrays.asList(FILE_OPE_MODE.SELECT, FILE_OPE_MODE.SELECT, FILE_OPE_MODE.NORMAL, FILE_OPE_MODE.NORMAL), heard);
    }
}
