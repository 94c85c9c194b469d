package com.velsavex.corephoto.support;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaFileUtils {

    /**
     * The files of the output folder accepted by filter (all when null), newest first.
     */
    public static List<File> getFiles(Context context, FileFilter filter) {
        List<File> files = new ArrayList<>(Arrays.asList(FileNameUtil.getOutputDir(context).listFiles(filter)));
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }
}
