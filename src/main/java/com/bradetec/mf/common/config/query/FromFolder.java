package com.bradetec.mf.common.config.query;

/**
 * FROM the elements of one folder of the logical name space.
 */
public final class FromFolder extends From
{
    private static final long serialVersionUID = 0L;

    private final String m_folderName;

    public FromFolder(String folderName)
    {
        // The folder name is not rewritten when a query's names are replaced.
        m_folderName = folderName;
    }

    public String getFolderName()
    {
        return m_folderName;
    }
}
