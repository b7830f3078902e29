/*
 * A distinct DirectoryServiceException subtype with just a message, constructible only from
 * classes in this package.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

public class DirLockedException extends DirectoryServiceException {

	DirLockedException(String msg) 
	{
		super(msg);
	}
}
