package nils.engine5000;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws a texture as a full-screen quad through the simple blit shader.
 */
public class Renderer2D
{
	/** How big a float is in bytes. */
    private static final int FLOAT_SIZE_BYTES = 4;
    
    /* What is the distance in bytes between the start of one vertex and the
     * next? Each vertex is X, Y, Z, U, V.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES =
            5 * FLOAT_SIZE_BYTES;
    /** This is the offset into the vertex data to the vertex
     * positions. In our case has to be 0.*/
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /** This is the offset into the vertex data to the texture
     * coordinates. In our case has to be 3. */
    private static final int TRIANGLE_VERTICES_DATA_TEX_OFFSET = 3;    
    
    
    /** A buffer for the quad vertices, positions + texture UV coordinates. */
    private FloatBuffer _qvb;
    /** A buffer for the indices, so we can tell OpenGL which vertices to use
     * to draw.
     */
    private ShortBuffer _qib;
    
    
    /** This is the array for the quad's vertices. The numbers describe the 
     * four corners of a quad which covers the entire screen.
     */
    final float[] _quadv = {
            -1, -1, 0.f, /* UV coordinates. */ 0, 1,
            -1, 1, 0.f, /* UV coordinates. */ 0, 0,
            1, 1, 0.f, /* UV coordinates. */ 1, 0,
            1, -1, 0.f, /* UV coordinates. */ 1, 1,
    };
    /** The index buffer. */
    final short[] _quadi = {
            0, 1, 2, 2, 3, 0
    };
    
    
    /**
     * Null until InitOpenGLData runs. RenderTexture dereferences it without checking.
     */
    protected Shader m_SimpleSurfaceBlitShader=null;
    
    /**
     * The buffers are direct and in native byte order because GL reads them from native memory.
     * position(0) rewinds them after the put so that the reads start at the beginning.
     */
    public void InitNonOpenGLData()
    {
    	_qvb = ByteBuffer.allocateDirect(
                _quadv.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    	_qvb.put(_quadv);
    	_qvb.position(0);
    	
    	_qib = ByteBuffer.allocateDirect(
                _quadi.length * 2 /* Bytes per short. */)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
    	_qib.put(_quadi);
    	_qib.position(0);
    }
    
    /**
     * Must run on a thread with a current GL context, and again whenever that context is
     * recreated.
     */
    public void InitOpenGLData(Context ctx,ShaderCache optionalShaderCache)
    {    	
    	m_SimpleSurfaceBlitShader=new Shader(R.raw.simpleblit_vs,R.raw.simpleblit_ps,ctx,optionalShaderCache);	
    	
    	 OpenGLhelper.checkGlError("Init blit shader",true,true);
    }
    
    /**
     * Does nothing, so the blit shader's GL handles are not deleted here.
     */
    public void ReleaseOpenGLData()
    {
    }
    
    /**
     * Requires both init methods to have run first. The attribute pointers capture the buffer
     * position, so the position must be set before each pointer call.
     */
    public void RenderTexture(int TextureID)
    {
    	int Program=m_SimpleSurfaceBlitShader.get_program();
    	GLES20.glUseProgram(Program);
    	OpenGLhelper.checkGlError("useProgram",true,true);

        // Select the active texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Select the texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, TextureID);
        // Sampler texture1 reads from texture unit 0, matching the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(Program, "texture1"), 0);
        

        OpenGLhelper.checkGlError("glUniform1i",true,true);
        
        // Load the vertex information and bind the texture to any 
        // fragment shaders using it.
        
        // This is the position attribute.
        _qvb.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(Program, "aPosition"),
                3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(Program, "aPosition"));
        OpenGLhelper.checkGlError("vertex array",true,true);
        
        // This is the texture coordinate attribute, again from _qvb.
        _qvb.position(TRIANGLE_VERTICES_DATA_TEX_OFFSET);
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(Program, "textureCoord"),
                2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(Program, "textureCoord"));
        OpenGLhelper.checkGlError("texture coords array",true,true);

        // Send the triangles to the fragment shader.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, _quadi.length, 
        		GLES20.GL_UNSIGNED_SHORT, _qib);
        OpenGLhelper.checkGlError("drawElements",true,true);
    }
}
