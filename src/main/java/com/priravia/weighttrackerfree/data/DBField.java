/*
 * Immutable description of one database column: its name and SQL type, a bnType code, and flags
 * for key, not-null and statistics use, all set once by the constructor.
 */
package com.priravia.weighttrackerfree.data;

public class DBField {
	public final String fieldName;
	public final String fieldType;
	public final Integer bnType;
	public final Boolean isKey;
	public final Boolean notNull;
	public final Boolean useStatistics;
	
	public DBField (String fieldname, String fieldtype, Integer bnType, Boolean isKey, Boolean notNull, Boolean useStatistics){
		this.fieldName  = fieldname;
		this.fieldType  = fieldtype;
		this.bnType     = bnType;
		this.isKey      = isKey;
		this.notNull    = notNull;
		this.useStatistics  = useStatistics;	
	}

}
