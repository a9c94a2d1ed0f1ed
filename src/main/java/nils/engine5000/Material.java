/*
 * Builds the GPU program for a surface from one of the integer shader IDs, and carries the flags
 * and texture that describe how the surface is shaded. InitShader maps the ID to a pair of raw
 * shader resources and constructs a Shader, passing the optional cache through so compiled stages
 * can be shared. SetShader replaces the program with one built elsewhere, and callers read it back
 * through GetShaderReference.
 */
package nils.engine5000;

import android.content.Context;

public class Material
{
	/**
	 * IDs accepted by InitShader; every case except SHADER_ENVMAP pairs the common ubershader
	 * vertex stage with a different fragment stage.
	 */
	public static final int SHADER_TEXTURE=0;
	public static final int SHADER_TEXTURE_LAMBERT=1;
	public static final int SHADER_TEXTURE_LAMBERT_PHONG=2;
	public static final int SHADER_VERTEXCOLORS_TEXTURE_LAMBERT_PHONG=3;
	public static final int SHADER_VERTEXCOLORS_LAMBERT_PHONG=4;
	public static final int SHADER_VERTEXCOLORS_LAMBERT=5;
	public static final int SHADER_VERTEXCOLORS=6;
	public static final int SHADER_VERTEXCOLORS_TEXTURE=7;
	public static final int SHADER_ENVMAP=8;
	public static final int SHADER_CUSTOM_WIREFRAME=9;
	
	public boolean m_bHasSpecular=true;
	public boolean m_bLit=true;
	public boolean m_bUseVertexColors=true;
	public boolean m_bUseTexture=true;
	public Texture m_Texture=null;
	
	protected Shader m_Shader=null;
	
	public void InitShader(Context ctx,int ShaderID,ShaderCache cache)
	{
		// An ID with no case, including SHADER_CUSTOM_WIREFRAME, leaves m_Shader null rather than
		// throwing.
		switch (ShaderID)
		{
		case SHADER_TEXTURE:
			m_Shader=new Shader(R.raw.ubershader_vs
								,R.raw.texture_ps
								,ctx
								,cache);					
			break;

		case SHADER_TEXTURE_LAMBERT:
			m_Shader=new Shader(R.raw.ubershader_vs
				,R.raw.texture_lambert_ps
				,ctx
				,cache);					
			break;
			
		case SHADER_TEXTURE_LAMBERT_PHONG:
			m_Shader=new Shader(R.raw.ubershader_vs
					,R.raw.texture_lambert_phong_ps
					,ctx
					,cache);					
			break;
			
		case SHADER_VERTEXCOLORS_TEXTURE_LAMBERT_PHONG:
			m_Shader=new Shader(R.raw.ubershader_vs
				,R.raw.vertexcolors_texture_lambert_phong_ps
				,ctx
				,cache);					
			break;
		case SHADER_VERTEXCOLORS_LAMBERT_PHONG:
			m_Shader=new Shader(R.raw.ubershader_vs
				,R.raw.vertexcolors_lambert_phong_ps
				,ctx
				,cache);	
			break;
		case SHADER_VERTEXCOLORS_LAMBERT:
			m_Shader=new Shader(R.raw.ubershader_vs
				,R.raw.vertexcolors_lambert_ps,
				ctx
				,cache);
			break;
		case SHADER_VERTEXCOLORS:
			m_Shader=new Shader(R.raw.ubershader_vs
				,R.raw.vertexcolors_ps
				,ctx
				,cache);	
			break;
		case SHADER_VERTEXCOLORS_TEXTURE:
			m_Shader=new Shader(R.raw.ubershader_vs
				,R.raw.vertexcolors_texture_ps
				,ctx,cache);	
			
			break;
		case SHADER_ENVMAP :
			// Only this case swaps the vertex stage as well.
			m_Shader=new Shader(R.raw.ubershader_envmap_vs
					,R.raw.texture_envmap_ps			
					,ctx
					,cache);
			break;
			
		default:
			m_Shader=null;
		}
	}

	public void SetShader(Shader Shad)
	{
		m_Shader=Shad;		
	}
	
	public Shader GetShaderReference()
	{
		return m_Shader;
	}
}
