/*
 * A tree action that prints a node's JSON and, when the node has a parent, appends that JSON to
 * the parent's childrens array, creating the array the first time. Nodes whose data is not
 * ExportContentInfo are returned untouched.
 */
package com.ibm.sklm.server.export;

import com.ibm.json.java.JSONArray;
import com.ibm.tklm.common.exception.KLMException;

public class PrintJSONAction<T> implements IAction<T> {
	public ExportTree.ExportTreeNode<T> performAction(ExportTree.ExportTreeNode<T> node) throws KLMException {
		if(node.getData() instanceof ExportContentInfo) {
			ExportContentInfo exportContentInfo = (ExportContentInfo)node.getData();
			if(node.getParent() != null) {
				// The parent's data is cast to ExportContentInfo without a check, so a parent
				// holding any other data type throws ClassCastException.
				JSONArray jsonArray = (JSONArray)((ExportContentInfo)node.getParent().getData()).getJSON().get("childrens");
				if(jsonArray == null) {
					jsonArray = new JSONArray(); 
					((ExportContentInfo) node.getParent().getData()).getJSON().put("childrens", jsonArray);
				}
				jsonArray.add(exportContentInfo.getJSON());
				
			}
			System.out.println(exportContentInfo.getJSON().toString());
		}
		return node;
	}
}
