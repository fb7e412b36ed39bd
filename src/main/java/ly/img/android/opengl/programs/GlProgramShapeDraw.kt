/*
 * Compiles a shader pair that draws a texture over a shape, but only when the program is first
 * used in a GL context, and exposes its attribute and sampler locations. GlShape.enable calls
 * use() and then reads positionHandle and textureCoordinateHandle to point its vertex data at
 * them. setUniformImage binds a texture for the u_image sampler. The handles hold until onRelease
 * or onRebound clears programHandle; the next use() then builds the program again.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture

/**
 * A GL program that draws a texture over a shape.
 */
class GlProgramShapeDraw : GlObject() {
    private var programHandle = 0

    var positionHandle = 0
        private set
    var textureCoordinateHandle = 0
        private set
    private var imageHandle = 0

    /** Compiles and links the program on first use in a GL context, then makes it current. */
    fun use() {
        if (programHandle == 0) {
            programHandle = GLES20.glCreateProgram()
            GLES20.glAttachShader(programHandle, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
            GLES20.glAttachShader(programHandle, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
            GLES20.glLinkProgram(programHandle)
            // Locations are read once after linking and reused on every later use().
            positionHandle = GLES20.glGetAttribLocation(programHandle, "a_position")
            textureCoordinateHandle = GLES20.glGetAttribLocation(programHandle, "a_texCoord")
            imageHandle = GLES20.glGetUniformLocation(programHandle, "u_image")
        }
        GLES20.glUseProgram(programHandle)
    }

    private fun compile(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    /** Binds [texture] for the program's image sampler. */
    fun setUniformImage(texture: GlTexture) {
        // The texture unit is always 0, so this program samples one image per draw.
        texture.bindTexture(imageHandle, 0)
    }

    override fun onRelease() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle)
            programHandle = 0
        }
    }

    /**
     * The old context took its names with it, so the handle is only forgotten, not deleted.
     */
    override fun onRebound() {
        programHandle = 0
    }

    companion object {
        private const val VERTEX_SHADER = """
            attribute vec4 a_position;
            attribute vec2 a_texCoord;
            varying vec2 v_texCoord;
            void main() {
                gl_Position = a_position;
                v_texCoord = a_texCoord;
            }
        """

        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D u_image;
            varying vec2 v_texCoord;
            void main() {
                gl_FragColor = texture2D(u_image, v_texCoord);
            }
        """
    }
}
