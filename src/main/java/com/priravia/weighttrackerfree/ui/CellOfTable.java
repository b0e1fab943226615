/*
 * Holds an immutable pair of a text value and a text color; toString always returns an empty
 * string.
 */
package com.priravia.weighttrackerfree.ui;

class CellOfTable {
	public final String strValue;
	public final int intTextColor;

	CellOfTable(String strValue, int intTextColor) {
		this.strValue = strValue;
		this.intTextColor = intTextColor;
	}

	@Override
	public String toString() {
		return "";
	}

}
