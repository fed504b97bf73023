/*
 * A tree-walk action that remembers the node whose ExportContentInfo key group name equals the
 * given name. Nodes holding other data are skipped, and every visited node is returned unchanged.
 */
package com.ibm.sklm.server.export;

public class FindGroupNameAction<T> implements IAction<T> {
    private String groupName;
    private ExportTree.ExportTreeNode<T> foundNode;

    public FindGroupNameAction(String groupName) {
        super();
        this.groupName = groupName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ExportTree.ExportTreeNode<T> performAction(ExportTree.ExportTreeNode<T> node) {
        if (node.getData() instanceof ExportContentInfo) {
            ExportContentInfo eci = (ExportContentInfo) node.getData();
            // A later match overwrites an earlier one. getFoundNode stays null when nothing
            // matched.
            if (eci.getKeyGroup().getName().equals(groupName)) {
                foundNode = node;
            }
        }
        return node;
    }

    ExportTree.ExportTreeNode<T> getFoundNode() {
        return foundNode;
    }
}
