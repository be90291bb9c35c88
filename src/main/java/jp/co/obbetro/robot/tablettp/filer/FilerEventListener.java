/*
 * Base listener whose handlers do nothing, so a subclass overrides only the events it needs;
 * FileListAdapter calls onItemSelected, onChangeMode and onError.
 */
package jp.co.obbetro.robot.tablettp.filer;

import jp.co.obbetro.robot.tablettp.CommonConst;

public class FilerEventListener {
  public enum ERROR_TYPE {
    SELECT_FILE,
    MOVE_DIR,
    SAME_DEVICE
  }
  public void onItemSelected(int cnt) {}
  public void onChangeMode(CommonConst.FILE_OPE_MODE mode) {}
  public void onDisplayAddTree(String name, int index) {};
  public void onDisplayDelTree(String name) {};
  public void onClickDir(String name) {}
  public void onError(ERROR_TYPE type) {};
}
