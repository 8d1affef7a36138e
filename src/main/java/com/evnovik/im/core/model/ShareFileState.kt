/*
 * Carries a file list, a FileResponse list, an optional ShareItem and a success flag, each
 * defaulting to null or false.
 */
package com.evnovik.im.core.model

import com.evnovik.im.core.response.FileResponse
import java.io.File
import java.util.ArrayList

data class ShareFileState(
    val files: ArrayList<File>? = null,
    val ids: ArrayList<FileResponse>? = null,
    val shareItem: ShareItem? = null,
    val isSuccess:Boolean = false,
)
