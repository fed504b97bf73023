// Stand-in for the SDO interface commonj.sdo.DataObject, cut to the members used: a property bag
// addressed by path, with list-valued properties.
package commonj.sdo;

import java.util.List;

public interface DataObject {

	Object get(String path);

	void set(String path, Object value);

	List getList(String path);
}
