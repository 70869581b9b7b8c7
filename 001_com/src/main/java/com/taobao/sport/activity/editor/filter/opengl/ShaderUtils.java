/*
 * Holds GLSL ES source for one pass-through vertex shader and three fragment shaders, and compiles
 * and links them into GL program handles. createProgram calls loadShader for the vertex source,
 * then for the fragment source, and only when both compile does it create, attach and link a
 * program. Every failure is logged and reported as handle 0, so callers test for 0 rather than
 * catch exceptions. All GLES20 calls need a current OpenGL ES 2.0 context on the calling thread.
 */
package com.taobao.sport.activity.editor.filter.opengl;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

public abstract class ShaderUtils {
    private static final String TAG="LaiwangOpenGLShaderUtils";
    /**
     * Passes the vertex position through unchanged and hands the xy of the texture coordinate to
     * the fragment stage as textureCoordinate, the varying each fragment shader here reads.
     */
    public final static String VERTEX_SHADER_STRING = "" +
            "attribute vec4 position;" +
            "attribute vec4 inputTextureCoordinate;" +
            "varying vec2 textureCoordinate;" +
            "void main()" +
            "{" +
            "	gl_Position = position;" +
            "	textureCoordinate = inputTextureCoordinate.xy;" +
            "}";
    /**
     * Samples inputImageTexture at the interpolated coordinate with no change in colour.
     */
    public final static String SRC_IMAGE_SHADER_STRING="" +
            "varying highp vec2 textureCoordinate;" +
            "uniform sampler2D inputImageTexture;" +
            "void main()" +
            "{" +
            "	gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
            "}";
    /**
     * Darkens each pixel by its distance from the image centre, then remaps each channel through
     * row 0 of toneCurveTexture: red from the red component, green from green, blue from blue.
     * Example with vignetteStart 0.3 and vignetteEnd 0.75: at the centre d is 0, smoothstep gives
     * 0 and the factor is 1; at a corner d is about 0.707, smoothstep gives about 0.974 and the
     * factor is about 0.026.
     */
    public final static String PROCESS_IMAGE_SHADER_STRING = "" +
            "varying highp vec2 textureCoordinate;" +
            "uniform sampler2D inputImageTexture;" +
            "uniform sampler2D toneCurveTexture;" +
            "uniform lowp float vignetteStart;" +
            "uniform lowp float vignetteEnd;" +
            "void main()" +
            "{" +
            "	lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" +
            "	lowp vec4 outputColor  = textureColor;" +
            "	lowp float d 		   = distance(textureCoordinate, vec2(0.5,0.5));" +
            "	lowp vec3 rgb          = textureColor.rgb;" +
            "	d = 1.0 - smoothstep(vignetteStart, vignetteEnd, d);" +
            "	rgb *= d;" +
            "	outputColor.rgb = rgb;" +
            "	lowp float redCurveValue   = texture2D(toneCurveTexture, vec2(outputColor.r, 0.0)).r;" +
            "	lowp float greenCurveValue = texture2D(toneCurveTexture, vec2(outputColor.g, 0.0)).g;" +
            "	lowp float blueCurveValue  = texture2D(toneCurveTexture, vec2(outputColor.b, 0.0)).b;" +
            "	outputColor                = vec4(redCurveValue, greenCurveValue, blueCurveValue,outputColor.a);" +
            "	gl_FragColor = outputColor;" +
            "}";

    /**
     * Applies the same vignette, then multiplies the colour as a row vector by colorMatrix. Alpha
     * enters as 1.0 whatever the source alpha, so the fourth row of colorMatrix adds a constant to
     * each output channel.
     */
    public final static String BW_SHADER_STRING = "" +
            "varying highp vec2 textureCoordinate;" +
            "uniform sampler2D inputImageTexture;" +
            "uniform lowp float vignetteStart;" +
            "uniform lowp float vignetteEnd;" +
            "uniform lowp mat4  colorMatrix;" +
            "void main()" +
            "{" +
            "	lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" +
            "	lowp vec4 outputColor;" +
            "	lowp float           d = distance(textureCoordinate, vec2(0.5,0.5));" +
            "	lowp vec3 rgb          = textureColor.rgb;" +
            "	d = 1.0 - smoothstep(vignetteStart, vignetteEnd, d);" +
            "	rgb  *= d;" +
            "	outputColor  = vec4(rgb.r, rgb.g, rgb.b,1.0)*colorMatrix;" +
            "	gl_FragColor = outputColor;" +
            "}" +
            "";

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static int loadShader(int iShaderType, String pchShaderText) {
        // glCreateShader returns 0 when it cannot create a shader, and that 0 is returned
        // unchanged.
        int iShader = GLES20.glCreateShader(iShaderType);
        if (0 != iShader)
        {
            int[] iCompileStatus = new int[1];
            GLES20.glShaderSource(iShader, pchShaderText);
            GLES20.glCompileShader(iShader);
            GLES20.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, iCompileStatus, 0);
            // On a compile error the info log is written out and the shader deleted before 0 is
            // returned, so a handle that failed to compile is never passed back.
            if (0 == iCompileStatus[0])
            {
                Log.e(TAG, "Could not compile shader " + iShaderType + ":");
                Log.e(TAG, GLES20.glGetShaderInfoLog(iShader));
                GLES20.glDeleteShader(iShader);
                iShader = 0;
            }
        }
        return iShader;
    }
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static int createProgram(String pchVertexShader, String pchFragmentShader) {
        // The fragment source is compiled only after the vertex source succeeds, and either
        // failure returns 0 at once.
        int iVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, pchVertexShader);
        if (0 == iVertexShader)
        {
            return 0;
        }

        int iPixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, pchFragmentShader);
        if (0 == iPixelShader)
        {
            return 0;
        }

        int iProgram = GLES20.glCreateProgram();

        if (0 != iProgram)
        {
            int[] iLinkStatus = new int[1];
            GLES20.glAttachShader(iProgram, iVertexShader);
            GLES20.glAttachShader(iProgram, iPixelShader);
            GLES20.glLinkProgram(iProgram);
            GLES20.glGetProgramiv(iProgram, GLES20.GL_LINK_STATUS, iLinkStatus, 0);
            // A link failure deletes the program and returns 0, the same failure signal loadShader
            // uses.
            if (GLES20.GL_TRUE != iLinkStatus[0])
            {
                Log.e(TAG, "Could not link program: ");
                Log.e(TAG, GLES20.glGetProgramInfoLog(iProgram));
                GLES20.glDeleteProgram(iProgram);
                iProgram = 0;
            }
        }
        return iProgram;
    }
}
