/*
 * Builds OpenGL ES 3.0 shader programs from asset or raw-resource source text, and maps a depth
 * value to a gradient color for point rendering. Both loaders read the source text, then
 * createProgram compiles each stage with loadShader and links them. A 0 from any stage ends the
 * chain and is returned as the program id. checkGLError turns a pending GL error into an
 * exception, so the steps it guards throw rather than return 0. Every GL call here needs a GL
 * context that is current on the calling thread.
 */
package com.ralnelio.slamgo.ros.util

import android.content.res.Resources
import android.opengl.GLES30
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import org.ros.android.view.visualization.Color

/**
 * Shader统一工具
 */
object ShaderUtil {

    private const val TAG = "ES30_ERROR"

    /**
     * 编译Shader
     *
     * @param shaderType shader类型，定点/片段着色器
     * @param source 着色器代码
     *
     * @return Shader id
     */
    fun loadShader(shaderType: Int, source: String?): Int {
        // glCreateShader returns 0 on failure, and 0 is also the failure value this method
        // returns.
        var shader = GLES30.glCreateShader(shaderType)
        if (0 != shader) {
            // Pass in shader source code
            GLES30.glShaderSource(shader, source)
            // Compile shader
            GLES30.glCompileShader(shader)
            // This throws on a pending GL error, while a plain compile failure only shows up in
            // the status check below.
            checkGLError("glCompileShader")

            // Have OpenGL return compile log
            val compiled = IntArray(1)
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader $shaderType:")
                Log.e(TAG, "ERROR: " + GLES30.glGetShaderInfoLog(shader))
                // The failed shader is deleted so a caller that gets 0 has nothing left to clean
                // up.
                GLES30.glDeleteShader(shader)
                shader = 0
            }
        } else {
            Log.e(TAG, "Could not Create shader $shaderType:Error:$shader")
        }
        return shader
    }

    /**
     * 在Assets文件夹下寻找Shader代码，并编译和链接
     *
     * @param vertexFileName 着色器代码路径
     * @param fragmentFileName 着色器代码路径
     * @param res Resources
     *
     * @return Shader id
     */
    fun loadProgramFromAssets(
        vertexFileName: String?, fragmentFileName: String?,
        res: Resources
    ): Int {
        // Read shader source code
        val vertexShaderSource = loadFromAssetsFile(vertexFileName, res)
        val fragmentShaderSource = loadFromAssetsFile(fragmentFileName, res)
        return createProgram(vertexShaderSource, fragmentShaderSource)
    }

    /**
     * 在raw文件夹下寻找Shader代码，并编译和链接
     *
     * @param vertexResourceId 着色器代码资源id
     * @param fragmentResourceId 着色器代码资源id
     * @param res Resources
     *
     * @return Shader id
     */
    fun loadProgramFromRaw(
        vertexResourceId: Int, fragmentResourceId: Int,
        res: Resources
    ): Int {
        // use closes each resource stream after its bytes are decoded as UTF-8.
        val vertexShaderSource = res.openRawResource(vertexResourceId)
            .use { String(it.readBytes(), Charsets.UTF_8) }

        val fragmentShaderSource = res.openRawResource(fragmentResourceId)
            .use { String(it.readBytes(), Charsets.UTF_8) }
        return createProgram(vertexShaderSource, fragmentShaderSource)
    }

    /**
     * 错误状态检查
     *
     * @param op Error
     */
    fun checkGLError(op: String) {
        val error = GLES30.glGetError()
        if (error != GLES30.GL_NO_ERROR) {
            Log.e(TAG, "$op: glError $error")
            // This throws instead of returning an error code, so a failing call in createProgram
            // or loadShader leaves through the exception.
            throw RuntimeException("$op: glError $error")
        }
    }

    /**
     * 编译并链接Shader
     *
     * @param vertexSource Vertex代码
     * @param fragmentSource Fragment代码
     */
    fun createProgram(vertexSource: String?, fragmentSource: String?): Int {
        // Read vertex shader source code
        val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexSource)
        // If the vertex stage fails, the fragment shader is never compiled.
        if (vertexShader == 0) {
            return 0
        }

        // Read fragment shader source code
        val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
        if (fragmentShader == 0) {
            return 0
        }

        // Have OpenGL assign code numbers to compiled shaders and create shader programs
        var program = GLES30.glCreateProgram()
        if (0 != program) {
            // Associate vertex shader code with the program
            GLES30.glAttachShader(program, vertexShader)
            checkGLError("glAttachShader")

            // Associate fragment shader code with the program
            GLES30.glAttachShader(program, fragmentShader)
            checkGLError("glAttachShader")

            // Create OpenGL program executables
            GLES30.glLinkProgram(program)
            val linkStatus = IntArray(1)
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
            // On link failure the program is deleted and 0 is returned, the same as for a compile
            // failure.
            if (linkStatus[0] != GLES30.GL_TRUE) {
                Log.e(TAG, "ERROR: " + GLES30.glGetProgramInfoLog(program))
                GLES30.glDeleteProgram(program)
                program = 0
            }
        } else {
            Log.e(TAG, "glCreateProgram Failed: $program")
        }
        return program
    }

    /**
     * 读取Shader代码
     *
     * @param fileName 文件名路径
     * @param res Resources
     *
     * @return string 代码
     */
    fun loadFromAssetsFile(fileName: String?, res: Resources): String? {
        var result: String? = null
        try {
            val am = res.assets
            // A null name throws here, and the catch below turns it into a null return.
            val inputStream = am.open(fileName!!)
            val baos = ByteArrayOutputStream()
            // Reads one byte per call until -1 marks the end of the stream.
            var buffer = inputStream!!.read()
            while (buffer != -1) {
                baos.write(buffer)
                buffer = inputStream.read()
            }
            val textString = baos.toByteArray()
            baos.close()
            inputStream.close()
            result = String(textString, Charsets.UTF_8)
            // The pattern matches a CR LF pair, so Windows line endings become single newlines.
            result = result.replace("\\r\\n".toRegex(), "\n")
        } catch (e: Exception) {
            // Any read error is logged and the method returns null, leaving the caller to deal
            // with a missing source.
            e.printStackTrace()
        }
        return result
    }

    /**
     * 计算距离上色
     */
    fun calculatePointColor(zValue: Float): Color {
        // 将距离值映射到颜色范围
        val minValue = -2f // 最小值
        // Depths outside -2 to 20 are clamped, so every z of 20 or more is pure red and every z of
        // -2 or less is pure blue.
        val maxValue = 20f // 最大值

        // 将距离值限制在最小值至最大值之间
        val normalizedValue = min(max(zValue, minValue), maxValue)

        // 确定两段颜色的分界
        val sectionSize = (maxValue + minValue) / 2
        val colorA = arrayOf(0xFF, 0x00, 0x00) // 红色
        val colorB = arrayOf(0x00, 0xFF, 0x00) // 绿色
        val colorC = arrayOf(0x00, 0x00, 0xFF) // 蓝色

        // The first segment runs from blue to green, giving a delta of (0, 255, -255).
        val startColor = colorC
        val endColor = colorB
        val deltaColor = arrayOf(
            endColor[0] - startColor[0],
            endColor[1] - startColor[1],
            endColor[2] - startColor[2]
        )
        // The second segment runs from green to red, giving a delta of (255, -255, 0).
        val startColor2 = colorB
        val endColor2 = colorA
        val deltaColor2 = arrayOf(
            endColor2[0] - startColor2[0],
            endColor2[1] - startColor2[1],
            endColor2[2] - startColor2[2]
        )
        // 根据距离值确定颜色部分
        var red: Int
        var green: Int
        var blue: Int
        if (normalizedValue < sectionSize) {
            // Example: z = 3.5 gives progress (3.5 + 2) / (9 + 2) = 0.5, which yields red 0, green
            // 127 and blue 127 after truncation.
            val progress2 =
                (normalizedValue - minValue) / (sectionSize - minValue)
            red = (startColor[0] + deltaColor[0] * progress2).toInt()
            green = (startColor[1] + deltaColor[1] * progress2).toInt()
            blue = (startColor[2] + deltaColor[2] * progress2).toInt()
        } else {
            // Example: z = 14.5 gives progress (14.5 - 9) / (20 - 9) = 0.5, which yields red 127,
            // green 127 and blue 0.
            val progress2 =
                (normalizedValue - sectionSize) / (maxValue - sectionSize)
            red = (startColor2[0] + deltaColor2[0] * progress2).toInt()
            green = (startColor2[1] + deltaColor2[1] * progress2).toInt()
            blue = (startColor2[2] + deltaColor2[2] * progress2).toInt()
        }
        // The channels are whole numbers from 0 to 255, and the same alpha of 100 is passed for
        // every point.
        return Color.fromHexAndAlpha(red, green, blue, 100)
    }
}
