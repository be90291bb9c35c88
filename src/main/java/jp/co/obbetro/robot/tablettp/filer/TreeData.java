/*
 * Holds one folder row for FolderTreeAdapter: its depth, whether it is selected, the icon text
 * that also marks it open or closed, a View visibility constant for that icon, and the folder
 * name. Depth and name are set only by the constructor; the other three change as the user
 * expands, collapses and selects.
 */
package jp.co.obbetro.robot.tablettp.filer;

public class TreeData {

    private int treeLevel;
    private boolean isSelected;
    private String icon;
    private int iconVisibility;
    private String name;

    //全フィールドをセット
    private void setAll(int treeLevel, boolean isSelected, String icon, int iconVisibility, String name){
        this.treeLevel = treeLevel;
        this.isSelected = isSelected;
        this.icon = icon;
        this.iconVisibility = iconVisibility;
        this.name = name;
    }

    public TreeData(int treeLevel, boolean isSelected, String icon, int iconVisibility, String name){
        setAll(treeLevel, isSelected, icon, iconVisibility, name);
    }

    public void setSelected(boolean isSelected){
        this.isSelected = isSelected;
    }

    public void setIcon(String icon){this.icon = icon;}
    public void setIconVisibility(int iconVisibility){this.iconVisibility = iconVisibility;}

    public boolean getSelected(){
        return this.isSelected;
    }
    public String getIcon(){
        return this.icon;
    }

    public int getIconVisibility(){
        return this.iconVisibility;
    }
    public String getName(){
        return this.name;
    }
    public int getTreeLevel(){
        return this.treeLevel;
    }

 }
