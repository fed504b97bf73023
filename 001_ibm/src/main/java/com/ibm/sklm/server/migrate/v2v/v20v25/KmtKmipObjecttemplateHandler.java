/*
 * Table handler that treats BODY_UUID and ORIGINAL_CREATION_DATE as new columns and prints a line
 * to standard output when it is created.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

public class KmtKmipObjecttemplateHandler extends GenericTableDataHandler{
	
    public KmtKmipObjecttemplateHandler(){
    	System.out.println("KmtKmipObjecttemplateHandler initiliazed");
    }
    
    @Override
    public boolean isNewColumn(String colName){
    	// Both checks are exact and case-sensitive; any other name falls through to false.
    	if(colName.equals("BODY_UUID"))
    	{
         return true;
    	}
    	if (colName.equals("ORIGINAL_CREATION_DATE"))
       { 
         return true;
       }
    	return false;
    }
}
