/*
 * Turns the three bitmap requests of Decoder into one call, decodeAsBitmap, with a target size and
 * an optional slice in target pixels. Subclasses supply the size and the rendering.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * Base of the decoders that render their source at any size.
 */
abstract class VectorDecoder : Decoder {
    constructor(resources: Resources?, resourceId: Int) : super(resources, resourceId)

    constructor(resources: Resources?, uri: Uri) : super(resources, uri)

    override fun isVector(): Boolean = true

    /**
     * Renders the source at renderTargetWidth x renderTargetHeight, all of it or only [slice].
     */
    protected abstract fun decodeAsBitmap(renderTargetWidth: Int, renderTargetHeight: Int, slice: RectF?, state: DrawableState?): Bitmap?

    override fun getBitmap(width: Int, height: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap? {
        // Example: a 1000 x 500 source asked to fit 200 x 200 gives sample 5, so it renders at 200
        // x 100.
        val sample = calculateExactSample(width, height, fitIntoBounds)
        return decodeAsBitmap((size.width / sample).roundToInt() butMin 1, (size.height / sample).roundToInt() butMin 1, null, state)
    }

    override fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
        // The region is moved into the frame of bounds, so (110, 120) inside bounds at (100, 100)
        // becomes (10, 20).
        val slice = RectF(region).apply { offset(-bounds.left, -bounds.top) }
        return decodeAsBitmap(bounds.width().roundToInt() butMin 1, bounds.height().roundToInt() butMin 1, slice, null)
    }

    override fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? {
        val scale = 1f / sampleSize
        val sampledSlice = RectF(slice.left * scale, slice.top * scale, slice.right * scale, slice.bottom * scale)
        // The target is the whole source at 1/sampleSize, using integer division, and the slice is
        // scaled by the same factor.
        return decodeAsBitmap(size.width / sampleSize butMin 1, size.height / sampleSize butMin 1, sampledSlice, null)
    }
}
