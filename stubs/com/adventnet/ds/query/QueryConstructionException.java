/*
 * Stand-in for the query layer's exception: a query could not be built or did not yield rows.
 */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

	public QueryConstructionException(String message) {
		super(message);
	}
}
