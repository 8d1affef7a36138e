/*
 * Orders file entries newest first by last-modified time. A null entry or a null File counts as
 * time 0, as does a missing file, for which lastModified returns 0, so these sort last.
 */
package com.evnovik.im.helper;

import com.evnovik.im.core.model.RecentModel;

import java.io.File;
import java.util.Comparator;

public final class FileTimeComparator implements Comparator<RecentModel.File> {
    @Override
    public int compare(RecentModel.File file1, RecentModel.File file2) {
        File first = file1 != null ? file1.getFile() : null;
        File second = file2 != null ? file2.getFile() : null;
        long firstTime = first != null ? first.lastModified() : 0L;
        long secondTime = second != null ? second.lastModified() : 0L;
        byte result;
        // newest first
        if (firstTime < secondTime) {
            result = 1;
        } else if (firstTime > secondTime) {
            result = -1;
        } else {
            result = 0;
        }

        return result;
    }
}
