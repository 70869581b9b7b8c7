/*
 * Holds a private OpenGL ES 2.0 context on a 1x1 offscreen pbuffer and moves bitmap pixels to and
 * from the lwglfilter native library within it. The usual order is: construct (which builds the
 * context), then initialize, then setImage, then getImage one or more times, and finally destory.
 * Each of those steps makes the context current on the calling thread before it calls native code.
 * A separate path draws a bitmap with a shader: initOpenGLContext uploads the texture, then
 * setDrawSrcImageEnvironment or setDrawBWImageEnvironment builds a program and binds attributes
 * through the shared handle fields.
 */
package com.taobao.sport.activity.editor.filter.helper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import com.taobao.sport.activity.editor.filter.opengl.FilterMapConstants;
import com.taobao.sport.activity.editor.filter.opengl.OpenGLUtils;
import com.taobao.sport.activity.editor.filter.opengl.ShaderUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ImageFilterHelper {
	private static final String TAG = "LaiwangImageFilterHelper";
	
	
	/**
	 * The four EGL fields are filled only by initOpenGLEnvironment. After the constructor is
	 * called with false they stay null, and initialize, setImage, getImage and destory then throw
	 * NullPointerException.
	 */
	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLSurface mEGLSurface;
	private EGLContext mEglContext;
	/**
	 * Used as the attribute key in contextAttribs, where it is paired with 2 to request an ES 2
	 * context.
	 */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	static {
		// Runs at class load, before any native method can be called; if it fails, the class
		// cannot be initialised.
		System.loadLibrary("lwglfilter");
	}

	/**
	 * These hold the size of the last image that set accepted; getImage sizes its buffer from
	 * them. Both stay 0 until a setImage succeeds.
	 */
	private int nWidth;
	private int nHeight;
	
	private int mInputTextureID;
	private int mToneTextureID;
	
	/**
	 * These handles are overwritten by every set*Environment call and are then read by setVerices,
	 * so they always refer to the most recently built program.
	 */
	private int mPositionAttributeHandle;
	private int mInputTextureCoordinateAttributeHandle;
	private int mInputImageTextureUniformHandle;
	
	private int mVignetteStartUniformHandle;
	private int mVignetteEndUniformHandle;
	private int mColorMatrixUniformHandle;
	
	
	private int mToneCurveTextureUniformHandle;
	private Bitmap mBitmap;
	public ImageFilterHelper(){
		this(true);
	}
	public ImageFilterHelper(boolean initOpenGLEnvironment){
		if(initOpenGLEnvironment){
			initOpenGLEnvironment();
		}
	}
	
	/**
	 * A GL context must be current on this thread. generateTexture leaves the new texture bound,
	 * so texImage2D loads the bitmap into it. If the upload throws, the exception is swallowed and
	 * only pending GL errors are logged.
	 */
	public void initOpenGLContext(Bitmap bitmap){
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);  
		OpenGLUtils.checkGlError(TAG, "glDisable");
        mInputTextureID = generateTexture();
        OpenGLUtils.checkGlError(TAG, "generateTexture");
        try {
        	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		} catch (Throwable e) {
			OpenGLUtils.checkGlError(TAG, "texImage2D");
		}
	}
	public void setDrawSrcImageEnvironment(){
		// A new program is compiled and linked each time this method is called.
		int program = ShaderUtils.createProgram(ShaderUtils.VERTEX_SHADER_STRING, ShaderUtils.SRC_IMAGE_SHADER_STRING);
        mPositionAttributeHandle = GLES20.glGetAttribLocation(program, "position");
        OpenGLUtils.checkGlError(TAG, "glGetAttribLocation position");
        mInputTextureCoordinateAttributeHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        OpenGLUtils.checkGlError(TAG, "glGetAttribLocation inputTextureCoordinate");
        mInputImageTextureUniformHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
        OpenGLUtils.checkGlError(TAG, "glGetUniformLocation inputImageTexture");
        
		GLES20.glEnableVertexAttribArray(mPositionAttributeHandle);
		OpenGLUtils.checkGlError(TAG, "glEnableVertexAttribArray");
		GLES20.glEnableVertexAttribArray(mInputTextureCoordinateAttributeHandle);
		OpenGLUtils.checkGlError(TAG, "glEnableVertexAttribArray");

		// The frame is cleared to a dark grey (0.13 on each channel) before drawing.
		GLES20.glClearColor(0.13f, 0.13f, 0.13f, 1.0f);
		OpenGLUtils.checkGlError(TAG, "glClearColor");

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		OpenGLUtils.checkGlError(TAG, "glClear");

        GLES20.glUseProgram(program);
        OpenGLUtils.checkGlError(TAG, "glUseProgram");
        
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mInputTextureID);
        // Sampler unit 0 matches the GL_TEXTURE0 unit activated above, where mInputTextureID is
        // bound.
        GLES20.glUniform1i(mInputImageTextureUniformHandle, 0);
        OpenGLUtils.checkGlError(TAG, "glUniform1i");
        
        // This call must come after the handles are fetched, because setVerices reads them.
        setVerices();
        
	}
	public void setDrawBWImageEnvironment(){
		int program = ShaderUtils.createProgram(ShaderUtils.VERTEX_SHADER_STRING, ShaderUtils.BW_SHADER_STRING);
        mPositionAttributeHandle = GLES20.glGetAttribLocation(program, "position");
        OpenGLUtils.checkGlError(TAG, "glGetAttribLocation position");
        mInputTextureCoordinateAttributeHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        OpenGLUtils.checkGlError(TAG, "glGetAttribLocation inputTextureCoordinate");

        mInputImageTextureUniformHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
        OpenGLUtils.checkGlError(TAG, "glGetUniformLocation inputImageTexture");
        mVignetteStartUniformHandle = GLES20.glGetUniformLocation(program, "vignetteStart");
        OpenGLUtils.checkGlError(TAG, "glGetUniformLocation vignetteStart");
        mVignetteEndUniformHandle = GLES20.glGetUniformLocation(program, "vignetteEnd");
        OpenGLUtils.checkGlError(TAG, "glGetUniformLocation vignetteEnd");
        mColorMatrixUniformHandle = GLES20.glGetUniformLocation(program, "colorMatrix");
        OpenGLUtils.checkGlError(TAG, "glGetUniformLocation colorMatrix");
        
		GLES20.glEnableVertexAttribArray(mPositionAttributeHandle);
		OpenGLUtils.checkGlError(TAG, "glEnableVertexAttribArray");
		GLES20.glEnableVertexAttribArray(mInputTextureCoordinateAttributeHandle);
		OpenGLUtils.checkGlError(TAG, "glEnableVertexAttribArray");

		GLES20.glClearColor(0.13f, 0.13f, 0.13f, 1.0f);
		OpenGLUtils.checkGlError(TAG, "glClearColor");

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		OpenGLUtils.checkGlError(TAG, "glClear");

        GLES20.glUseProgram(program);
        OpenGLUtils.checkGlError(TAG, "glUseProgram");
        
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mInputTextureID);
        GLES20.glUniform1i(mInputImageTextureUniformHandle, 0);
        OpenGLUtils.checkGlError(TAG, "glUniform1i");
        
        
        // The vignette bounds are fixed at 0.5 and 1.1 and are passed to the shader unchanged.
        GLES20.glUniform1f(mVignetteStartUniformHandle, 0.5f);
		OpenGLUtils.checkGlError(TAG, "glUniform1f");
		GLES20.glUniform1f(mVignetteEndUniformHandle, 1.1f);
		OpenGLUtils.checkGlError(TAG, "glUniform1f");
		// One 4x4 matrix is uploaded without transposing, taken from FilterMapConstants.wbMatrix.
		GLES20.glUniformMatrix4fv(mColorMatrixUniformHandle, 1, false, FilterMapConstants.wbMatrix);
		OpenGLUtils.checkGlError(TAG, "glUniformMatrix4fv");
		
		setVerices();
        
	}
	private  void setVerices(){
		
		// Each vertex supplies two floats. A stride of 0 means the client-side buffer is tightly
		// packed.
		GLES20.glVertexAttribPointer(mPositionAttributeHandle, 2, GLES20.GL_FLOAT, false, 0, FilterMapConstants.imageVertices);
		OpenGLUtils.checkGlError(TAG, "glVertexAttribPointer");

		GLES20.glVertexAttribPointer(mInputTextureCoordinateAttributeHandle, 2, GLES20.GL_FLOAT, false, 0, FilterMapConstants.rotationTextureCoordinates);
		OpenGLUtils.checkGlError(TAG, "glVertexAttribPointer");
		
	}
	/**
	 * The new texture stays bound to GL_TEXTURE_2D when this returns. Clamp-to-edge wrapping and a
	 * min filter without mipmaps are what OpenGL ES 2.0 requires for a texture with
	 * non-power-of-two sides to be complete.
	 */
	private int generateTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
	    
        return textures[0];
    }
	/**
	 * The config requested is RGBA 8/8/8/8 that can render ES 2 and back a pbuffer. EGL failures
	 * here are only logged through checkEglError; nothing is thrown.
	 */
	private void initOpenGLEnvironment(){
		int version[] = new int[2];
		int num_config[] = new int[1];
		int configAttribs[] = new int[]{EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, 8,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
			EGL10.EGL_NONE
			};
		EGLConfig[] configs = new EGLConfig[1];
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		mEgl.eglInitialize(mEglDisplay, version);
		checkEglError("After eglInitialize", mEgl);
		// At most one config is requested and the first is used. If none matches, configs[0] stays
		// null.
		mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs,1, num_config);
		checkEglError("After eglChooseConfig", mEgl);
		EGLConfig mEglConfig = configs[0];
		int contextAttribs[] = new int[]{
				EGL_CONTEXT_CLIENT_VERSION, 2,
	            EGL10.EGL_NONE
	        };
		// EGL_NO_CONTEXT means this context shares no objects with any other context.
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
		checkEglError("After eglCreateContext", mEgl);
		// 1x1 offscreen surface, only used to make the context current
		int glattribList[] = new int[]{
				EGL10.EGL_WIDTH, 1,
	            EGL10.EGL_HEIGHT, 1,
	            EGL10.EGL_NONE
	        };
		mEGLSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, glattribList);
		// This binds the context to the constructing thread only. The later calls rebind it, so
		// they can run on other threads.
		mEgl.eglMakeCurrent(mEglDisplay, mEGLSurface, mEGLSurface, mEglContext);
		checkEglError("After eglMakeCurrent", mEgl);
	}
	public void initialize(){
		// The context is made current first, so the native init runs with this helper's context
		// bound on the calling thread.
		mEgl.eglMakeCurrent(mEglDisplay, mEGLSurface, mEGLSurface, mEglContext);
		checkEglError("After eglMakeCurrent", mEgl);
		init();
	}
	public void setImage(Bitmap image){
		try {
			
			// A null or recycled bitmap is ignored, and the sizes from the previous image are
			// kept.
			if(image == null || image.isRecycled()){
				return;
			}
			int w = image.getWidth();
			int h = image.getHeight();
			// The buffer holds one int per pixel. For example, 1000x800 gives 800000 ints, about
			// 3.2 MB. nWidth and nHeight are kept for getImage once set has the image.
			int pix[] = new int[w * h];
			// Pixels are read as packed ARGB ints, row by row, with a row stride of w.
			image.getPixels(pix, 0, w, 0, 0, w, h);
			mEgl.eglMakeCurrent(mEglDisplay, mEGLSurface, mEGLSurface, mEglContext);
			checkEglError("After eglMakeCurrent", mEgl);
			set(pix, w, h);
			nWidth = w;
			nHeight = h;
		} catch (OutOfMemoryError oof) {
			// The error is swallowed. The previous size stays in place, matching the native image.
			System.gc();
		}
	}
	
	public Bitmap getImage(int nMethod)
	{
		Bitmap bm = null;
		// The buffer is sized from the last setImage; for example, 1000x800 gives 800000 ints.
		// Before any image is set, the size is 0x0.
		int pix[] = new int[nWidth * nHeight];
		mEgl.eglMakeCurrent(mEglDisplay, mEGLSurface, mEGLSurface, mEglContext);
		checkEglError("After eglMakeCurrent", mEgl);
		// The native get fills pix using nMethod. Any nonzero result is logged and leads to a null
		// return.
		int nRes = get(pix, nWidth, nHeight, nMethod);
		if(nRes != 0)
		{
			bm = null;
			Log.e("LWGLIMG getImage", "error code" + nRes);
		}
		else
		{
			try {
				// If ARGB_8888 runs out of memory, ARGB_4444 is tried. A second OutOfMemoryError
				// is not caught and propagates to the caller.
				bm = Bitmap.createBitmap(pix, nWidth, nHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				// fall back to a smaller pixel format
				bm = Bitmap.createBitmap(pix, nWidth, nHeight, Bitmap.Config.ARGB_4444);
			}
		}
		pix = null;
				
		
		return bm;		
	}
	
	public void destory()
	{
		// The context is unbound first. Then native uninit runs, and the context, surface and
		// display are released in that order. After this the helper cannot be used again.
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		checkEglError("After eglMakeCurrent", mEgl);
		uninit();
		mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		mEgl.eglDestroySurface(mEglDisplay, mEGLSurface);
		mEgl.eglTerminate(mEglDisplay);
		
	}
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        // Each pending EGL error is logged until eglGetError returns EGL_SUCCESS. This check never
        // throws.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e("checkEglError", String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }
    
	private static native int init();

	private static native int set(int pixels[], int w, int h);

	private static native int get(int pixels[], int w, int h, int method);

	private static native void uninit();

	/**
	 * Unlike setImage and getImage, this method and the two natives below are static and do not
	 * call eglMakeCurrent, so they run against whatever context is current on the caller's thread.
	 */
	public static native void setcurve(int simpleFilterID);

	public static native void put(int pixels[], int w, int h);

	public static native void getpixels(int pixels[], int w, int h, int offset, int count);

}
