/*
 * Turns a pair of raw text resources into a linked OpenGL ES 2.0 program. The four-argument
 * constructor takes each stage either from a ShaderCache keyed by resource ID or by reading and
 * compiling the resource, registers fresh stages in the cache, then links both stages into
 * m_Program. Static counters accumulate timing across all instances. Compile and GL errors throw
 * RuntimeException, while read and link failures are only logged, and a failed link leaves the
 * program handle at 0.
 */
package nils.engine5000;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Shader
{
	/**
	 * Nanosecond totals summed over every Shader built; the loading counter covers reading and
	 * compiling both stages, the other covers only the link.
	 */
	protected static long m_TimeSpentLoadingFromResources=0;
	protected static long m_TimeSpentCompilingAndLinking=0;
	public static long GetTimeSpentLoading()
	{return m_TimeSpentLoadingFromResources;}
	public static long GetTimeSpentCompilingAndLinking()
	{return m_TimeSpentCompilingAndLinking;}
	
	
	private int m_Program;		
	private String m_VertexS;
	private String m_FragmentS;
	private int m_VertexShader;
	private int m_PixelShader;
	private Context m_Context;
	
	/**
	 * Leaves all handles at 0; callers fill them through the setters.
	 */
	public Shader()
	{
		
	}
	
	public Shader(int vsRawID,int psRawID,Context context,ShaderCache cache)
	{	
		m_Context=context;
		
		long T1=System.nanoTime();	
		
		// Reuse already compiled shaders from the cache when possible
		if (cache!=null && cache.IsShaderInCache(vsRawID))
		{
			m_VertexShader=cache.GetShaderHandle(vsRawID);
		}
		else
		{
			m_VertexShader=LoadAndCompileVS(vsRawID);
			// A freshly compiled stage is registered under its resource ID, so a later Shader
			// naming the same ID, such as the shared ubershader vertex stage, reuses the handle.
			if (cache!=null)
			{
				cache.AddShader(vsRawID,m_VertexShader);
			}
		}
		
		if (cache!=null && cache.IsShaderInCache(psRawID))
		{
			m_PixelShader=cache.GetShaderHandle(psRawID);
		}
		else
		{
			m_PixelShader=LoadAndCompilePS(psRawID);
			if (cache!=null)
			{
				cache.AddShader(psRawID,m_PixelShader);
			}
		}
		
		long T2=System.nanoTime();
		m_TimeSpentLoadingFromResources+=(T2-T1);
		// Restarts the clock so the link time is counted separately.
		T1=System.nanoTime();
		
		linkProgram();
		
		T2=System.nanoTime();
		m_TimeSpentCompilingAndLinking+=(T2-T1);
	}
	
	private int LoadAndCompilePS(int psRawID)
	{
		StringBuffer sbuff=new StringBuffer();
		try (InputStream	is=m_Context.getResources().openRawResource(psRawID);
			BufferedReader	in = new BufferedReader(new InputStreamReader(is)))
		{			    		
            // Each line gets its newline back, so the GLSL keeps its line structure.
            String line = in.readLine();
            
            while (line!= null) 
            {            	
            	sbuff.append(line+"\n");
            	line=in.readLine();   
            }
            
            // Drops the final newline; an empty resource makes this throw, and the catch below
            // logs it before compilation proceeds on an empty string.
            sbuff.deleteCharAt(sbuff.length()-1);
		} catch (Exception e) {
			Log.e("Visualisator5000","Could not read shader: "+e.getLocalizedMessage());
		} 	
		
		m_FragmentS=sbuff.toString();
    	// A compile failure throws inside loadShader, so the zero check below only catches a
    	// failed glCreateShader.
    	m_PixelShader=loadShader(GLES20.GL_FRAGMENT_SHADER,m_FragmentS);
		
		if (m_PixelShader==0)
		{
			Log.e("Visualisator5000", "ERROR CREATING FRAGMENT SHADER");
		}
		
		return m_PixelShader;
	}

	private int LoadAndCompileVS(int vsRawID)
	{
		StringBuffer sbuff=new StringBuffer();
		
		try (InputStream	is=m_Context.getResources().openRawResource(vsRawID);
			BufferedReader	in = new BufferedReader(new InputStreamReader(is)))
		{			    		
            String line = in.readLine();
            
            while (line!= null) 
            {            	
            	sbuff.append(line+"\n");
            	line=in.readLine();   
            }
            
            sbuff.deleteCharAt(sbuff.length()-1);
		} catch (Exception e) {
			Log.e("Visualisator5000","Could not read shader: "+e.getLocalizedMessage());
		} 	
		
		m_VertexS=sbuff.toString();
		m_VertexShader=loadShader(GLES20.GL_VERTEX_SHADER, m_VertexS);
		
		if (m_VertexShader==0)
		{
			Log.e("Visualisator5000", "ERROR CREATING VERTEX SHADER");
		}
		
		return m_VertexShader;
	}
	
	private void linkProgram()
	{
		 // Needs both stage handles set; a program that fails to link is deleted and m_Program is
		 // reset to 0, which is what get_program then returns.
		 m_Program = GLES20.glCreateProgram();
        
        checkGlError("glCreateProgram");
        if (m_Program != 0) 
        {
        	GLES20.glAttachShader(m_Program, m_VertexShader);
            checkGlError("glAttachShader VS "+toString());
            GLES20.glAttachShader(m_Program, m_PixelShader);
            checkGlError("glAttachShader PS");
            GLES20.glLinkProgram(m_Program);
            checkGlError("glLinkProgram");
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(m_Program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            
            checkGlError("glGetProgramiv");
            if (linkStatus[0] != GLES20.GL_TRUE)
            {
                Log.e("Visualisator5000", "Could not link _program: ");
                Log.e("Visualisator5000", GLES20.glGetProgramInfoLog(m_Program));
                checkGlError("glGetProgramInfoLog");
                GLES20.glDeleteProgram(m_Program);
                checkGlError("glDeleteProgram");
                m_Program = 0;
            }
        }
        else
        {
        	Log.d("Visualisator5000", "Could not create program");
        }
	}
	
	/**
	 * Returns the new shader handle, or 0 when glCreateShader fails; a compile error logs the info
	 * log, deletes the shader and throws with the log text.
	 */
	private int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        
        checkGlError("glCreateShader");
        if (shader != 0) {

        	GLES20.glShaderSource(shader, source);
            checkGlError("glShaderSource");
            GLES20.glCompileShader(shader);
            checkGlError("glCompileShader");
            
            int[] compiled = new int[1];
            
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            
            checkGlError("glGetShaderiv");
            if (compiled[0] == 0) {
                Log.e("Visualisator5000", "Could not compile shader " + shaderType + ":");
                
                // The info log is fetched through the libgdx AndroidGL20 wrapper instead of
                // GLES20.
                AndroidGL20 gl = new AndroidGL20();
                String log = gl.glGetShaderInfoLog(shader);
                checkGlError("glGetShaderInfoLog");
                Log.e("Visualisator5000",log); 
                GLES20.glDeleteShader(shader);
                checkGlError("glDeleteShader");
                throw new RuntimeException("Shader compilation error: "+log);
            }
        }
        else
        {
        	Log.e("Visualisator5000", "glCreateShader returned 0!");
        }
        
        return shader;
    }
	
	/**
	 * glGetError reports any pending error, including one raised by an earlier unrelated call, and
	 * the first one found aborts with a RuntimeException.
	 */
	private void checkGlError(String op)
	{	    	 
		
		int error;
		
	    if ((error=GLES20.glGetError())!=GLES20.GL_NO_ERROR) 
	    {
	       Log.e("Visualisator5000", op + ": glError " + error);
	       throw new RuntimeException(op + ": glError " + error);
	    }
    }
	
	public int get_program() {
		return m_Program;
	}

	public void set_program(int _program) {
		this.m_Program = _program;
	}
	
	public int get_vertexShader() {
		return m_VertexShader;
	}

	public void set_vertexShader(int _vertexshader) {
		this.m_VertexShader = _vertexshader;
	}
	
	public int get_pixelShader() {
		return m_PixelShader;
	}

	public void set_pixelShader(int _pixelshader) {
		this.m_PixelShader = _pixelshader;
	}
	
	public String get_vertexS() {
		return m_VertexS;
	}

	public void set_vertexS(String _vertexs) {
		this.m_VertexS = _vertexs;
	}

	public String get_fragmentS() {
		return m_FragmentS;
	}

	public void set_fragmentS(String _fragments) {
		this.m_FragmentS = _fragments;
	}
	
	/**
	 * Deletes both stage handles and the program, whether the stages were compiled here or taken
	 * from a cache.
	 */
	public void FreeOpenGLHandles()
	{		
		GLES20.glDeleteShader(m_VertexShader);
		GLES20.glDeleteShader(m_PixelShader);
		GLES20.glDeleteProgram(m_Program);
	}
}
