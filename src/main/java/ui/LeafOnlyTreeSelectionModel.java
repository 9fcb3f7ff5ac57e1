/*
 * Keeps a Swing tree selection to a single leaf path: both ways of setting or adding paths pass
 * the given array through leaves() before the default model sees it, so non-leaf paths never get
 * selected.
 */
package ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Single selection that ignores paths not ending in a leaf.
 */
public class LeafOnlyTreeSelectionModel extends DefaultTreeSelectionModel {

    public LeafOnlyTreeSelectionModel() {
        setSelectionMode(SINGLE_TREE_SELECTION);
    }

    @Override
    public void setSelectionPaths(TreePath[] paths) {
        super.setSelectionPaths(leaves(paths));
    }

    @Override
    public void addSelectionPaths(TreePath[] paths) {
        super.addSelectionPaths(leaves(paths));
    }

    /**
     * Null stays null for the superclass; null entries and paths ending in a non-leaf are dropped,
     * so the result may be empty, and every last path component must be a TreeNode or the cast
     * fails.
     */
    private static TreePath[] leaves(TreePath[] paths) {
        if (paths == null)
            return null;
        List<TreePath> leaves = new ArrayList<>();
        for (TreePath path : paths)
            if (path != null && ((TreeNode) path.getLastPathComponent()).isLeaf())
                leaves.add(path);
        return leaves.toArray(new TreePath[0]);
    }
}
