/*
 * Passes the bitmap to FileQUtils.saveSignImageBox and returns whatever that call returns.
 */
package com.evnovik.im.common.ext

import android.graphics.Bitmap
import com.evnovik.im.common.utils.FileQUtils

fun Bitmap.copyAndConvert() =FileQUtils.saveSignImageBox(this)
