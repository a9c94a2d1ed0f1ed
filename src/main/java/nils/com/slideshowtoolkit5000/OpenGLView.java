/*
 * Hosts an OpenGL ES 2.0 surface whose renderer comes from CreateRenderer. Touches, saving and
 * restoring instance state, playlist refreshes, recording control and the Close request are all
 * forwarded to that renderer. The base CreateRenderer only logs an error and returns null, so a
 * working view needs a subclass that overrides it.
 */
package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class OpenGLView extends GLSurfaceView implements View.OnTouchListener
{
    private static final String TAG = "SlideshowToolkit5000";
    public static final boolean debugLog = false;

    public Context m_Context;
    public SlideshowBaseActivity m_MainActivity;
    protected BaseRenderer m_Renderer;

    public OpenGLView(Context context, SlideshowBaseActivity mainActivity)
    {
        super(context);

        // Must come before setRenderer; GLSurfaceView accepts the client version only before a
        // renderer is set.
        setEGLContextClientVersion(2);

        m_Context = context;
        m_MainActivity = mainActivity;

        setOnTouchListener(this);

        // Called from the constructor, so an override runs before the subclass's own field
        // initializers and can rely only on its arguments.
        m_Renderer = CreateRenderer(context, m_MainActivity);

        if (m_Renderer == null)
        {
            Log.e(TAG, "About to set a null renderer!");
        }

        setRenderer(m_Renderer);
    }

    public void Close()
    {
        // Releases only the renderer's non-OpenGL assets.
        m_Renderer.CloseAllNonOpenglAssets();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Every touch is handed to the renderer, whose return value decides whether the event is
        // consumed.
        return m_Renderer.onTouch(v, event);
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        m_Renderer.onSaveInstanceState(savedInstanceState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        m_Renderer.onRestoreInstanceState(savedInstanceState);
    }

    public void RefreshPlayList()
    {
        m_Renderer.RefreshPlayList();
    }

    public BaseRenderer CreateRenderer(Context context, SlideshowBaseActivity mainActivity)
    {
        // Subclasses override this to supply their renderer
        Log.e(TAG, "Called the wrong CreateRenderer!");
        return null;
    }

    public void startRecording()
    {
        m_Renderer.requestStartRecording();
    }

    public void stopRecording()
    {
        m_Renderer.requestStopRecording();
    }

    public String getLastRecordedFilename()
    {
        return m_Renderer.getLastRecordedFilename();
    }

    public boolean isRecording()
    {
        return m_Renderer.isRecording();
    }
}
