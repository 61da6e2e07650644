package com.dorlarel.android.ap.mobilefocuspluses.ui;

/**
 * Callback for clicks on leaf nodes. Non-leaf clicks expand or collapse the node and never reach
 * it.
 */
public interface TreeViewItemClickHandler {

	/**
	 * Invoked when an item in the TreeView is clicked. The method is invoked
	 * with the index of each TreeNode parent/ancestors, allowing the app to
	 * construct the full TreeView path to the item selected.
	 * 
	 * @param indexPath
	 *            An index path to the specified TreeView node within the adapter
	 *            supplied to the TreeView, where each int in indexPath is the index
	 *            of the TreeNode with a depth matching the array position.<br>
	 *            i.e. A selected TreeNode with indexPath[2] would imply indexPath[0] and
	 *            indexPath[1] also exist (the path to the TreeNode selected consists
	 *            of 3 ancestors/parents).
	 */
	public void onTreeViewItemClick(int[] indexPath);
}
