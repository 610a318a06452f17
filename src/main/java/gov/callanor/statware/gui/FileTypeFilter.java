package gov.callanor.statware.gui;

import java.io.File;
import java.io.FileFilter;

/**
* FileTypeFilter is used for filtering a list of files/directories.
*/
public class FileTypeFilter implements FileFilter {
    private int fType = 0;
    public static int FILES_ONLY=1, DIRECTORIES_ONLY=2, FILES_AND_DIRECTORIES=3;

    /**
    * Constuctor. Pass in the type of filter from {@link #FILES_ONLY FILES_ONLY},
    * {@link #DIRECTORIES_ONLY DIRECTORIES_ONLY} or {@link #FILES_AND_DIRECTORIES FILES_AND_DIRECTORIES}
    * @param t The type of filter
    */
    public FileTypeFilter(int t) {
        fType = t;
    }

    public boolean accept(File pathname) {
        // The default type 0 accepts nothing.
        if (fType == 0) return false;
        if (fType == FILES_ONLY && pathname.isFile()) return true;
        // DIRECTORIES_ONLY is what the R install search uses, so plain files in that folder are
        // skipped.
        if (fType == DIRECTORIES_ONLY && pathname.isDirectory()) return true;
        if (fType == FILES_AND_DIRECTORIES && (pathname.isFile() || pathname.isDirectory())) return true;

        return false;
    }
}
