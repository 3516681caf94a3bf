/*
 * Stand-in for the persistence framework's failure to read table metadata.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
