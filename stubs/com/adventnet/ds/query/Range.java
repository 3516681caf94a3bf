/*
 * Stand-in for the query layer's row range: from a 1-based start index (0 also means the first
 * row), at most numOfObjects rows.
 */
package com.adventnet.ds.query;

public class Range {

	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	public String toSQL() {
		return "LIMIT " + numOfObjects + " OFFSET " + Math.max(0, startIndex - 1);
	}
}
