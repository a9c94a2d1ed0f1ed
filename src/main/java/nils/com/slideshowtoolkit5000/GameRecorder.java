package nils.com.slideshowtoolkit5000;

import android.content.Context;

// SCAFFOLD: compile-only; replaced by the recording work (issue 6)
public class GameRecorder
{
	private static GameRecorder m_Instance = new GameRecorder();

	public static GameRecorder getInstance()
	{
		return m_Instance;
	}

	public void prepareEncoder(Context context, int width, int height, String fileName) {}
	public boolean isRecording() { return false; }
	public void firstTimeSetup() {}
	public void makeCurrent() {}
	public void swapBuffers(double timeDelta) {}
	public void stopRecorder() {}
}
