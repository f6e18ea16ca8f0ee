/*
 * A checked exception that carries only a detail message, handed to its superclass.
 */
package com.drareza.mobiletoken.exceptions;

public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public StorageException(String detailMessage) {
		super(detailMessage);
	}
}
