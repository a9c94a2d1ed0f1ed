package nils.com.slideshowtoolkit5000;

import android.content.Context;

import nils.engine5000.ShaderCache;

// SCAFFOLD: compile-only; replaced by the recording work (issue 6)
public class RecordingHUDRenderer
{
	public void Init(Context context) {}
	public void InitOpenGL(Context context, ShaderCache cache) {}
	public void RenderWatermark(int renderWidth, int renderHeight) {}
	public void RenderRecordingHUD(double timeDelta, double recordingTime, int realWidth, int realHeight, int renderWidth, int renderHeight) {}
	public void ReleaseOpenGLData() {}
}
