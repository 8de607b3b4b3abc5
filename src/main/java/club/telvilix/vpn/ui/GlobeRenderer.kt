/*
 * Draws a rotating, textured globe by covering the viewport with one quad and working out the
 * sphere for each pixel in a fragment shader. onSurfaceCreated loads the earth texture and builds
 * the shader program, then caches the attribute and uniform locations that onDrawFrame fills. The
 * earth texture comes from a bitmap handed over through preloadBitmap, or else from decoding the
 * asset. Each frame feeds the viewport size, the yaw read from RotationClock, a theme flag and the
 * texel size into the shader. Theme and preloaded bitmap are volatile because other threads write
 * them while the GL thread reads them. release deletes the GL objects and needs the same GL
 * context to be current.
 */
package club.telvilix.vpn.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import java.io.IOException
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlin.math.min

internal class GlobeRenderer(
    private val assets: AssetManager,
    private val rotationClock: RotationClock
) : GLSurfaceView.Renderer {

    /**
     * Four clip-space corners drawn as a triangle strip cover the whole viewport; the fragment
     * shader alone decides which pixels belong to the globe.
     */
    private val quadBuffer: FloatBuffer = toNativeBuffer(
        floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
        )
    )

    /**
     * Zero means no program exists yet; release tests for it.
     */
    private var programId = 0
    private var positionHandle = 0
    private var viewportHandle = 0
    private var yawHandle = 0
    private var themeHandle = 0
    private var texelSizeHandle = 0
    private var textureHandle = 0
    private var earthTextureId = 0
    /**
     * Starting at 1 keeps the texel size in onDrawFrame finite before a texture has been loaded.
     */
    private var textureWidth = 1
    private var textureHeight = 1
    private var viewportWidth = 1
    private var viewportHeight = 1

    /**
     * Written by setTheme from any thread and read once per frame on the GL thread.
     */
    @Volatile
    private var currentTheme: GlobeTheme = GlobeTheme.Day

    // Consumed once by the GL thread in loadTexture instead of decoding the asset there.
    @Volatile
    private var preloadedBitmap: Bitmap? = null

    /**
     * Takes effect only if set before the next onSurfaceCreated, which takes it once and clears
     * it. The renderer then owns the bitmap and recycles it, so the caller must not use it
     * afterwards.
     */
    fun preloadBitmap(bitmap: Bitmap) {
        preloadedBitmap = bitmap
    }

    /**
     * Applies from the next drawn frame; Day becomes shader flag 1 and any other theme becomes 0.
     */
    fun setTheme(theme: GlobeTheme) {
        currentTheme = theme
    }

    /**
     * The clear color has zero alpha and blending uses source alpha, so discarded pixels and the
     * faded limb show whatever lies behind the surface. Texture or shader failures throw from here
     * on the GL thread.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        earthTextureId = loadTexture("textures/earth_political_labeled.png")
        programId = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        positionHandle = GLES20.glGetAttribLocation(programId, "aPosition")
        viewportHandle = GLES20.glGetUniformLocation(programId, "uViewport")
        yawHandle = GLES20.glGetUniformLocation(programId, "uYaw")
        themeHandle = GLES20.glGetUniformLocation(programId, "uTheme")
        texelSizeHandle = GLES20.glGetUniformLocation(programId, "uTexelSize")
        textureHandle = GLES20.glGetUniformLocation(programId, "uTexture")
    }

    /**
     * Clamping to 1 keeps a zero-sized surface from giving the shader a zero radius to divide by.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewportWidth = max(1, width)
        viewportHeight = max(1, height)
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
    }

    /**
     * Every uniform is set again each frame, so a theme change or a new yaw shows up on the next
     * draw without any other signal.
     */
    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(programId)

        // glVertexAttribPointer reads from the buffer's current position, so it is reset to the
        // first vertex.
        quadBuffer.position(0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, quadBuffer)

        GLES20.glUniform2f(viewportHandle, viewportWidth.toFloat(), viewportHeight.toFloat())
        GLES20.glUniform1f(yawHandle, rotationClock.currentYaw())
        GLES20.glUniform1f(themeHandle, if (currentTheme == GlobeTheme.Day) 1f else 0f)
        // A 2048x1024 texture gives (1/2048, 1/1024); the shader uses this to step to neighbouring
        // texels when it looks for coastlines.
        GLES20.glUniform2f(texelSizeHandle, 1f / textureWidth.toFloat(), 1f / textureHeight.toFloat())

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, earthTextureId)
        // Ties the sampler to unit 0, the unit the texture was just bound to.
        GLES20.glUniform1i(textureHandle, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * Each id is zeroed after it is deleted, so a second call does nothing.
     */
    fun release() {
        if (earthTextureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(earthTextureId), 0)
            earthTextureId = 0
        }
        if (programId != 0) {
            GLES20.glDeleteProgram(programId)
            programId = 0
        }
    }

    /**
     * Throws if GL hands out no texture name. The bitmap comes from the preload slot, which is
     * emptied on use, or else from decoding the asset; a null decode becomes an IOException.
     */
    private fun loadTexture(assetPath: String): Int {
        val textureIds = IntArray(1)
        GLES20.glGenTextures(1, textureIds, 0)
        if (textureIds[0] == 0) {
            throw IllegalStateException("Unable to allocate texture.")
        }

        val original = preloadedBitmap?.also { preloadedBitmap = null }
            ?: assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Unable to decode texture: $assetPath")

        // A scaled copy replaces the original, so the original is recycled now; the kept bitmap is
        // recycled after upload.
        val texture = scaleTexture(original)
        if (texture !== original) {
            original.recycle()
        }

        // Kept for the texel-size uniform and clamped to at least 1 to avoid division by zero.
        textureWidth = max(1, texture.width)
        textureHeight = max(1, texture.height)

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0])
        // Trilinear mipmapping for minification. S repeats so sampling wraps across the longitude
        // seam, and T clamps so the poles do not bleed into each other.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // The array starts at 0, so if the query writes nothing no anisotropy is set; otherwise it
        // is capped at 8.
        val maxAniso = FloatArray(1)
        GLES20.glGetFloatv(GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, maxAniso, 0)
        if (maxAniso[0] > 1f) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY_EXT, minOf(8f, maxAniso[0]))
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0)
        // Mipmaps can only be built after the base level has been uploaded.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        texture.recycle()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return textureIds[0]
    }

    /**
     * Caps each axis on its own: 4096x2048 becomes 2048x1024, and 1500x3000 becomes 1500x1024,
     * which changes the aspect ratio. A bitmap already within both limits is returned as the same
     * instance, and loadTexture tests for that by identity.
     */
    private fun scaleTexture(bitmap: Bitmap): Bitmap {
        val targetWidth = min(bitmap.width, 2048)
        val targetHeight = min(bitmap.height, 1024)
        if (bitmap.width == targetWidth && bitmap.height == targetHeight) {
            return bitmap
        }
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    /**
     * The shaders are deleted right after linking whether or not it succeeds; while attached they
     * live on until the program is deleted. A failed link deletes the program and throws with its
     * info log.
     */
    private fun buildProgram(vertexShaderSource: String, fragmentShaderSource: String): Int {
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)
        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)

        val result = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, result, 0)
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)

        if (result[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw IllegalStateException("Program link failed: $log")
        }
        return program
    }

    /**
     * On failure the shader is deleted and the compile log goes into the exception message.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)

        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw IllegalStateException("Shader compile failed: $log")
        }
        return shader
    }

    companion object {
        // EXT_texture_filter_anisotropic enums.
        private const val GL_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FE
        private const val GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FF

        /**
         * Passes each quad corner through unchanged as a clip-space position.
         */
        private const val VERTEX_SHADER = """
attribute vec2 aPosition;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
"""

        /**
         * For each pixel the shader maps the fragment into a unit disc centred in the viewport,
         * with a radius of half the shorter side, so 1080x1920 gives 540. It discards pixels
         * outside the disc and recovers z from the sphere equation. After a fixed roll and tilt it
         * derives latitude and longitude, subtracts uYaw and samples the equirectangular texture.
         * Red marks land, green marks borders and blue marks labels. Coastlines come from
         * red-channel differences 1.2 texels away. uTheme blends the two colour sets, and alpha
         * fades out as r2 goes from 0.994 to 1.
         */
        private const val FRAGMENT_SHADER = """
precision mediump float;

uniform sampler2D uTexture;
uniform vec2 uViewport;
uniform vec2 uTexelSize;
uniform float uYaw;
uniform float uTheme;

vec2 wrapUv(vec2 uv) {
    return vec2(fract(uv.x + 1.0), clamp(uv.y, 0.001, 0.999));
}

vec4 sampleMask(vec2 uv) {
    return texture2D(uTexture, wrapUv(uv));
}

float coastField(vec2 uv) {
    vec2 dx = vec2(uTexelSize.x * 1.2, 0.0);
    vec2 dy = vec2(0.0, uTexelSize.y * 1.2);
    float c = sampleMask(uv).r;
    float edge =
        abs(c - sampleMask(uv + dx).r) +
        abs(c - sampleMask(uv - dx).r) +
        abs(c - sampleMask(uv + dy).r) +
        abs(c - sampleMask(uv - dy).r);
    return clamp(edge * 1.6, 0.0, 1.0);
}

void main() {
    float size = min(uViewport.x, uViewport.y);
    vec2 center = uViewport * 0.5;
    float px = gl_FragCoord.x;
    float py = uViewport.y - gl_FragCoord.y;
    float radius = size * 0.5;
    float x = (px - center.x) / radius;
    float y = (py - center.y) / radius;
    float r2 = x * x + y * y;
    if (r2 > 1.0) {
        discard;
    }

    float z = sqrt(max(0.0, 1.0 - r2));

    float cosRoll = 0.9976;
    float sinRoll = 0.0698;
    float cosTilt = 0.9135;
    float sinTilt = -0.4067;

    float xr = x * cosRoll + y * sinRoll;
    float yr = -x * sinRoll + y * cosRoll;

    float y0 = yr * cosTilt + z * sinTilt;
    float z0 = -yr * sinTilt + z * cosTilt;
    float x0 = xr;

    float lat = asin(-y0);
    float lon = atan(x0, z0) - uYaw;
    float latDeg = degrees(lat);
    float lonDeg = degrees(lon);
    vec2 uv = vec2(fract(lon / (6.28318530718) + 0.5), 0.5 - lat / 3.14159265359);
    vec4 mask = sampleMask(uv);
    float land = smoothstep(0.16, 0.72, mask.r);
    float coast = smoothstep(0.05, 0.22, coastField(uv));
    float border = smoothstep(0.24, 0.52, mask.g);

    vec3 oceanTop = mix(vec3(8.0, 23.0, 40.0), vec3(220.0, 236.0, 245.0), uTheme) / 255.0;
    vec3 oceanMid = mix(vec3(16.0, 52.0, 83.0), vec3(176.0, 208.0, 226.0), uTheme) / 255.0;
    vec3 oceanBot = mix(vec3(3.0, 10.0, 22.0), vec3(132.0, 170.0, 194.0), uTheme) / 255.0;
    vec3 landDark = mix(vec3(58.0, 110.0, 145.0), vec3(104.0, 126.0, 160.0), uTheme) / 255.0;
    vec3 landLight = mix(vec3(98.0, 167.0, 196.0), vec3(162.0, 182.0, 212.0), uTheme) / 255.0;
    vec3 coastTint = mix(vec3(150.0, 220.0, 238.0), vec3(238.0, 246.0, 250.0), uTheme) / 255.0;
    vec3 borderTint = mix(vec3(198.0, 239.0, 248.0), vec3(108.0, 138.0, 168.0), uTheme) / 255.0;
    vec3 rimCol = mix(vec3(142.0, 212.0, 235.0), vec3(48.0, 86.0, 112.0), uTheme) / 255.0;

    float vertical = clamp(py / size, 0.0, 1.0);
    vec3 ocean = mix(oceanTop, oceanBot, vertical);
    ocean = mix(ocean, oceanMid, 0.28 + 0.18 * (1.0 - abs(y)));

    float tone = clamp(0.46 + 0.18 * (1.0 - abs(y0)) + 0.08 * sin(radians(latDeg + 20.0)), 0.0, 1.0);
    vec3 landCol = mix(landDark, landLight, tone);
    landCol = mix(landCol, coastTint, coast * 0.38);
    landCol = mix(landCol, borderTint, border * 0.62);
    vec3 base = mix(ocean, landCol, land);

    vec3 lightDir = normalize(vec3(-0.5, -0.5, 0.72));
    vec3 normal = normalize(vec3(x0, -y0, z0));
    float ndotl = max(0.0, dot(normal, lightDir));
    float shade = 0.56 + 0.52 * ndotl;
    float rimK = pow(r2, 3.0) * 0.50;

    vec3 finalColor = base * shade * (1.0 - rimK);
    float rimMix = smoothstep(0.90, 1.0, sqrt(r2));
    finalColor = mix(finalColor, rimCol, rimMix * 0.52);

    // Country labels: baked into the mask BLUE channel (R=land, G=border untouched).
    // Composited AFTER shading so they stay crisp + readable; theme-aware color
    // (near-white on the dark globe, deep navy on the light globe). Faded out near
    // the limb so edge labels don't smear over the rim.
    float labelMask = smoothstep(0.32, 0.60, mask.b) * (1.0 - smoothstep(0.86, 0.99, sqrt(r2)));
    // Match the CONNECT title color per theme: dark=F1F5F9 (near-white), light=0C4A6E (deep blue).
    // dark theme: near-white; light theme: dark slate-grey (greyer than the deep CONNECT blue,
    // but dark enough to read against the light continents).
    vec3 labelCol = mix(vec3(0.945, 0.961, 0.976), vec3(0.13, 0.21, 0.38), uTheme);
    finalColor = mix(finalColor, labelCol, labelMask);

    float alpha = 1.0 - smoothstep(0.994, 1.0, r2);
    gl_FragColor = vec4(clamp(finalColor, 0.0, 1.0), alpha);
}
"""
    }
}
