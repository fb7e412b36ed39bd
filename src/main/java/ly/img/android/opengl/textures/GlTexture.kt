package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

/**
 * A GL texture name, bound for a sampler of a program.
 */
open class GlTexture : GlObject() {
    /**
     * Stays 0 until the first bindTexture in the current context.
     */
    var textureHandle = 0
        private set

    /** Binds this texture to the texture unit [slot] and points the sampler [uniformHandle] at it. */
    fun bindTexture(uniformHandle: Int, slot: Int) {
        if (textureHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenTextures(1, handles, 0)
            textureHandle = handles[0]
        }
        // Slot counts from GL_TEXTURE0: slot 1 selects GL_TEXTURE1, and the sampler is given the
        // same number 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
        GLES20.glUniform1i(uniformHandle, slot)
    }

    override fun onRelease() {
        if (textureHandle != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
            textureHandle = 0
        }
    }

    /**
     * Names from a lost context are gone, so the handle is only forgotten; bindTexture makes a new
     * one.
     */
    override fun onRebound() {
        textureHandle = 0
    }
}
