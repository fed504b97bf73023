/*
 * Collects the attributes of a KMIP response by sorting each incoming attribute, by name, into one
 * of three places: a typed, index-keyed map (names, alternative names, cryptographic parameters,
 * object groups, links, application specific information and digests), a list for names starting
 * with "x-" or "y-", or the superclass for anything else. Every entry point funnels into the
 * varargs addAttributes, which dispatches to the typed add methods. Those reject null values and
 * put a missing index at slot 0 while that slot is free. getAttributes reverses the process,
 * flattening the superclass attributes and each map in ascending index order into one list.
 * Getters read single slots or hand back the live maps, and toString renders a text summary.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.AlternativeName;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.Digest;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class KMIPAttributeContainerResponse extends KMIPAttributeContainer {
	
	private static Logger logger = Logger.getLogger(KMIPAttributeContainerResponse.class.getName());
	  	
  	/**
  	 * Each map is keyed by the attribute index and stays null until its first add, which is why
  	 * every reader checks for null before using it.
  	 */
  	private HashMap<Integer, Name> names;
  	  	
  	private HashMap<Integer, AlternativeName> altNames;
  	
  	private HashMap<Integer, String> groups; 	
  	private HashMap<Integer, Link> links; 	
  	private HashMap<Integer, ApplicationSpecificID> applicationSpecificIDs;  	
  	private HashMap<Integer, Digest> digests;
  	private HashMap<Integer, CryptographicParameters> cryptographicParameters;
  	/**
  	 * Kept in arrival order, with the index carried inside each attribute rather than as a key, so
  	 * two entries with the same name and index can both be held.
  	 */
  	private ArrayList<KMIPAttribute> customAttributes;


  	public KMIPAttributeContainerResponse() {
  		super();
  	}

  	/**
  	 * Routed through the overridden varargs addAttributes, so an attribute that fails to add is
  	 * logged and skipped rather than failing construction.
  	 */
  	public KMIPAttributeContainerResponse(KMIPAttribute... attributes) {
  		addAttributes(attributes);
  	}

  	
  	/**
  	 * Each element goes through addAttributes(ArrayList) and then the varargs method one at a
  	 * time.
  	 */
  	public KMIPAttributeContainerResponse(ArrayList<KMIPAttribute> attributes) {
  		addAttributes(attributes);
  	}


  	/**
  	 * This singular-named method is what addAttributes(ArrayList) calls per element, and it simply
  	 * forwards to the varargs addAttributes.
  	 */
  	public  void addAttribute(KMIPAttribute ... attributes) {
  	  addAttributes(attributes);
  	}


  	public  void addAttributes(ArrayList<KMIPAttribute> attributes) {
  	  // A null or empty list adds nothing. Otherwise each element is passed alone, so a failure on
  	  // one, caught in the varargs method, does not stop the rest.
  	  if (attributes == null || attributes.size() <= 0) {
  	    return;
  	  }

  	  for (int i = 0; i < attributes.size(); i++) {
  	    addAttribute(attributes.get(i));
  	  }
  	}

  	
  	public void addName(Integer aIndex, Name aName) throws KMIPException {
  		// A null value is rejected with an invalid-field KMIPException before any state changes,
  		// so a failed call leaves the map as it was.
  		if (aName == null) {
          throw new KMIPException(KMIP.REASON_INVALID_FIELD,
          		MessageFormat.format(Messages.getString("KMIPInvalidValue.1"),
  				  "Name", "null")); //$NON-NLS-1$
  			}
  		// A null index means the first entry: it takes slot 0, but only while slot 0 is free. For
  		// example, addName(null, a) followed by addName(null, b) throws on the second call, while
  		// addName(0, b) would replace a without complaint.
  		if (aIndex == null) {
  			if (names != null) {
  				if (names.get(0) != null) {
  					throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  	          				MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.1"), "Name")); //$NON-NLS-1$ //$NON-NLS-2$
  				}
  			}
  			logger.debug(Messages.getString("KMIPAttributeContainerResponse.2")); //$NON-NLS-1$
  			aIndex = 0;
  		}
  		if (names == null) {
  			names = new HashMap<Integer, Name>();
  		}
  		// put replaces whatever is already at an explicit index; only the null-index path checks
  		// for an occupant.
  		names.put(aIndex, aName);
  	}


  	/**
  	 * Follows the same rules as addName: a null value throws, and a null index falls back to slot
  	 * 0 only if that slot is empty.
  	 */
  	public void addAlternativeName(Integer aIndex, AlternativeName aAltName) throws KMIPException {
  		if (aAltName == null) {
  			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  					MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "AlternativeName","null")); //$NON-NLS-1$ //$NON-NLS-2$
  		}
  		if (aIndex == null) {	
  			if (altNames != null) {
  	  			if (altNames.get(0) != null) {
  	  				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  	  	          				MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.1"), "AlternativeName")); //$NON-NLS-1$ //$NON-NLS-2$
  	  			}
  	  		}
  			logger.debug(Messages.getString("KMIPAttributeContainerResponse.2")); //$NON-NLS-1$
  			aIndex = 0;
  		}
		if (altNames == null) {
			altNames = new HashMap<Integer, AlternativeName>();
		}
		altNames.put(aIndex, aAltName);	
  	}


  	/**
  	 * Follows the same null-value and default-index rules as addName, applied to the cryptographic
  	 * parameters map.
  	 */
  	public void addCryptographicParameters(Integer aIndex, CryptographicParameters aCryptographicParameters) throws KMIPException {
  		if (aCryptographicParameters == null) {
  			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  					MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Cryptographic Parameters","null")); //$NON-NLS-1$ //$NON-NLS-2$
  		}
  		if (aIndex == null) {			
  			if (cryptographicParameters != null) {
  	  			if (cryptographicParameters.get(0) != null) {
  	  				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  	  	          				MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.1"), "Cryptographic Parameters")); //$NON-NLS-1$ //$NON-NLS-2$
  	  			}
  	  		}
  			logger.debug(Messages.getString("KMIPAttributeContainerResponse.33")); //$NON-NLS-1$
  			aIndex = 0;
  		}
		if (cryptographicParameters == null) {
			cryptographicParameters = new HashMap<Integer, CryptographicParameters>();
		}
		cryptographicParameters.put(aIndex, aCryptographicParameters);
  	}


  	/**
  	 * Groups are held as plain strings. The text-string wrapper is removed by addAttributes on the
  	 * way in and rebuilt by getAttributes on the way out.
  	 */
  	public void addGroup(Integer aIndex, String aGroup) throws KMIPException {
  		if (aGroup == null) {
  			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  					MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Object Group", "null")); //$NON-NLS-1$ //$NON-NLS-2$
  		}
  		if (aIndex == null) {
  			if (groups != null) {
  	  			//the group at aIndex 0 is already present
  	  			if (groups.get(0) != null) {
  	  				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  	          				MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.1"), "Object Group")); //$NON-NLS-1$ //$NON-NLS-2$
  	  			}
  			}
  			logger.debug(Messages.getString("KMIPAttributeContainerResponse.5")); //$NON-NLS-1$
  			aIndex = 0;
  		}
		if (groups == null) {
			groups = new HashMap<Integer, String>();
		}
		groups.put(aIndex, aGroup);
  	}


  	/**
  	 * Follows the same null-value and default-index rules as addName, applied to links.
  	 */
  	public void addLink(Integer aIndex, Link aLink) throws KMIPException {
  		if (aLink == null) {
  			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  					MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Link", "null")); //$NON-NLS-1$ //$NON-NLS-2$
  		}
  		if (aIndex == null) {
  			if (links != null) {
  	  			//the link at aIndex 0 is already present
  	  			if (links.get(0) != null) {
  	  				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  	          				MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.1"), "Link")); //$NON-NLS-1$ //$NON-NLS-2$
  	  			}
  	  		}
  			logger.debug(Messages.getString("KMIPAttributeContainerResponse.8")); //$NON-NLS-1$
  			aIndex = 0;
  		}
  		if (links == null) {
  			links = new HashMap<Integer, Link>();
  		}
  		links.put(aIndex, aLink);
  	}


  	/**
  	 * Follows the same null-value and default-index rules as addName. Note that the attribute name
  	 * used for these entries elsewhere is "Application Specific Information".
  	 */
  	public void addApplicationSpecificID(Integer aIndex, ApplicationSpecificID aApplicationSpecificID) throws KMIPException {
  		if (aApplicationSpecificID == null) {
  			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  					MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Application Specific Identification","null")); //$NON-NLS-1$ //$NON-NLS-2$
  		}
  		if (aIndex == null) {	
  			if (applicationSpecificIDs != null) {
  	  			if (applicationSpecificIDs.get(0) != null) {
  	  				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  	  	          				MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.1"), "Application Specific Identification")); //$NON-NLS-1$ //$NON-NLS-2$
  	  			}
  	  		}
  			logger.debug(Messages.getString("KMIPAttributeContainerResponse.11")); //$NON-NLS-1$
  			aIndex = 0;
  		}
		if (applicationSpecificIDs == null) {
			applicationSpecificIDs = new HashMap<Integer, ApplicationSpecificID>();
		}
		applicationSpecificIDs.put(aIndex, aApplicationSpecificID);
  	}


  	/**
  	 * Follows the same null-value and default-index rules as addName, applied to digests.
  	 */
  	public void addDigest(Integer aIndex, Digest aDigest) throws KMIPException {
  		if (aDigest == null) {
  			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  					MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Digest","null")); //$NON-NLS-1$ //$NON-NLS-2$
  		}
  		if (aIndex == null) {
  			if (digests != null) {
  				if (digests.get(0) != null) {
  	  				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
  	  	          				MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.1"), "Digest")); //$NON-NLS-1$ //$NON-NLS-2$
  	  			}
  			}
  			logger.debug(Messages.getString("KMIPAttributeContainerResponse.14")); //$NON-NLS-1$
  			aIndex = 0;
  		}
		if (digests == null) {
			digests = new HashMap<Integer, Digest>();
		}
		digests.put(aIndex, aDigest);
  	}
 	
  	
  	public void addCustomAttribute(KMIPAttribute aCustomAttribute) {
  		// Unlike the typed adders, a null value is ignored silently, and no index check is made,
  		// so duplicates accumulate.
  		if (aCustomAttribute != null) {
  			if (customAttributes == null) {
  				customAttributes = new ArrayList<KMIPAttribute>();
  			}
  			customAttributes.add(aCustomAttribute);
  		}
  	}


	public KMIPAttribute getAttribute(String attributeName) {
		
		return null;
	}


  	@Override
	public ArrayList<KMIPAttribute> getAttributes() throws KMIPException {
     		
  		// The superclass attributes come first. The typed groups follow in a fixed order: names,
  		// alternative names, cryptographic parameters, groups, links, application IDs, digests,
  		// then custom attributes.
  		ArrayList<KMIPAttribute> attributes = super.getAttributes();
  		
  		// The superclass may return null when it holds nothing, so a fresh list is started and the
  		// typed groups can still be appended.
  		if (attributes == null) {
  			attributes = new ArrayList<KMIPAttribute>();
  		}
  		
  		if  (names != null && names.size() > 0) {
			// The keys are copied into a TreeSet so entries come out in ascending index order. For
			// example, keys {3, 0, 1} yield Name 0, Name 1, Name 3, and gaps in the numbering are
			// kept as they are.
			for (int i : new TreeSet<Integer>(names.keySet())) {
				Name name = names.get(i);
				if (name != null) {
					attributes.add(new KMIPAttribute("Name", i, name));
				}
			}
		}

	    if (altNames != null && altNames.size() > 0) {
			for (int i : new TreeSet<Integer>(altNames.keySet())) {
				AlternativeName name = altNames.get(i);
				if (name != null) {
					attributes.add(new KMIPAttribute("Alternative Name", i, name));
				}
			}
		}

      	if (cryptographicParameters != null && cryptographicParameters.size() > 0) {
      		for (int i : new TreeSet<Integer>(cryptographicParameters.keySet())) {
      			CryptographicParameters cryptoParam = cryptographicParameters.get(i);
      			if (cryptoParam != null) {
      				attributes.add(new KMIPAttribute("Cryptographic Parameters", i, cryptoParam));
      			}
      		}
      	}

      	if (groups != null && groups.size() > 0) {
      		for (int i : new TreeSet<Integer>(groups.keySet())) {
      			String group = groups.get(i);
      			if (group != null) {
      				// The stored string is wrapped again as a text string tagged as an attribute
      				// value, which is the same shape that addAttributes unwraps through
      				// getValueDataTextString.
      				attributes.add(new KMIPAttribute("Object Group", i, new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, group)));
      			}
      		}
      	}

      	if (links != null && links.size() > 0) {
      		for (int i : new TreeSet<Integer>(links.keySet())) {
      			Link link = links.get(i);
      			if (link != null) {
      				attributes.add(new KMIPAttribute("Link", i, link));
      			}
      		}
      	}

      	if (applicationSpecificIDs != null && applicationSpecificIDs.size() > 0) {
      		for (int i : new TreeSet<Integer>(applicationSpecificIDs.keySet())) {
      			ApplicationSpecificID appID = applicationSpecificIDs.get(i);
      			if (appID != null) {
      				// This emits the same name that addAttributes matches on, so application IDs
      				// survive a round trip through the two methods.
      				attributes.add(new KMIPAttribute("Application Specific Information", i, appID));
      			}
      		}
      	}

      	if (digests != null && digests.size() > 0) {
      		for (int i : new TreeSet<Integer>(digests.keySet())) {
      			Digest digest = digests.get(i);
      			if (digest != null) {
      				attributes.add(new KMIPAttribute("Digest", i, digest));
      			}
      		}
      	}

      	if (customAttributes != null && customAttributes.size() > 0) {
      		// Custom attributes are appended in insertion order, not sorted by index, and each
      		// object is added as is.
      		for (int i = 0; i < customAttributes.size(); i++) {
      			KMIPAttribute customAttribute = customAttributes.get(i);
      			if (customAttribute != null) {
      				attributes.add(customAttribute);
      			}
      		}
      	}      	
 		
      	// An empty result is reported as null rather than an empty list, so callers must check for
      	// null.
      	if (attributes.size() == 0) {
      		return null;
      	}
      	
    	return attributes;
	}

  	    	    	
  	/**
  	 * Returns null both when no names were ever added and when the index is absent; callers cannot
  	 * tell these two cases apart.
  	 */
  	public Name getName(int index) {
    	if (names == null) {
      		return null;
      	}
    	return names.get(index);
    } 


  	public AlternativeName getAlternativeName(int index) {
    	if (altNames == null) {
      		return null;
      	}
    	return altNames.get(index);
    }


  	/**
  	 * Indexes come out in whatever order the key set's iterator yields, which for a HashMap is not
  	 * sorted; getValueIndexes, by contrast, sorts its result. Callers pass a non-null key set.
  	 */
  	private int[] getIndexes(Set<Integer> keys) {
    	int[] indexes = new int[keys.size()];
    	@SuppressWarnings("rawtypes")
    	Iterator iter = keys.iterator();
    	int counter = 0;
    	while(iter.hasNext()) {
        	indexes[counter++] = (Integer)iter.next();
    	}
    	
    	return indexes;
  	}


	/**
	 * Returns null, not an empty array, when there are no names.
	 */
	public int[] getNamesIndexes() {
      	if (names == null || names.size() == 0) {
      		return null;
      	}
      	return getIndexes(names.keySet());
    }    


	public int[] getAlternativeNamesIndexes() {
      	if (altNames == null || altNames.size() == 0) {
      		return null;
      	}
      	return getIndexes(altNames.keySet());
    }    


	/**
	 * Returns the field itself, so changes made by the caller alter this container and bypass the
	 * null and index checks in addName. It is null before the first add.
	 */
	public HashMap<Integer, Name> getNamesMap() {
      	return names;
    } 
	
	
	public HashMap<Integer, AlternativeName> getAlternativeNamesMap() {
      	return altNames;
    } 
        

	public String getGroup(int index) {
      	if (groups == null) {
      		return null;
      	}
      	return groups.get(index);
    } 


	public int[] getGroupIndexes() {
      	if (groups == null || groups.size() == 0) {
      		return null;
      	}
      	return getIndexes(groups.keySet());
    }      


	/**
	 * This overload takes a group value and returns every index holding it. For example, groups
	 * {0:"g", 2:"h", 5:"g"} queried with "g" give [0, 5]; no match gives null.
	 */
	public int[] getGroup(String group) {
        if (group == null || groups == null) {
        	return null;
        } 
        
        return getValueIndexes(groups.entrySet(), group);
    }


  	/**
  	 * Expects Map.Entry elements with Integer keys. Values are compared with equals on the search
  	 * value, and the TreeSet both sorts and removes duplicate indexes before they are copied into
  	 * a primitive array.
  	 */
  	private int[] getValueIndexes(Set<?> set, Object value) {
       	TreeSet<Integer> indexes = new TreeSet<Integer>();
       	
       	Iterator<?> iter = set.iterator();
       	while(iter.hasNext()) { 
       		@SuppressWarnings("unchecked")
        	Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>)iter.next();
       		
       		if (value.equals(entry.getValue())) {
       			indexes.add((Integer)entry.getKey());
       		}
       	}
       	
       	if (indexes.size() == 0) {
           return null;
        }
		Object[] indArray = indexes.toArray();
		
		int[] result = new int[indArray.length];
		
		for (int i = 0; i < indArray.length; i++) {
			result[i] = (Integer)indArray[i];
		}
            	        	
       	return result;
    }


    /**
     * Returns the live groups map, null until the first group is added.
     */
    public HashMap<Integer, String> getGroups() {
      	return groups;
    }     
	
 	
	public Link getLink(int index) {
    	if (links == null) {
      		return null;
      	}
    	return links.get(index);
    } 
	
	
	public HashMap<Integer, Link> getLinks() {
    	return links;
    } 
	
	
	public ApplicationSpecificID getApplicationSpecificID(int index) {
    	if (applicationSpecificIDs == null) {
      		return null;
      	}
    	return applicationSpecificIDs.get(index);
    } 
	
	
	public HashMap<Integer, ApplicationSpecificID> getApplicationSpecificIDs() {
    	return applicationSpecificIDs;
    } 
	
	
	public CryptographicParameters getCryptographicParameters(int index) {
    	if (cryptographicParameters == null) {
      		return null;
      	}
    	return cryptographicParameters.get(index);
    } 
	
	
	/**
	 * This overload with no arguments returns the live map, while the int overload reads a single
	 * slot.
	 */
	public HashMap<Integer, CryptographicParameters> getCryptographicParameters() {
    	return cryptographicParameters;
    } 


	public Digest getDigest(int index) {
    	if (digests == null) {
      		return null;
      	}
    	return digests.get(index);
    } 
	
	
	public HashMap<Integer, Digest> getDigests() {
    	return digests;
    } 
	
	
	public int[] getCustomIndexes(String customName) {
      	// Custom attributes are scanned linearly because they are held in a list, not keyed by
      	// index.
      	if (customAttributes == null || customAttributes.size() == 0) {
      		return null;
      	}
      	ArrayList<Integer> allIndexes = new ArrayList<Integer>();
      	for (int i = 0; i < customAttributes.size(); i++) {
      		KMIPAttribute attr = customAttributes.get(i);
      		if (attr != null) {
      			if (customName.equals(attr.getName())) {
      				Integer index = attr.getIndex();
      				// Attributes with no index are left out of the result.
      				if (index != null) {
      					allIndexes.add(index);
      				}
      			}
      		}
      	}
      	
        if (allIndexes.size() == 0) {
          return null;
        }
        
        // The result keeps list order, and repeats are possible. For example, x-a at index 2, x-b
        // at index 0 and x-a at index 1 give getCustomIndexes("x-a") = [2, 1].
        int[] indexes = new int[allIndexes.size()];
        
        for (int i = 0; i < indexes.length; i++) {
        	indexes[i] = allIndexes.get(i);
        }
      	return indexes;
    }
	
	
	public KMIPAttributeValue getCustomAttribute(String name, int index) { 
		if (name == null) {
    		return null;
    	}
        
    	if (customAttributes == null) {
      		return null;
      	}
    	
    	for (int i = 0; i < customAttributes.size(); i++) {
    		KMIPAttribute attribute = customAttributes.get(i);
    		// The first match in insertion order wins. Comparing through Integer.valueOf means an
    		// attribute whose index is null never matches.
    		if ((name.equals(attribute.getName())) && (Integer.valueOf(index).equals(attribute.getIndex()))) {
    			return attribute.getValue();
    		}
    	}
    	
    	return null;
    }
	
	
	public ArrayList<KMIPAttribute> getCustomAttributes() {
    	return customAttributes;
    } 
	
  	
  	@Override
  	public void addAttributes(KMIPAttribute ... attributes) {
		// This is the single dispatch point that every constructor and add method reaches. A null
		// array is a no-op, and null elements are skipped.
		if (attributes == null) {
			return;
		}

		for (int i = 0; i < attributes.length; i++) {
			KMIPAttribute attribute = attributes[i];
			// The try sits inside the loop, so a failure only drops the current attribute and the
			// rest are still processed.
			try {
				if (attribute == null) {
					// skip
					continue;
				}
				String aName = attribute.getName();
				Integer aIndex = attribute.getIndex();

				if ("Name".equals(aName)) {
					// The value is cast to the type implied by the name. A value of another type
					// throws ClassCastException, which is caught and logged below like a duplicate
					// default index or a null value.
					addName(aIndex, (Name)attribute.getValue());
				} else if ("Alternative Name".equals(aName)) {
					addAlternativeName(aIndex, (AlternativeName) attribute.getValue());
				} else if ("Object Group".equals(aName)) {
					addGroup(aIndex, attribute.getValueDataTextString().getValue());  
				} else if ("Cryptographic Parameters".equals(aName)) {
					addCryptographicParameters(aIndex, (CryptographicParameters) attribute.getValue()); 
				} else if ("Link".equals(aName)) {
					addLink(aIndex, (Link) attribute.getValue()); 
				} else if ("Application Specific Information".equals(aName)) {
					addApplicationSpecificID(aIndex, (ApplicationSpecificID) attribute.getValue()); 
				} else if ("Digest".equals(aName)) {					
					addDigest(aIndex, (Digest) attribute.getValue());
				} else if (aName.startsWith("x-")
						|| aName.startsWith("y-")) {
					// Any name starting with "x-" or "y-" is treated as a custom attribute and
					// kept in the list rather than a map.
					addCustomAttribute(attribute);
				} else {
					// Names that match no typed group and carry no custom prefix are handed to the
					// superclass one at a time.
					super.addAttributes(attribute);
				}
		    } catch(Exception e) {
		    	// The failing attribute's text and the exception are logged at error level, and
		    	// the loop continues with the next attribute.
		    	logger.error(MessageFormat.format(Messages.getString("KMIPAttributeContainerResponse.17"), attribute.toString()), e); //$NON-NLS-1$
		    }
		}
  	}


  	@Override
  	public String toString() {
  		// Starts from the superclass text, then adds sections for names, cryptographic parameters,
  		// groups, application IDs, digests and custom attributes. Each section has a heading
  		// message followed by one entry per line in ascending index order; custom entries follow
  		// insertion order, and that last section ends without a trailing newline.
  		StringBuilder sb = new StringBuilder(super.toString());

  		if (names != null && names.size() > 0) {
  			sb.append(Messages.getString("KMIPAttributeContainerResponse.18")); //$NON-NLS-1$
  			for (int i : new TreeSet<Integer>(names.keySet())) {
  				sb.append("\n"); //$NON-NLS-1$
  				sb.append(names.get(Integer.valueOf(i)).toString());
  			}
  			sb.append("\n"); //$NON-NLS-1$
  		}

        if (cryptographicParameters != null && cryptographicParameters.size() > 0) {
          sb.append(Messages.getString("KMIPAttributeContainerResponse.25")); //$NON-NLS-1$
          for (int i : new TreeSet<Integer>(cryptographicParameters.keySet())) {
            sb.append("\n"); //$NON-NLS-1$
            sb.append(cryptographicParameters.get(Integer.valueOf(i)).toString());
          }
          sb.append("\n"); //$NON-NLS-1$
        }

	    if (groups != null && groups.size() > 0) {
		      sb.append(Messages.getString("KMIPAttributeContainerResponse.21")); //$NON-NLS-1$
		      for (int i : new TreeSet<Integer>(groups.keySet())) {
			      sb.append("\n"); //$NON-NLS-1$
			      sb.append(groups.get(Integer.valueOf(i)));
		      }
		      sb.append("\n"); //$NON-NLS-1$
	    }

	    if (applicationSpecificIDs != null && applicationSpecificIDs.size() > 0) {
		      sb.append(Messages.getString("KMIPAttributeContainerResponse.24")); //$NON-NLS-1$
		      for (int i : new TreeSet<Integer>(applicationSpecificIDs.keySet())) {
			      sb.append("\n"); //$NON-NLS-1$
			      sb.append(applicationSpecificIDs.get(Integer.valueOf(i)).toString());
		      }
		      sb.append("\n"); //$NON-NLS-1$
	    }

	    if (digests != null && digests.size() > 0) {
		      sb.append(Messages.getString("KMIPAttributeContainerResponse.27")); //$NON-NLS-1$
		      for (int i : new TreeSet<Integer>(digests.keySet())) {
			      sb.append("\n"); //$NON-NLS-1$
			      sb.append(digests.get(Integer.valueOf(i)).toString());
		      }
		      sb.append("\n"); //$NON-NLS-1$
	    }

        if (customAttributes != null && customAttributes.size() > 0) {
            sb.append(Messages.getString("KMIPAttributeContainerResponse.30")); //$NON-NLS-1$
            for (int i = 0; i < customAttributes.size(); i++) {
                sb.append("\n"); //$NON-NLS-1$
                sb.append(customAttributes.get(i).toString());
            }
        }

		return sb.toString();
	}
}
