/*
 * Handles taps in the tree list: a branch node is expanded or collapsed through the adapter, while
 * a leaf is turned into an index path and passed to the TreeViewItemClickHandler. The path is
 * built from the leaf upward using each node's id, parent id and level.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.view.View;
import android.widget.AdapterView;

public class TreeViewItemClickListener implements AdapterView.OnItemClickListener {

	private TreeViewAdapter treeViewAdapter;
	private TreeViewItemClickHandler mHandler;

	public TreeViewItemClickListener(TreeViewAdapter treeViewAdapter,TreeViewItemClickHandler cb) {
		this.treeViewAdapter = treeViewAdapter;
		mHandler = cb;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TreeNode node = (TreeNode)treeViewAdapter.getItem(position);
		if (node.isLeaf()) {
			int level = node.getLevel();
			int nodeId = node.getId();
			int parentId = node.getParendId();
			// One slot per level from 0 to the leaf's level, so a level-2 leaf gives three
			// entries.
			int[] indexPath = new int[level + 1];
			while (level >= 0) {
				// index of this node among its parent's children: count earlier siblings
				int index = 0;
				for (int currNodePos = 0;
					 currNodePos < treeViewAdapter.getNodeCount() && currNodePos < nodeId;
					 currNodePos++) {
					if (treeViewAdapter.getNode(currNodePos).getParendId() == parentId)
						index++;
				}
				indexPath[level] = index;

				// Step up to the parent; a null parent ends the walk at the top level.
				TreeNode parent2 = treeViewAdapter.getNode(parentId);
				if (parent2 == null)
					break; // end of path
				else {
					level = parent2.getLevel();
					nodeId = parent2.getId();
					parentId = parent2.getParendId();
				}
			}

			mHandler.onTreeViewItemClick(indexPath);
		}else {
			treeViewAdapter.toggleNode(position);
		}
	}



}
