package com.norbevia.metadataService.ui.jsp;

import java.io.File;
import java.io.FileFilter;

/**
 * Simple file filter based on file extension
 */
public class MDFileExtensionFilter implements FileFilter
{

    protected String m_fileExtension;

    public MDFileExtensionFilter( String fileExtension )
    {
        // The dot is added so that "xml" matches "a.xml" but not "axml". Matching is
        // case-sensitive and also applies to directory names.
        m_fileExtension = "." + fileExtension;
    }

    /**
     *  @param f file to evaluate for acceptance
     */
    public boolean accept( File f )
    {
        return f.getName().endsWith( m_fileExtension );
    }
}
