/*
 * A Runnable that checks a shared file's size against a limit picked from its name, calling back
 * with ShareState.LIMIT only when the size exceeds that limit; otherwise the callback is never
 * called.
 */
package com.evnovik.im.viewmodel

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.evnovik.im.common.ext.document
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.core.model.ShareResultState
import com.evnovik.im.core.model.ShareState

internal class FileSizeLimitTask internal constructor(
    private val uri: Uri,
    private val callback: (ShareResultState) -> Unit
) :
    Runnable {
    override fun run() {
        //apk 文件超过 10M、其他文件超过 100M 时提示超限
        val fileName = CompatUtil.getFileName(uri);
        if (fileName.isNotEmpty()) {

            if(fileName.endsWith(".apk")) {
                val df: DocumentFile? = uri.document()
                // 10 * 1024 * 1024 is 10,485,760 bytes; a missing document counts as 0, so it
                // never exceeds.
                if((df?.length() ?: 0L) > 10 * 1024 * 1024
                ) {
                    callback.invoke(ShareResultState(ShareState.LIMIT))
                }
            }
            else {
                val df: DocumentFile? = uri.document()
                if((df?.length() ?: 0L) > 100 * 1024 * 1024
                ) {
                    callback.invoke(ShareResultState(ShareState.LIMIT))
                }
            }
        }
    }
}
