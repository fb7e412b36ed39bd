package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * A triangle strip whose vertices hold a position (x, y) and a texture coordinate (u, v) each,
 * kept in a vertex buffer.
 */
class GlShape(vertices: FloatArray, private val isStatic: Boolean) : GlObject() {
    /**
     * A direct buffer in native byte order, which glBufferData can read. Its position is reset to
     * 0 so the upload starts at the first float.
     */
    private val data = ByteBuffer.allocateDirect(vertices.size * FLOAT_SIZE).order(ByteOrder.nativeOrder())
        .asFloatBuffer().put(vertices).also { it.position(0) }

    /**
     * 0 means there is no buffer in the current context yet; enable() creates and uploads one.
     */
    private var bufferHandle = 0
    private var enabledProgram: GlProgramShapeDraw? = null

    /**
     * Uses [program] and points its position and texture coordinate attributes at this shape.
     */
    fun enable(program: GlProgramShapeDraw) {
        program.use()
        // The data is uploaded once per context. After onRebound the handle is 0 again, so the
        // next enable() uploads anew.
        if (bufferHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenBuffers(1, handles, 0)
            bufferHandle = handles[0]
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle)
            // The size is in bytes. The 16 floats of the fill quad give 64.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * FLOAT_SIZE, data, if (isStatic) GLES20.GL_STATIC_DRAW else GLES20.GL_DYNAMIC_DRAW)
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle)
        GLES20.glEnableVertexAttribArray(program.positionHandle)
        // The stride is 16 bytes: x and y sit at offset 0, u and v at offset 8.
        GLES20.glVertexAttribPointer(program.positionHandle, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 0)
        GLES20.glEnableVertexAttribArray(program.textureCoordinateHandle)
        GLES20.glVertexAttribPointer(program.textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 2 * FLOAT_SIZE)
        // Kept so that disable() turns off the same attribute locations that were enabled here.
        enabledProgram = program
    }

    fun disable() {
        enabledProgram?.let {
            GLES20.glDisableVertexAttribArray(it.positionHandle)
            GLES20.glDisableVertexAttribArray(it.textureCoordinateHandle)
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        enabledProgram = null
    }

    override fun onRelease() {
        if (bufferHandle != 0) {
            GLES20.glDeleteBuffers(1, intArrayOf(bufferHandle), 0)
            bufferHandle = 0
        }
    }

    /**
     * The old context's buffer died with it, so the handle is only forgotten and never deleted.
     */
    override fun onRebound() {
        bufferHandle = 0
    }

    companion object {
        private const val FLOAT_SIZE = 4
        /**
         * Four floats per vertex: x, y, u, v.
         */
        private const val VERTEX_STRIDE = 4 * FLOAT_SIZE

        /** A quad over the whole viewport: x, y, u, v for each corner of the strip. */
        @JvmField
        val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
        )
    }
}
