/*
 * Each function hands its receiver, as the first argument, and its parameters to the FormatterKt
 * static method of the same name, and returns that result unchanged. All formatting rules
 * therefore live in FormatterKt. Java sees these functions as static methods of
 * FormatterExtensionsKt.
 */
@file:JvmName("FormatterExtensionsKt")

package com.evnovik.im.common.ext

import android.content.Context
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import com.evnovik.im.core.database.FavoriteRecord
import com.lzy.okgo.model.Progress
import java.io.File

/*
 * The extension functions whose bodies stand as static methods of FormatterKt.java, in the form
 * Kotlin callers call them.
 */

fun Progress.formatTotal(): String = FormatterKt.formatTotal(this)

fun Progress.formatCurrent(): String = FormatterKt.formatCurrent(this)

fun Progress.progressValue(): Int = FormatterKt.progressValue(this)

fun formatOldDate(days: Int): Long = FormatterKt.formatOldDate(days)

fun formatSecond(chronometer: Chronometer): Int = FormatterKt.formatSecond(chronometer)

fun decimalFormat(d: Double): String = FormatterKt.decimalFormat(d)

fun String.formatUserName(context: Context, userId: String?): String = FormatterKt.formatUserName(this, context, userId)

/**
 * Both formatUserName forms compile to formatUserName(String, Context, String), because
 * nullability is not part of the JVM signature. This one takes a nullable remark instead of a
 * String receiver.
 */
@JvmName("formatRemarkName")
fun formatUserName(remark: String?, context: Context, userId: String?): String =
    FormatterKt.formatUserName(remark, context, userId)

/**
 * It differs from ImageViewExtension's loadAvatar(avatarUrl) only by userId, so Kotlin picks the
 * overload by argument count.
 */
fun ImageView.loadAvatar(avatarUrl: String?, userId: String?) = FormatterKt.loadAvatar(this, avatarUrl, userId)

fun formatAdminType(textView: TextView, adminType: Int) = FormatterKt.formatAdminType(textView, adminType)

fun FavoriteRecord.netWorkUrl(): String = FormatterKt.netWorkUrl(this)

fun FavoriteRecord.thumbnail(): File = FormatterKt.thumbnail(this)

fun FavoriteRecord.original(): File = FormatterKt.original(this)

fun FavoriteRecord.description(): String? = FormatterKt.description(this)

fun FavoriteRecord.localFile(): File? = FormatterKt.localFile(this)

fun FavoriteRecord.videoFile(): File = FormatterKt.videoFile(this)

fun FavoriteRecord.localFilePath(): String? = FormatterKt.localFilePath(this)

fun figurePath(record: FavoriteRecord): String? = FormatterKt.figurePath(record)

fun String.file(): File = FormatterKt.file(this)
