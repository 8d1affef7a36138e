/*
 * Each function passes its receiver as the first argument, then its parameters unchanged, to the
 * facade's static method of the same name, and returns that result as is. Java sees these
 * functions as static methods of KotlinExtensionsKt. Where two Kotlin forms would compile to the
 * same JVM signature, @JvmName gives one of them another JVM name.
 */
@file:JvmName("KotlinExtensionsKt")

package com.evnovik.im.common.ext

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import java.io.File

/*
 * The extension functions whose bodies stand as static methods of the Java facades in this package
 * (ContextExtensionKt, ViewExtensionKt, IntentExtensionKt, IntExtensionKt, UriExtendsKt, TextWatcherExtKt,
 * SystemServiceExtKt), in the form Kotlin callers call them. FormatterKt's are in FormatterExtensions.kt.
 */

fun toast(content: String) = ContextExtensionKt.toast(content)

/**
 * Without this name, the function would compile to toast(String), the same static signature as the
 * top-level toast above, and the file would not build. Kotlin callers still write "text".toast().
 */
@JvmName("toastContent")
fun String.toast() = ContextExtensionKt.toast(this)

fun toastToLong(content: String) = ContextExtensionKt.toastToLong(content)

fun TextView.setBoldText(isBold: Boolean) = ViewExtensionKt.setBoldText(this, isBold)

fun TextView.enable(enable: Boolean) = ViewExtensionKt.enable(this, enable)

fun ViewGroup.inflate(res: Int): View = ViewExtensionKt.inflate(this, res)

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) =
    ViewExtensionKt.afterTextChanged(this, afterTextChanged)

fun TextView.textWatcher(watcher: KtxTextWatcher.() -> Unit) = TextWatcherExtKt.textWatcher(this, watcher)

fun <T : Activity> startActivity(context: Context, clazz: Class<T>) = IntentExtensionKt.startActivity(context, clazz)

/**
 * startActivity(fragment, clazz) and Fragment.startActivity(clazz) both compile to
 * startActivity(Fragment, Class), so one of them needs another JVM name.
 */
@JvmName("startActivityFrom")
fun <T : Activity> startActivity(fragment: Fragment, clazz: Class<T>) = IntentExtensionKt.startActivity(fragment, clazz)

/**
 * Its JVM form (Context, Class) matches the top-level startActivity(context, clazz). It can share
 * startActivityOf with the reified one below because that one takes one parameter fewer.
 */
@JvmName("startActivityOf")
fun <T : Activity> Context.startActivity(clazz: Class<T>) = IntentExtensionKt.startActivity(this, clazz)

fun <T : Activity> Fragment.startActivity(clazz: Class<T>) = IntentExtensionKt.startActivity(this, clazz)

/**
 * Kotlin inlines this at each call and takes the activity class from the type argument, as in
 * startActivity<SomeActivity>(context).
 */
inline fun <reified T : Activity> startActivity(context: Context) = startActivity(context, T::class.java)

/**
 * Its JVM form, startActivity(Context), would match the reified top-level function above.
 */
@JvmName("startActivityOf")
inline fun <reified T : Activity> Context.startActivity() = startActivity(this, T::class.java)

fun <T : Activity> Activity.startActivityForResult(clazz: Class<T>, requestCode: Int) =
    IntentExtensionKt.startActivityForResult(this, clazz, requestCode)

fun Intent.startUrl(context: Context, url: String) = IntentExtensionKt.startUrl(this, context, url)

fun Context.getClipboardManager(): ClipboardManager? = SystemServiceExtKt.getClipboardManager(this)

fun Int.formatConnectState(context: Context): String = IntExtensionKt.formatConnectState(this, context)

fun formatAudioIcon(type: Int): Int = IntExtensionKt.formatAudioIcon(type)

fun copyAndConvert(uri: Uri, context: Context, outFilePath: String): File =
    UriExtendsKt.copyAndConvert(uri, context, outFilePath)

fun copyAndConvert(uri: Uri, context: Context, outUri: Uri?) = UriExtendsKt.copyAndConvert(uri, context, outUri)

fun Uri.getName(): String = UriExtendsKt.getName(this)

fun Uri.getType(): String = UriExtendsKt.getType(this)

fun Uri.isFile(): Boolean = UriExtendsKt.isFile(this)

fun Uri.document(): DocumentFile? = UriExtendsKt.document(this)
