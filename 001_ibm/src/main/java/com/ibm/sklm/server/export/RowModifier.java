/*
 * Rewrites one row, given as a map from field name to value, and returns the map to use.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.exception.KLMException;

import java.util.Map;

public interface RowModifier {
	Map<String,Object> modifyRow(Map<String,Object> fieldsMap) throws KLMException;
}
