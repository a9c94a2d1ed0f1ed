package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import nils.engine5000.Renderer2D;
import nils.engine5000.ShaderCache;
import nils.engine5000.Texture;

/**
 * Draws the free edition's watermark into the recorded frame and, on screen only, the recording
 * HUD: corner marks, a blinking dot and the recording time (MM:SS).
 */
public class RecordingHUDRenderer extends Renderer2D
{
	private static final int CORNER_TOPLEFT = 0;
	private static final int CORNER_TOPRIGHT = 1;
	private static final int CORNER_BOTTOMLEFT = 2;
	private static final int CORNER_BOTTOMRIGHT = 3;
	private static final int DOT = 4;
	private static final int WATERMARK = 5;
	private static final int COLON = 6;
	private static final int DIGIT_0 = 7;

	private static final int[] IMAGE_IDS = { R.raw.recording_corner_topleft, R.raw.recording_corner_topright,
			R.raw.recording_corner_bottomleft, R.raw.recording_corner_bottomright, R.raw.recording_dot, R.raw.watermark,
			R.raw.font_colon, R.raw.font_0, R.raw.font_1, R.raw.font_2, R.raw.font_3, R.raw.font_4, R.raw.font_5,
			R.raw.font_6, R.raw.font_7, R.raw.font_8, R.raw.font_9 };

	private Bitmap[] m_Bitmaps;
	private Texture[] m_Textures;

	public void Init(Context context)
	{
		InitNonOpenGLData();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		m_Bitmaps = new Bitmap[IMAGE_IDS.length];
		for (int i = 0; i < IMAGE_IDS.length; i++)
			m_Bitmaps[i] = BitmapFactory.decodeResource(context.getResources(), IMAGE_IDS[i], opts);
	}

	public void InitOpenGL(Context context, ShaderCache cache)
	{
		InitOpenGLData(context, cache);

		m_Textures = new Texture[m_Bitmaps.length];
		for (int i = 0; i < m_Bitmaps.length; i++)
		{
			m_Textures[i] = new Texture();
			m_Textures[i].Create(m_Bitmaps[i], true, true);
		}
	}

	@Override
	public void ReleaseOpenGLData()
	{
		if (m_Textures != null)
		{
			for (Texture texture : m_Textures)
				texture.ReleaseOpenGLHandle();
			m_Textures = null;
		}
		// the shader stages belong to the shader cache, the program is ours
		if (m_SimpleSurfaceBlitShader != null)
		{
			GLES20.glDeleteProgram(m_SimpleSurfaceBlitShader.get_program());
			m_SimpleSurfaceBlitShader = null;
		}
	}

	/**
	 * Bottom left, a quarter of the frame wide; the caller restores the viewport.
	 */
	public void RenderWatermark(int renderWidth, int renderHeight)
	{
		Texture watermark = m_Textures[WATERMARK];
		int width = renderWidth / 4;
		int height = width * watermark.m_Height / watermark.m_Width;
		int margin = renderHeight / 40;

		BeginDrawing();
		DrawImage(WATERMARK, margin, margin, width, height);
		EndDrawing();
	}

	/**
	 * The HUD is sized from the screen height; the dot is lit during the first half of each second.
	 */
	public void RenderRecordingHUD(double timeDelta, double recordingTime, int realWidth, int realHeight, int renderWidth, int renderHeight)
	{
		float scale = realHeight / 480.0f;
		int margin = (int) (16 * scale);
		int corner = (int) (m_Textures[CORNER_TOPLEFT].m_Width * scale);
		int top = realHeight - margin - corner;
		int right = realWidth - margin - corner;

		BeginDrawing();
		DrawImage(CORNER_TOPLEFT, margin, top, corner, corner);
		DrawImage(CORNER_TOPRIGHT, right, top, corner, corner);
		DrawImage(CORNER_BOTTOMLEFT, margin, margin, corner, corner);
		DrawImage(CORNER_BOTTOMRIGHT, right, margin, corner, corner);

		int x = margin + corner;
		int dot = (int) (m_Textures[DOT].m_Width * scale);
		if (recordingTime % 1.0 < 0.5)
			DrawImage(DOT, x, top, dot, dot);
		x += dot;

		int seconds = (int) recordingTime;
		int[] glyphs = { DIGIT_0 + seconds / 600 % 10, DIGIT_0 + seconds / 60 % 10, COLON,
				DIGIT_0 + seconds % 60 / 10, DIGIT_0 + seconds % 10 };
		for (int glyph : glyphs)
		{
			Texture texture = m_Textures[glyph];
			int width = (int) (texture.m_Width * scale);
			DrawImage(glyph, x, top, width, (int) (texture.m_Height * scale));
			x += width;
		}
		EndDrawing();
		GLES20.glViewport(0, 0, realWidth, realHeight);
	}

	private void BeginDrawing()
	{
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	private void EndDrawing()
	{
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private void DrawImage(int image, int x, int y, int width, int height)
	{
		GLES20.glViewport(x, y, width, height);
		RenderTexture(m_Textures[image].m_OpenGLhandle);
	}
}
