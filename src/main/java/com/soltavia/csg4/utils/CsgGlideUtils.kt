package com.soltavia.csg4.utils

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.soltavia.csg4.services.CsgProvider

object CsgGlideUtils {
    /** A picture kept encrypted at [path] (a profile picture), decrypted with [keyMaterial]; none without both. */
    @JvmStatic
    fun loadEncryptedImage(manager: RequestManager, path: String?, keyMaterial: ByteArray?): RequestBuilder<Drawable> =
        manager.load(if (path != null && keyMaterial != null) CsgProvider.instance.attachmentService().decryptFile(path, keyMaterial) else null)

    /** [initialView] (the initials shown in place of a picture) is hidden once the picture is in. */
    @JvmStatic
    fun hideOnLoad(builder: RequestBuilder<Drawable>, initialView: View): RequestBuilder<Drawable> =
        builder.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                initialView.visibility = View.GONE
                return false
            }
        })

    /** Pictures from the encrypted store (thumbnails) are not written to Glide's disk cache. */
    @JvmStatic
    fun <T> withoutDiskCache(builder: RequestBuilder<T>): RequestBuilder<T> =
        builder.diskCacheStrategy(DiskCacheStrategy.NONE)
}
