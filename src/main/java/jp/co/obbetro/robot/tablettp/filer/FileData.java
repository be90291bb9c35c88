/*
 * Holds one row of a file list: name, last-modified date, type and size as strings ready to show,
 * plus a selection flag. Only the flag can change after construction; FileListAdapter toggles it
 * on taps and reads it to count, highlight and collect selected rows.
 */
package jp.co.obbetro.robot.tablettp.filer;

public class FileData {
  private String name;     // File name
  private String date;     // Last modified date
  private String type;     // Type
  private String size;     // Size
  private boolean isSelected;       // For multiple selection

  public FileData(String name, String date, String type, String size, boolean isSelected) {
    setAll(name, date, type, size, isSelected);
  }

  private void setAll(String name, String date, String type, String size, boolean isSelected) {
    this.name = name;
    this.date = date;
    this.type = type;
    this.size = size;
    this.isSelected = isSelected;
  }

  public void setSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }

  public boolean getSelected() {
    return this.isSelected;
  }

  public String getName() {
      return this.name;
   }
  public String getDate() {
      return  this.date;
   }
  public String getType() {
      return this.type;
   }
  public String getSize() {
      return this.size;
   }
}
