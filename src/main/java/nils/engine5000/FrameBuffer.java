/*
 * Wraps one OpenGL ES 2.0 framebuffer object whose color attachment is a texture, so a scene can
 * be drawn off screen and then sampled like any other texture. Init generates a framebuffer, a
 * texture and a renderbuffer name, allocates texture storage of the requested size, optionally
 * attaches a 16-bit depth renderbuffer, checks completeness and ends with the default framebuffer
 * bound. Drawing then goes between StartRenderingToMe and StopRenderingToMe, and BindAsTexture or
 * GetTextureHandle hands the result on. Every GL call here needs the current context on the
 * calling thread, and FreeOpenGLHandles deletes all three names.
 */
package nils.engine5000;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Helper that can create FrameBuffers (RGBA, or 16bit RGB, with or without depth buffer, for rendering to it)
 *
 */
public class FrameBuffer
{
	// FrameBuffer members
	private int m_FramebufferWidth;
	private int m_FramebufferHeight;
	private int[] m_TargetTexture = new int[1];
	/**
	 * One-element arrays because the glGen and glDelete calls read and write names through an
	 * array at offset 0.
	 */
	private int[] m_Framebuffer = new int[1];
	private int[] m_depthRb = new int[1];
	/**
	 * Only reported by hasDepth; the renderbuffer name is generated whether or not depth is
	 * requested.
	 */
	private boolean m_bHasDepth = false;
	
