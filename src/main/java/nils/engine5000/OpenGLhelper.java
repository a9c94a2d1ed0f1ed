package nils.engine5000;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL error checks, and the GL vendor strings that debug reports print.
 */
public class OpenGLhelper
{
	private static final String TAG = "Engine5000";

	public static String glVendor = null;
	public static String glRenderer = null;
	public static String glVersion = null;

	public static void checkGlError(String op, boolean fatal, boolean log)
	{
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
		{
			if (log)
				Log.e(TAG, op + ": glError " + error);
			if (fatal)
				throw new RuntimeException(op + ": glError " + error);
		}
	}

	public static void drainGlErrors(int max)
	{
		for (int i = 0; i < max && GLES20.glGetError() != GLES20.GL_NO_ERROR; i++);
	}

	public static void FillVendorInfo()
	{
		glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
		glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
		glVersion = GLES20.glGetString(GLES20.GL_VERSION);
	}
}
