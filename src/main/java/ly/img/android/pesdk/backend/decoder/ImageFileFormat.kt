/*
 * Stored image kinds, matched by ImageSource from the decoded MIME type.
 */
package ly.img.android.pesdk.backend.decoder

enum class ImageFileFormat {
    JPEG,
    PNG,
    WEBP,
    UNSUPPORTED
}