	/**
	 * Creates the framebuffer with a 32bit RGBA or 16bit RGB_565 target texture, optionally with a depth buffer
	 * 
	 * MUST be called on an active opengl context!!!
	 * 
	 * 
	 */
	public void Init(int fbWidth, int fbHeight, boolean interpolate, boolean hasDepth, boolean use16bitTexture)
	{
		// The size is stored first because the texture and depth allocations below are sized from
		// these fields.
		m_bHasDepth = hasDepth;		
		m_FramebufferWidth = fbWidth;
		m_FramebufferHeight = fbHeight;
		// Generate names & buffers
		GLES20.glGenFramebuffers(1, m_Framebuffer, 0);
	   	OpenGLhelper.checkGlError("FrameBuffer.Init.glGenFrameBuffers",true,true);
		GLES20.glGenTextures(1, m_TargetTexture,0);
		OpenGLhelper.checkGlError("FrameBuffer.Init.glGenTextures",true,true);
		// Generated unconditionally, which is why FreeOpenGLHandles can delete it without checking
		// m_bHasDepth.
		GLES20.glGenRenderbuffers(1, m_depthRb,0);
		OpenGLhelper.checkGlError("FrameBuffer.Init.glGenRenderbuffers",true,true);
		// Create and use the target texture / buffer
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TargetTexture[0]);
		OpenGLhelper.checkGlError("FrameBuffer.Init.glBindTexture",true,true);
		// ES 2.0 only samples non-power-of-two textures with CLAMP_TO_EDGE wrapping and a
		// non-mipmap minification filter, which both filter branches below keep.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		OpenGLhelper.checkGlError("FrameBuffer.Init.glTexParameteri 1",true,true);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		OpenGLhelper.checkGlError("FrameBuffer.Init.glTexParameteri 2",true,true);
		// Interpolation setting
		if(interpolate)
        {
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,
				  GLES20.GL_LINEAR);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glTexParameteri 3",true,true);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,
				  GLES20.GL_LINEAR);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glTexParameteri 4",true,true);
        }
   	 	else
   	 	{
			GLES20.glTexParameteri(
					GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,
							GLES20.GL_NEAREST);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glTexParameteri 5",true,true);
			GLES20.glTexParameteri(
					GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,
							GLES20.GL_NEAREST);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glTexParameteri 6",true,true);
   	 	}
	   	// Create and populate OpenGL color data buffer
	   	int[] buf = new int[m_FramebufferWidth * m_FramebufferHeight];
	   	if(use16bitTexture)
	   	{
			// 2 bytes per pixel for RGB_565
			IntBuffer texBuffer = ByteBuffer.allocateDirect(buf.length * 2).order(ByteOrder.nativeOrder()).asIntBuffer();
	   		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, m_FramebufferWidth, m_FramebufferHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuffer);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glTexImage2D",true,true);
	   	}
	   	else
	   	{
			// Four bytes per pixel for RGBA with unsigned bytes, for example 1024x768 gives
			// 3,145,728 bytes.
			IntBuffer texBuffer = ByteBuffer.allocateDirect(buf.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
	   	 	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, m_FramebufferWidth, m_FramebufferHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texBuffer);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glTexImage2D",true,true);
	   	}
		if(hasDepth)
		{
			// The depth storage uses the same width and height as the color texture, since ES 2.0
			// reports attachments of differing sizes as incomplete.
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, m_depthRb[0]);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glBindRenderbuffer",true,true);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, m_FramebufferWidth, m_FramebufferHeight);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glRenderbufferStorage",true,true);
		}   	 	
   	 	// Create and bind the framebuffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_Framebuffer[0]);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glBindFramebuffer",true,true);
			// Attach the color buffer
		   	 GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
		   	         GLES20.GL_COLOR_ATTACHMENT0,
		   	         GLES20.GL_TEXTURE_2D,
		   	         m_TargetTexture[0], 0);
			OpenGLhelper.checkGlError("FrameBuffer.Init.glFramebufferTexture2D",true,true);
			if(hasDepth)
			{
			   	 // Attach the depth buffer
			   	 GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
			   	         GLES20.GL_DEPTH_ATTACHMENT,
			   	         GLES20.GL_RENDERBUFFER,
			   	         m_depthRb[0]);
				OpenGLhelper.checkGlError("FrameBuffer.Init.glFramebufferRenderbuffer",true,true);
			}
   	 	// Check that the framebuffer is complete
    	int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		OpenGLhelper.checkGlError("FrameBuffer.Init.glCheckFramebufferStatus",true,true);
   	 	// Throws an Error rather than an Exception, so a caller catching Exception will not catch
   	 	// it.
   	 	if(status != GLES20.GL_FRAMEBUFFER_COMPLETE)
   	 	{
   	 		throw new ExceptionInInitializerError("Framebuffer incomplete");
   	 	}
   	 	// Unbind the framebuffer
   	 	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
		OpenGLhelper.checkGlError("FrameBuffer.Init.glBindFramebuffer",true,true);
	}
	
	/**
	 * Only changes the framebuffer binding; viewport and other state are left as they were.
	 */
	public void StartRenderingToMe()
	{
		// Bind and use the fullscreen render buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_Framebuffer[0]);
		OpenGLhelper.checkGlError("FrameBuffer.StartRenderingToMe.glBindFramebuffer",true,true);
	}
	public void StopRenderingToMe()
	{
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		OpenGLhelper.checkGlError("FrameBuffer.StopRenderingToMe.glBindFramebuffer",true,true);
	}
	/**
	 * Binds to whichever texture unit is currently active.
	 */
	public void BindAsTexture()
	{
		// Bind as the texture for rendering this frame
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TargetTexture[0]);
		OpenGLhelper.checkGlError("FrameBuffer.BindAsTexture.glBindTexture",true,true);
	}
	
	public int GetTextureHandle()
	{
		return m_TargetTexture[0];
	}

	public int GetWidth()
	{
		return m_FramebufferWidth;
	}
	
	public int GetHeight()
	{
		return m_FramebufferHeight;
	}
	
	/**
	 * Deletes the texture, framebuffer and renderbuffer names; the object is unusable for drawing
	 * afterwards until Init runs again.
	 */
	public void FreeOpenGLHandles()
	{
		GLES20.glDeleteTextures(1, m_TargetTexture, 0);
		GLES20.glDeleteFramebuffers(1, m_Framebuffer, 0);
		GLES20.glDeleteRenderbuffers(1, m_depthRb, 0);
		OpenGLhelper.drainGlErrors(3);
	}

	/**
	 * Rebinds the target texture to change its filters, and leaves it bound on the active unit
	 * afterwards.
	 */
	public void setInterpolate(boolean interpolate)
	{
		// Interpolation setting
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TargetTexture[0]);
		OpenGLhelper.checkGlError("FrameBuffer.setInterpolate.glBindTexture",true,true);
		if(interpolate)
        {
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,
				  GLES20.GL_LINEAR);
			OpenGLhelper.checkGlError("FrameBuffer.setInterpolate.glTexParameteri 1",true,true);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,
				  GLES20.GL_LINEAR);
			OpenGLhelper.checkGlError("FrameBuffer.setInterpolate.glTexParameteri 2",true,true);
        }
   	 	else
   	 	{
			GLES20.glTexParameteri(
					GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,
							GLES20.GL_NEAREST);
			OpenGLhelper.checkGlError("FrameBuffer.setInterpolate.glTexParameteri 3",true,true);
			GLES20.glTexParameteri(
					GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,
							GLES20.GL_NEAREST);
			OpenGLhelper.checkGlError("FrameBuffer.setInterpolate.glTexParameteri 4",true,true);
   	 	}
	}

	public boolean hasDepth()
	{
		return m_bHasDepth;
	}
}
