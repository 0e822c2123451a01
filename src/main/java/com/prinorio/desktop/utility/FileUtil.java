package com.prinorio.desktop.utility;

import java.io.File;

public class FileUtil {

    /**
     * Returns the text after the last dot of the file name, for example "har" for "a.b.har", or ""
     * when the name has no extension.
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex < 0) {
            return "";
        }
        return fileName.substring(dotIndex + 1);
    }
}
