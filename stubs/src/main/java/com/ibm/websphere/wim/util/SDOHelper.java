// Stand-in for the host's com.ibm.websphere.wim.util.SDOHelper: builds the request data objects of
// a member-repository call; entities go to the root's "entities" list, controls to its "controls"
// list, each with its type name under "_type".
package com.ibm.websphere.wim.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import commonj.sdo.DataObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class SDOHelper {

	private SDOHelper() {
	}

	public static DataObject createRootDataObject() {
		return new MapDataObject();
	}

	// nsUri is ignored in this stub, so every entity and control is an untyped map that carries
	// only its type name under "_type", unlike the host's SDOHelper, which builds the object from
	// the type in that namespace.
	public static DataObject createEntityDataObject(DataObject root, String nsUri, String entityType) {
		return child(root, "entities", entityType);
	}

	public static DataObject createControlDataObject(DataObject root, String nsUri, String controlType) {
		return child(root, "controls", controlType);
	}

	private static DataObject child(DataObject root, String list, String type) {
		DataObject o = new MapDataObject();
		o.set("_type", type);
		root.getList(list).add(o);
		return o;
	}

	private static final class MapDataObject implements DataObject {

		private final Map values = new HashMap();

		public Object get(String path) {
			return values.get(path);
		}

		public void set(String path, Object value) {
			values.put(path, value);
		}

		public List getList(String path) {
			Object v = values.get(path);
			if (!(v instanceof List)) {
				v = new ArrayList();
				values.put(path, v);
			}
			return (List) v;
		}
	}
}
