/*
 * Each public loader first checks the view with canLoad. It then builds a Glide request bound to
 * the view (one overload binds to a passed context), adds placeholder and error drawables or a
 * size override, and loads into the view. Callback variants ask for a Bitmap or a GifDrawable and
 * wrap the caller's lambdas in a RequestListener. sized turns a width and height into an override
 * and divides both by 16 in the fd case. Error lambdas may first load a fallback url into the same
 * view.
 */
package com.evnovik.im.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.evnovik.im.common.R

/**
 * Loads pictures (urls, file paths, resources) into image views with Glide: avatars, chat
 * thumbnails, gifs. A view whose activity is already gone is skipped. A "fd" (disappearing) picture
 * is loaded at a sixteenth of its size, so it shows blurred.
 */
object PictureHelper {

    /**
     * Refuses a null view and logs it. A context that is not an Activity instance always passes.
     * An activity that is finishing or destroyed is refused, because Glide.with throws for a
     * destroyed activity.
     */
    private fun canLoad(view: ImageView?): Boolean {
        val context = view?.context ?: return false.also { LogUtils.i("loadImageAvatar", "Picture loading failed,context is null") }
        val activity = context as? android.app.Activity
        return activity == null || !(activity.isFinishing || activity.isDestroyed)
    }

    /**
     * onLoadFailed calls error and returns false, so Glide still puts the error drawable into the
     * target. onResourceReady calls ready and returns true, which marks the resource as handled,
     * so Glide does not set it on the target.
     */
    private fun <T> listener(error: () -> Unit, ready: (T) -> Unit) = object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean): Boolean {
            error()
            return false
        }

        override fun onResourceReady(resource: T, model: Any?, target: Target<T>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            ready(resource)
            return true
        }
    }

    fun loadImageAvatar(url: String?, imageView: ImageView) {
        if (!canLoad(imageView)) return
        Glide.with(imageView).load(url)
            .apply(RequestOptions().placeholder(R.mipmap.ic_avatar).error(R.mipmap.ic_avatar))
            .into(imageView)
    }

    fun loadImageGroupAvatar(url: String?, imageView: ImageView) {
        if (!canLoad(imageView)) return
        Glide.with(imageView).load(url)
            .apply(RequestOptions().placeholder(R.mipmap.create_group).error(R.mipmap.create_group))
            .into(imageView)
    }

    fun loadCircle(url: String?, imageView: ImageView, placeholder: Int) {
        if (!canLoad(imageView)) return
        Glide.with(imageView).load(url)
            .apply(RequestOptions().transform(CircleCrop()).placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    /** Rounds the corners by corner dp. */
    fun loadRound(url: String?, imageView: ImageView, corner: Float, placeholder: Int) {
        if (!canLoad(imageView)) return
        // coerceAtLeast(1) keeps RoundedCorners from getting a radius of 0 or less, which it
        // rejects; a dp2px result of 0 becomes 1.
        val radius = DisplayUtils.dp2px(imageView.context, corner).coerceAtLeast(1)
        Glide.with(imageView).load(url)
            .apply(RequestOptions().transform(RoundedCorners(radius)).placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    /**
     * A plain load with no options; the error fallbacks below call this for errUrl.
     */
    fun loadFromPath(path: Any?, imageView: ImageView) {
        if (!canLoad(imageView)) return
        Glide.with(imageView).load(path).into(imageView)
    }

    fun loadImagePic(url: String?, imageView: ImageView, placeholder: Int) {
        if (!canLoad(imageView)) return
        // centerCrop fills the view's bounds and cuts off what overflows.
        Glide.with(imageView).load(url)
            .apply(RequestOptions().centerCrop().placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    /** Rounds the corners by radius pixels. */
    fun loadImagePic(url: String?, imageView: ImageView, radius: Int, context: Context, placeholder: Int) {
        if (!canLoad(imageView)) return
        // This overload binds the request to the passed context instead of the view, so the load's
        // lifetime follows that context.
        Glide.with(context).load(url)
            .apply(RequestOptions().transform(RoundedCorners(radius.coerceAtLeast(1))).placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    fun loadImageFromPath(path: Any?, imageView: ImageView) {
        if (!canLoad(imageView)) return
        Glide.with(imageView).load(path).into(imageView)
    }

    /** centerCrop crops the picture to fill the view. */
    fun loadImageFromPath(path: Any?, imageView: ImageView, placeholder: Int, centerCrop: Boolean = false) {
        if (!canLoad(imageView)) return
        var options = RequestOptions().placeholder(placeholder).error(placeholder)
        if (centerCrop) options = options.centerCrop()
        Glide.with(imageView).load(path).apply(options).into(imageView)
    }

    fun loadImageFromPath(path: Any?, imageView: ImageView, width: Int, height: Int, placeholder: Int, centerCrop: Boolean) {
        if (!canLoad(imageView)) return
        // override decodes at the given pixel size instead of the view's size; values below 1 are
        // raised to 1.
        var options = RequestOptions().override(width.coerceAtLeast(1), height.coerceAtLeast(1)).placeholder(placeholder).error(placeholder)
        if (centerCrop) options = options.centerCrop()
        Glide.with(imageView).load(path).apply(options).into(imageView)
    }

    /** Decodes the picture and hands the bitmap to ready, or calls error. */
    fun loadImageFromPath(path: Any?, imageView: ImageView, error: () -> Unit = {}, ready: (Bitmap) -> Unit) {
        if (!canLoad(imageView)) return
        // The listener returns true on success, so Glide does not set the bitmap into the view;
        // ready receives it instead.
        Glide.with(imageView).asBitmap().load(path).listener(listener(error, ready)).into(imageView)
    }

    /**
     * Decodes the picture at width x height and hands the bitmap to ready. When it fails, errUrl
     * (if any) is loaded into the view instead and error is called.
     */
    fun loadImageFromPath(
        path: Any?, imageView: ImageView, width: Int, height: Int, error: () -> Unit, ready: (Bitmap) -> Unit,
        errUrl: String? = null, fd: Boolean = false
    ) {
        if (!canLoad(imageView)) return
        val request: RequestBuilder<Bitmap> = Glide.with(imageView).asBitmap().load(path)
            .apply(sized(width, height, fd))
            .listener(listener({
                // Skipped when errUrl is null, empty or equal to path; a path that is not a String
                // never equals it, so the fallback still loads.
                if (!errUrl.isNullOrEmpty() && errUrl != path) loadFromPath(errUrl, imageView)
                error()
            }, ready))
        request.into(imageView)
    }

    fun loadImageGifFromPath(path: String?, imageView: ImageView, error: () -> Unit, ready: (GifDrawable) -> Unit) {
        if (!canLoad(imageView)) return
        // The gif form of the callback load: ready gets the GifDrawable, and Glide does not put it
        // into the view.
        Glide.with(imageView).asGif().load(path).listener(listener(error, ready)).into(imageView)
    }

    fun loadImageGifFromPath(
        path: String?, imageView: ImageView, width: Int, height: Int, error: () -> Unit, ready: (GifDrawable) -> Unit,
        errUrl: String? = null
    ) {
        if (!canLoad(imageView)) return
        Glide.with(imageView).asGif().load(path)
            .apply(sized(width, height, false))
            .listener(listener({
                // Same fallback rule as the bitmap loader: errUrl is loaded plainly before error
                // runs.
                if (!errUrl.isNullOrEmpty() && errUrl != path) loadFromPath(errUrl, imageView)
                error()
            }, ready))
            .into(imageView)
    }

    /**
     * For example, 640 x 480 gives an override of 640 x 480, or 40 x 30 with fd; a 10 x 10 fd
     * request asks for 1 x 1 because each side stays at least 1.
     */
    private fun sized(width: Int, height: Int, fd: Boolean): RequestOptions {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        return if (fd) RequestOptions().override((w / 16).coerceAtLeast(1), (h / 16).coerceAtLeast(1))
        else RequestOptions().override(w, h)
    }

}
