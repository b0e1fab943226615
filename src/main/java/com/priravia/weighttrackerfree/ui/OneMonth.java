package com.priravia.weighttrackerfree.ui;

/**
 * Groups all the entries of a month.
 */
class OneMonth {

	final String name;
	/**
	 * Holds the varargs array itself; callers of getSingleEntries share it.
	 */
	final SingleEntry[] singleEntries;

	public OneMonth(String name, SingleEntry... singleEntries) {
		this.name = name;
		this.singleEntries = singleEntries;
	}

	public SingleEntry[] getSingleEntries() {
		return singleEntries;
	}
}
