/*
 * A generic tree for export work, made of nodes that each hold data, a parent link and an ordered
 * child list. traverse applies an IAction to every node depth-first, each parent before its
 * children. Only the action's result for the starting node is returned and results from
 * descendants are discarded, so find returns what the action gives for the root.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.exception.KLMException;

import java.util.ArrayList;
import java.util.List;

public class ExportTree<T> {

	private ExportTreeNode<T> root = null;

	public ExportTree(ExportTreeNode<T> root) {
		this.root = root;

	}

	public boolean isEmpty() {
		return (root == null);
	}

	public void clean() {
		this.root = null;
	}

	/**
	 * Throws NullPointerException when the tree is empty, including after clean, because root is
	 * then null.
	 */
	public void addChild(T child) {
		root.addChild(child);
	}

	public void addChild(ExportTreeNode<T> parent, T child) {
		parent.addChild(child);
	}

	public ExportTreeNode<T> traverse(IAction<T> action) throws KLMException {
		return root.traverse(action);
	}

	public ExportTreeNode<T> find(IAction<T> action) throws KLMException {
		return traverse(action);
	}

	public ExportTreeNode<T> getRoot() {
		return root;
	}

	public static class ExportTreeNode<T> {

		private T data = null;
		private ExportTreeNode<T> parent = null;
		private List<ExportTreeNode<T>> children = null;

		public ExportTreeNode(T data, ExportTreeNode<T> parent) {
			this.data = data;
			this.children = new ArrayList<ExportTreeNode<T>>();
			this.parent = parent;
		}

		public ExportTreeNode<T> traverse(IAction<T> action) throws KLMException {
			// Runs the action on this node before recursing into its children in insertion order.
			ExportTreeNode<T> modifiednode = action.performAction(this);
			for (ExportTreeNode<T> node : children) {
				node.traverse(action);
			}
			return modifiednode;

		}

		/**
		 * Leaves parent null; addChild sets it afterward.
		 */
		public ExportTreeNode(T data) {
			this.data = data;
			this.children = new ArrayList<ExportTreeNode<T>>();
		}

		public T getData() {
			return data;
		}

		public void setData(T data) {
			this.data = data;
		}

		public void setParent(ExportTreeNode<T> parent) {
			this.parent = parent;
		}

		/**
		 * Returns the live list, so changes made by the caller alter the tree.
		 */
		public List<ExportTreeNode<T>> getChildren() {
			return children;
		}

		public void addChild(T data) {
			ExportTreeNode<T> child = new ExportTreeNode<T>(data);
			child.setParent(this);
			this.children.add(child);
		}

		public ExportTreeNode<T> getParent() {
			return parent;
		}

	}

}
