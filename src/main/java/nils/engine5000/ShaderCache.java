package nils.engine5000;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * Compiled shader stages keyed by their raw resource id, so shaders sharing a stage compile it once.
 */
public class ShaderCache
{
	private HashMap<Integer, Integer> m_Shaders = new HashMap<Integer, Integer>();

	public boolean IsShaderInCache(int rawID)
	{
		return m_Shaders.containsKey(rawID);
	}

	public int GetShaderHandle(int rawID)
	{
		return m_Shaders.get(rawID);
	}

	public void AddShader(int rawID, int shaderHandle)
	{
		m_Shaders.put(rawID, shaderHandle);
	}

	public void ReleaseOpenGLResources()
	{
		for (int handle : m_Shaders.values())
			GLES20.glDeleteShader(handle);
		m_Shaders.clear();
	}
}
