/*
 * Holds one object row as a plain bean: its ids, its name, an int type, the name of the table that
 * stores it and five generic string columns. Only getTypeName derives anything, turning the int
 * type into a name through KMTObjectTypeEnum and ObjectType.ObjectTypes.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_OBJECT: a KMIP client's object (key or certificate) and the table holding it.
 */
public class KMTObject implements Serializable {

	private static final long serialVersionUID = 577891246110817074L;

	private String uuid;
	private String puuid;
	private String name;
	/**
	 * Starts at -1, which matches no KMTObjectTypeEnum value, so getTypeName returns null until a
	 * type is set.
	 */
	private int type = -1;
	/**
	 * typeTable and column1 to column5 are free text; this class gives no column a fixed meaning.
	 */
	private String typeTable;
	private String column1;
	private String column2;
	private String column3;
	private String column4;
	private String column5;

	/**
	 * The KMIP name of the type ("SYMMETRIC_KEY" ...; a KMTObjectTypeEnum value is the KMIP object
	 * type value less one), or null.
	 */
	public String getTypeName() {
		// The enum acts as the set of accepted values: only types 0 to 3 reach the array lookup,
		// so values such as -1 or 7 return null instead of indexing out of bounds.
		for (KMTObjectTypeEnum t : KMTObjectTypeEnum.values()) {
			if (t.getType() == type) {
				// The index is type + 1 in the declaration order of ObjectTypes: type 1 reads
				// entry 2 and type 3 reads entry 4, so that enum must keep at least five constants
				// in this order.
				return com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes.values()[type + 1].name();
			}
		}
		return null;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPuuid() {
		return puuid;
	}

	public void setPuuid(String puuid) {
		this.puuid = puuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeTable() {
		return typeTable;
	}

	public void setTypeTable(String typeTable) {
		this.typeTable = typeTable;
	}

	public String getColumn1() {
		return column1;
	}

	public void setColumn1(String column1) {
		this.column1 = column1;
	}

	public String getColumn2() {
		return column2;
	}

	public void setColumn2(String column2) {
		this.column2 = column2;
	}

	public String getColumn3() {
		return column3;
	}

	public void setColumn3(String column3) {
		this.column3 = column3;
	}

	public String getColumn4() {
		return column4;
	}

	public void setColumn4(String column4) {
		this.column4 = column4;
	}

	public String getColumn5() {
		return column5;
	}

	public void setColumn5(String column5) {
		this.column5 = column5;
	}

	public String toString() {
		return "KMTObject [" + "uuid=" + uuid + ", "
				+ "puuid=" + puuid + ", "
				+ "name=" + name + ", "
				+ "type=" + type + ", "
				+ "typeTable=" + typeTable + ", "
				+ "column1=" + column1 + ", "
				+ "column2=" + column2 + ", "
				+ "column3=" + column3 + ", "
				+ "column4=" + column4 + ", "
				+ "column5=" + column5 + "]";
	}
}
