package com.bradetec.mf.common.dirconfig;

/**
 * The XML to import is not valid for this directory.
 */
public class InvalidXMLException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public InvalidXMLException(String message)
    {
        super(message);
    }
}
