package com.otaliastudios.opengl.program

import android.opengl.GLES20

import com.otaliastudios.opengl.core.Egloo

/**
 * Helper class to handle OpenGL program variables,
 * either attributes or uniforms, each identified by a name that is known by the OpenGL program
 * itself.
 */
class GlHandle private constructor(program: Int, type: Type, val name: String) {

    /**
     * The type of variable, uniform or attribute.
     */
    enum class Type {
        ATTRIB, UNIFORM
    }

    /**
     * The location of this variable, as returned by OpenGL.
     */
    val value: Int

    /**
     * The lookup runs once at construction, so the program must already be linked.
     */
    init {
        // OpenGL returns -1 when name names no active variable of that type in the program.
        value = when (type) {
            Type.ATTRIB -> GLES20.glGetAttribLocation(program, name)
            Type.UNIFORM -> GLES20.glGetUniformLocation(program, name)
        }
        Egloo.checkGlProgramLocation(value, name)
    }

    companion object {

        /**
         * Creates a new handle for an attribute with the given [name].
         */
        fun getAttrib(program: Int, name: String): GlHandle {
            return GlHandle(program, Type.ATTRIB, name)
        }

        /**
         * Creates a new handle for an uniform with the given [name].
         */
        fun getUniform(program: Int, name: String): GlHandle {
            return GlHandle(program, Type.UNIFORM, name)
        }
    }
}
