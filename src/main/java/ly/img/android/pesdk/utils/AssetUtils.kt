package ly.img.android.pesdk.utils

import android.content.res.AssetFileDescriptor
import android.net.Uri
import java.io.IOException
import ly.img.android.IMGLY

private const val ASSET_PATH = "/android_asset/"

/**
 * The descriptor of the asset that a `file:///android_asset/...` [uri] names, null when it can't
 * be opened.
 */
fun getAssetResourceFileDescriptor(uri: Uri): AssetFileDescriptor? = try {
    // Stripping the prefix leaves the asset name: /android_asset/test_media.mp4 opens
    // test_media.mp4. A Uri without a path throws here.
    IMGLY.appContext.assets.openFd(uri.path!!.removePrefix(ASSET_PATH))
} catch (e: IOException) {
    null
}

/**
 * True for a `file:///android_asset/...` Uri.
 */
internal fun isAssetUri(uri: Uri): Boolean = uri.scheme == "file" && uri.path?.startsWith(ASSET_PATH) == true
