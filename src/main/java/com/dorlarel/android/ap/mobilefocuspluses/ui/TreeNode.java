package com.dorlarel.android.ap.mobilefocuspluses.ui;

/**
 * One node of the TreeViewAdapter. Ids are given in insertion order from 0; a top node has parent
 * id -1 and level 0.
 */
public class TreeNode {

    String label;
    boolean expanded = false;
    private int id;
    private int parentId;
    private int level;
    private boolean leaf;

    TreeNode(String label, int id, int parentId, int level, boolean leaf) {
        this.label = label;
        this.id = id;
        this.parentId = parentId;
        this.level = level;
        this.leaf = leaf;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getLevel() {
        return level;
    }

    public int getId() {
        return id;
    }

    public int getParendId() {
        return parentId;
    }
}
