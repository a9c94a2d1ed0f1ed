package nils.engine5000;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture made from a bitmap; m_Width and m_Height are the bitmap's size.
 */
public class Texture
{
	public int m_OpenGLhandle = 0;
	public int m_Width = 0;
	public int m_Height = 0;

	public void Create(Bitmap bitmap, boolean interpolate, boolean clampToEdge)
	{
		int filter = interpolate ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
		Upload(bitmap, filter, filter, clampToEdge);
	}

	public void CreateMipmapped(Bitmap bitmap, boolean clampToEdge)
	{
		Upload(bitmap, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR, clampToEdge);
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
	}

	private void Upload(Bitmap bitmap, int minFilter, int magFilter, boolean clampToEdge)
	{
		int[] handles = new int[1];
		GLES20.glGenTextures(1, handles, 0);
		m_OpenGLhandle = handles[0];
		m_Width = bitmap.getWidth();
		m_Height = bitmap.getHeight();

		int wrap = clampToEdge ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_OpenGLhandle);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	public void ReleaseOpenGLHandle()
	{
		if (m_OpenGLhandle != 0)
		{
			GLES20.glDeleteTextures(1, new int[] { m_OpenGLhandle }, 0);
			m_OpenGLhandle = 0;
		}
	}
}
