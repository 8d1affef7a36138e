/*
 * Rejects hidden entries, accepts every directory, and accepts files whose name contains one of
 * the types in all-lower or all-upper case; a null or empty type list accepts every visible file.
 */
package com.evnovik.im.helper

import java.io.File

class FileFilter(private val mTypes: Array<String>?) : java.io.FileFilter {
    override fun accept(file: File): Boolean {
        if (file.isHidden) {
            return false
        }

        //  目录可展开
        if (file.isDirectory) {
            return true
        }

        if (mTypes != null && mTypes.isNotEmpty()) {
            for (ext in mTypes) {
                // The test is a substring match, so "pdf" also accepts "a.pdf.txt".
                if (file.name.contains(ext.toLowerCase()) || file.name
                        .contains(ext.toUpperCase())
                ) {
                    return true
                }
            }
            return false
        }
        return true
    }
}
