/*
 * Callback applied to an export tree node; may throw KLMException.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.exception.KLMException;

public interface IAction<T> {

	public ExportTree.ExportTreeNode<T> performAction( ExportTree.ExportTreeNode<T> node ) throws KLMException;

}
