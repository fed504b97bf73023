/*
 * A tree action that prints each node to standard output and returns it unchanged.
 */
package com.ibm.sklm.server.export;

public class PrintAction<T> implements IAction<T> {
	public ExportTree.ExportTreeNode<T> performAction(ExportTree.ExportTreeNode<T> node) {
		System.out.println("Node=" + node);
		return node;
	}
}
