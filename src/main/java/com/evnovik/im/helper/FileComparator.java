/*
 * Orders file entries with directories before files and then by name, ignoring case; entries
 * holding the same File instance compare equal at once.
 */
package com.evnovik.im.helper;

import com.evnovik.im.core.model.RecentModel;

import java.util.Comparator;

public class FileComparator implements Comparator<RecentModel.File> {

    @Override
    public int compare(RecentModel.File file1, RecentModel.File file2) {

        java.io.File object1 = file1.getFile();
        java.io.File object2 = file2.getFile();

        if (object1 == object2) {
            return 0;
        }
        if (object1.isDirectory() && object2.isFile()) {
            return -1;
        }
        if (object1.isFile() && object2.isDirectory()) {
            return 1;
        }
        // Two directories, two files, or paths that are neither all fall through to the name
        // comparison.
        return object1.getName().compareToIgnoreCase(object2.getName());
    }
}
