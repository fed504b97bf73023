/*
 * Rewrites one row object before it is written and returns the object to use, which may be the
 * same instance.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.exception.KLMException;

public interface RowObjectModifier {
	Object modifyRow(Object row) throws KLMException;
}
