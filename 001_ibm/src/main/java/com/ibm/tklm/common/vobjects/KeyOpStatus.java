/*
 * Records the outcome of a key generation run in four lists that exist, empty, from construction
 * on. There are no setters: callers fill the lists through the getters, which return the stored
 * lists themselves, so an add through a getter changes this object.
 */
package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.common.exception.KLMException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of generating keys: the aliases created, the duplicate and failed ones, and the
 * exceptions met.
 */
public class KeyOpStatus implements Serializable {

	private static final long serialVersionUID = 81519058214299623L;

	private List<String> successfulAliasList = new ArrayList<String>();
	private List<String> duplicatedAliasList = new ArrayList<String>();
	private List<String> failedAliasList = new ArrayList<String>();
	private List<KLMException> exceptions = new ArrayList<KLMException>();

	public List<String> getSuccessfulAliasList() {
		return successfulAliasList;
	}

	public List<String> getDuplicatedAliasList() {
		return duplicatedAliasList;
	}

	public List<String> getFailedAliasList() {
		return failedAliasList;
	}

	public List<KLMException> getExceptions() {
		return exceptions;
	}

	/**
	 * Prints all four lists, with an empty one shown as [].
	 */
	public String toString() {
		return "KeyOpStatus [" + "successfulAliasList=" + successfulAliasList + ", "
				+ "duplicatedAliasList=" + duplicatedAliasList + ", "
				+ "failedAliasList=" + failedAliasList + ", "
				+ "exceptions=" + exceptions + "]";
	}
}
