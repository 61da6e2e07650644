/*
 * Flattens a tree kept as an id-indexed list into ListView rows. addNode assigns each id from the
 * list size and derives the level from the parent. initTreeView and toggleNode rebuild
 * mVisibleNodes through refreshVisibleNodes, a depth-first walk from the top that descends only
 * into expanded nodes, and then notify the list. Nodes added after the last rebuild stay hidden
 * until initTreeView or a toggle runs again.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Expandable tree for a ListView. Nodes are kept by id (insertion order); the rows are the nodes
 * whose ancestors are all expanded, in tree order. initTreeView shows the top nodes collapsed.
 */
public class TreeViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Index equals id, because addNode takes the size before adding; getNode depends on that.
     */
    private ArrayList<TreeNode> mNodes = new ArrayList<TreeNode>();
    private ArrayList<TreeNode> mVisibleNodes = new ArrayList<TreeNode>();

    public TreeViewAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    public void clearAll() {
        mNodes.clear();
        mVisibleNodes.clear();
    }

    /**
     * Adds a node under parentId (-1 for a top node) and returns its id.
     */
    public int addNode(String label, int parentId, boolean isLeaf) {
        // Any parentId out of range yields null and level 0, but the given parentId is stored as
        // is. A bad id other than -1 therefore never becomes visible, since the walk reaches only
        // -1 and real ids.
        TreeNode parent = getNode(parentId);
        int id = mNodes.size();
        mNodes.add(new TreeNode(label, id, parentId, parent == null ? 0 : parent.getLevel() + 1, isLeaf));
        return id;
    }

    public void initTreeView() {
        for (TreeNode node : mNodes) {
            node.expanded = false;
        }
        refreshVisibleNodes();
    }

    public int getNodeCount() {
        return mNodes.size();
    }

    public TreeNode getNode(int nodeId) {
        if (nodeId < 0 || nodeId >= mNodes.size())
            return null;
        return mNodes.get(nodeId);
    }

    /**
     * Expands or collapses the node shown at position.
     */
    public void toggleNode(int position) {
        TreeNode node = mVisibleNodes.get(position);
        // A leaf's flag flips too, but it has no children, so the rows come out unchanged.
        node.expanded = !node.expanded;
        refreshVisibleNodes();
    }

    private void refreshVisibleNodes() {
        mVisibleNodes.clear();
        addVisibleChildren(-1);
        notifyDataSetChanged();
    }

    private void addVisibleChildren(int parentId) {
        // Scanning every node for each visited parent keeps siblings in insertion order. The cost
        // is n steps per visited node, about n squared for a fully expanded tree.
        for (TreeNode node : mNodes) {
            if (node.getParendId() == parentId) {
                mVisibleNodes.add(node);
                if (node.expanded)
                    addVisibleChildren(node.getId());
            }
        }
    }

    @Override
    public int getCount() {
        return mVisibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mVisibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The node id rather than the position, so a row keeps its id while other nodes expand or
        // collapse.
        return mVisibleNodes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TreeNode node = mVisibleNodes.get(position);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(node.label);
        // indent 20dp per level
        float density = text.getResources().getDisplayMetrics().density;
        // Left padding in pixels adds a 16dp base to the per-level indent. For example, level 2 at
        // density 2 gives 2 * (16 + 40) = 112.
        text.setPadding((int) (density * (16 + 20 * node.getLevel())), text.getPaddingTop(),
                text.getPaddingRight(), text.getPaddingBottom());
        return convertView;
    }
}
