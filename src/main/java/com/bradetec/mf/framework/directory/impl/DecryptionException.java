/*
 * A DirectoryServiceException subtype holding only a message; its package-private constructor lets
 * only this package create it.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

public class DecryptionException extends DirectoryServiceException {

	DecryptionException(String msg) 
	{
		super(msg);
	}
}
