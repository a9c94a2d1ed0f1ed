/*
 * BaseModel holds an indexed mesh as separate pools of positions, normals, UVs and colors plus
 * triangles that index into them, and draws it with GLES20 using the shader, flags and texture of
 * its Material. The constructor expands every triangle corner into an interleaved block of 11
 * floats and copies the result into a direct native buffer once. Render and RenderWireframe first
 * bind the program, then call SetupUbershader to upload matrices, light, camera and material
 * flags, then point each attribute at its offset in that buffer, and finally draw and unbind.
 * Static factories build a quad, an XY grid and a box. isVisible and GetModelSpaceAABB read the
 * vertex pool directly and keep their intermediate results in instance fields that are reused on
 * every call.
 */
package nils.engine5000;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * The object-to-world matrix comes from Transform3Dbase through
 * GetObjectToWorldTransformReference, and rendering, culling and the orientation accessors all
 * read or write that one matrix.
 */
public class BaseModel extends Transform3Dbase implements RenderableObject
{		
		/**
		 * These two flags only govern the optional checks; the checks around program use, vertex
		 * setup and the draw call always pass true, true whatever the flags say.
		 */
		protected boolean m_bShaderErrorsAreFatal = false;	// If true, OGL errors are treated as fatal. If false, simply continue
		protected boolean m_bLogShaderErrors = false;				// True -> Log OGL errors to logcat.
	
		/**
		 * The four pools need not have the same length, because triangles index each one
		 * separately; a quad, for example, has 4 positions but a single normal and a single color.
		 */
		protected Vector3f[] m_VertexList = null;
		protected Vector3f[] m_VertexNormalList = null;
		protected Vector2f[] m_VertexUVList = null;
		protected Vector3f[] m_VertexColorList = null;
		
		/**
		 * Each triangle supplies per-corner indices through m_VertexIndices,
		 * m_VertexNormalIndices, m_VertexUVIndices and m_VertexColorIndices; any index beyond its
		 * pool makes the constructor throw ArrayIndexOutOfBoundsException.
		 */
		protected Triangle[] m_TriangleList = null;
		
		/**
		 * Render and SetupUbershader read the program, flags and texture from this material on
		 * every call, so any change to it takes effect at the next draw.
		 */
		protected Material m_Material = new Material();

		/**
		 * Scratch matrix holding parent * objectToWorld, overwritten by both SetupUbershader and
		 * isVisible.
		 */
		protected Matrix4f combinedMatrix = new Matrix4f();
		
		/**
		 * Direct buffer in native byte order, filled once by the constructor and read by GL
		 * through client-side attribute pointers; Render moves its position.
		 */
		private FloatBuffer m_NativeVertexBuffer;
		
		/**
		 * Column-major float copies of the matrices, allocated on the first SetupUbershader call
		 * and refilled in place after that; pos receives the camera position.
		 */
		protected float[] gl_worldToCamMatrix = null;
		protected Vector3f pos = new Vector3f();
		protected float[] gl_projectionMatrix = null;
		protected float[] gl_objectToWorld = null;
		
				
		/**
		 * Builds a two-triangle quad from copies of the four corners, so the caller can reuse its
		 * vectors afterwards. Every corner shares the normal (0,1,0) whatever the corner positions
		 * are. UVs run from (0,0) to (uScale,vScale), so with a repeating wrap mode uScale 2 tiles
		 * the texture twice across. A null vertexColor leaves the quad white.
		 */
		public static BaseModel CreateQuad(Vector3f vertex0, Vector3f vertex1, Vector3f vertex2, Vector3f vertex3,
				float uScale, float vScale, Vector3f vertexColor) 
		{
			Vector3f[] vertices = new Vector3f[4];
			Vector3f[] vertexNormals = new Vector3f[1];
			Vector2f[] vertexUVs = new Vector2f[4];
			Vector3f[] vertexColors = new Vector3f[1];
			Triangle[] triangles = new Triangle[2];
			
			vertices[0] = new Vector3f(vertex0);
			vertices[1] = new Vector3f(vertex1);
			vertices[2] = new Vector3f(vertex2);
			vertices[3] = new Vector3f(vertex3);
			
			vertexNormals[0] = new Vector3f(0, 1, 0);			
			
			vertexUVs[0] = new Vector2f(0, 0);
			vertexUVs[1] = new Vector2f(uScale, 0);
			vertexUVs[2] = new Vector2f(uScale, vScale);
			vertexUVs[3] = new Vector2f(0, vScale);
			
			vertexColors[0] = new Vector3f(1,1,1);
			if(vertexColor != null)
				vertexColors[0].set(vertexColor);			
			
			// The quad is split along the 1–3 diagonal into 0-1-3 and 1-2-3. The groups of zeros
			// point at the single shared normal and color, and the UV group repeats the vertex
			// indices because UV i sits at corner i.
			triangles[0] = new Triangle(0, 1, 3, 0, 0, 0, 0, 1, 3, 0, 0, 0);
			triangles[1] = new Triangle(1, 2, 3, 0, 0, 0, 1, 2, 3, 0, 0, 0);	
			
			return new BaseModel(vertices, vertexNormals, vertexUVs, vertexColors, triangles);
		}
		
		/**
		 * Builds a grid of quads in the z=0 plane, centered on the origin, with one +z normal and
		 * one color. Both counts must be at least 1, since they are used as divisors. Vertices are
		 * stored row-major at (numWidthQuads+1)*i + j, so 2 by 1 quads give 6 vertices and 4
		 * triangles.
		 */
		public static BaseModel CreateQuadGridXY(float worldWidth, float worldHeight,
				int numWidthQuads, int numHeightQuads, float uScale, float vScale, Vector3f vertexColor) 
		{
			Vector3f[] vertices = new Vector3f[(numWidthQuads+1) * (numHeightQuads+1)];
			Vector3f[] vertexNormals = new Vector3f[1];
			Vector2f[] vertexUVs = new Vector2f[(numWidthQuads+1) * (numHeightQuads+1)];
			Vector3f[] vertexColors = new Vector3f[1];
			Triangle[] triangles = new Triangle[numWidthQuads * numHeightQuads * 2];
			
			
			float halfWorldWidth = worldWidth / 2.0f;
			float halfWorldHeight = worldHeight / 2.0f;
			
			float x, y;
			for(int i=0; i<=numHeightQuads; i++)
			{
				y = MathHelper.lerp(-halfWorldHeight, halfWorldHeight, (float)i/(float)numHeightQuads);
				for(int j=0; j<=numWidthQuads; j++)
				{
					x = MathHelper.lerp(-halfWorldWidth, halfWorldWidth, (float)j/(float)numWidthQuads);
					vertices[(numWidthQuads+1) * i + j] = new Vector3f(x, y, 0);
					// The UV array runs parallel to the vertex array. u = j/numWidthQuads *
					// uScale, so the columns of a 2-wide grid with uScale 4 get u = 0, 2, 4.
					vertexUVs[(numWidthQuads+1) * i + j] = new Vector2f(((float)j / (float)numWidthQuads) * uScale, 
							((float)i / (float)numHeightQuads) * vScale);
				}
			}
			
			vertexNormals[0] = new Vector3f(0, 0, 1);			
			
			vertexColors[0] = new Vector3f(1,1,1);
			if(vertexColor != null)
				vertexColors[0].set(vertexColor);
			
			
			int v0, v1, v2, v3;
			for(int i=0; i<numHeightQuads; i++)
			{												
				for(int j=0; j<numWidthQuads; j++)
				{
					// v0 is corner j of row i, v1 the next corner in the same row, and v2 and v3
					// the same two columns in row i+1. With numWidthQuads=2, i=0 and j=1 this
					// gives v0=1, v1=2, v2=5 and v3=4.
					v0 = (numWidthQuads+1) * i + j;
					v1 = v0 + 1;
					v2 = v1 + (numWidthQuads+1);					
					v3 = v2 - 1;							
					
					// Each cell owns the two consecutive slots (i*numWidthQuads+j)*2 and +1. The
					// UV indices equal the vertex indices because both arrays share the same
					// layout.
					triangles[(i*numWidthQuads + j)*2] = new Triangle(v0, v1, v3, 0, 0, 0, v0, v1, v3, 0, 0, 0);
					triangles[(i*numWidthQuads + j)*2 + 1] = new Triangle(v1, v2, v3, 0, 0, 0, v1, v2, v3, 0, 0, 0);
				}
			}
					
			return new BaseModel(vertices, vertexNormals, vertexUVs, vertexColors, triangles);
		}
	
		/**
		 * Builds an axis-aligned box centered on the origin with 8 shared corners and 12
		 * triangles. Corners 0–3 lie at z = -halfdepth and corners 4–7 at +halfdepth. Each face
		 * indexes its own normal and color, so lighting is flat per face, and all faces reuse the
		 * same four UV corners. Without vertexColor the six faces get distinct colors.
		 */
		public static BaseModel CreateBox(float width, float height, float depth,
				float uScale, float vScale, Vector3f vertexColor) 
		{
			Vector3f[] vertices = new Vector3f[8];
			// 6 normals, one for each side
			Vector3f[] vertexNormals = new Vector3f[6];
			Vector2f[] vertexUVs = new Vector2f[4];
			Vector3f[] vertexColors = new Vector3f[6];
			Triangle[] triangles = new Triangle[12];
			
			
						
			float halfwidth = width / 2.0f;
			float halfheight = height / 2.0f;
			float halfdepth = depth / 2.0f;
			
			// Added to every z coordinate; at 0 it leaves the box centered.
			float debugZoffset = 0;
			
			vertices[0] = new Vector3f(-halfwidth,  halfheight, 	-halfdepth 	+ debugZoffset);
			vertices[1] = new Vector3f( halfwidth, 	halfheight, 	-halfdepth 	+ debugZoffset);
			vertices[2] = new Vector3f( halfwidth, 	-halfheight, 	-halfdepth 	+ debugZoffset);
			vertices[3] = new Vector3f(-halfwidth, 	-halfheight, 	-halfdepth 	+ debugZoffset);
			
			vertices[4] = new Vector3f(-halfwidth, halfheight, 		halfdepth 	+ debugZoffset);
			vertices[5] = new Vector3f( halfwidth, halfheight, 		halfdepth 	+ debugZoffset);
			vertices[6] = new Vector3f( halfwidth, -halfheight, 	halfdepth 	+ debugZoffset);
			vertices[7] = new Vector3f(-halfwidth, -halfheight, 	halfdepth 	+ debugZoffset);
			
			// Normal k and color k belong to face k below: 0 front (-z), 1 right (+x), 2 back
			// (+z), 3 left (-x), 4 top (+y), 5 bottom (-y).
			vertexNormals[0] = new Vector3f(0, 0, -1);
			vertexNormals[1] = new Vector3f(1, 0, 0);
			vertexNormals[2] = new Vector3f(0, 0, 1);
			vertexNormals[3] = new Vector3f(-1, 0, 0);
			vertexNormals[4] = new Vector3f(0, 1, 0);
			vertexNormals[5] = new Vector3f(0, -1, 0);
			
			vertexUVs[0] = new Vector2f(0, 0);
			vertexUVs[1] = new Vector2f(uScale, 0);
			vertexUVs[2] = new Vector2f(uScale, vScale);
			vertexUVs[3] = new Vector2f(0, vScale);
			
			vertexColors[0] = new Vector3f(1,0,0);
			vertexColors[1] = new Vector3f(1,1,0);			
			vertexColors[2] = new Vector3f(1,1,1);
			vertexColors[3] = new Vector3f(1,0,1);			
			vertexColors[4] = new Vector3f(0,1,0);
			vertexColors[5] = new Vector3f(0,1,1);
			

			// Make sure we can give a model a global vertex color tint..
			if(vertexColor != null) {
				// A tint replaces all six face colors, so the box ends up a single color.
				for(int i=0; i<vertexColors.length; i++)
					vertexColors[i].set(vertexColor);
			}
			
			
			// Front
			triangles[0] = new Triangle(0, 1, 3, 0, 0, 0, 0, 1, 3, 0, 0, 0);
			triangles[1] = new Triangle(1, 2, 3, 0, 0, 0, 1, 2, 3, 0, 0, 0);
			
			// Right
			triangles[2] = new Triangle(1, 5, 2, 1, 1, 1, 0, 1, 3, 1, 1, 1);
			triangles[3] = new Triangle(5, 6, 2, 1, 1, 1, 1, 2, 3, 1, 1, 1);
			
			// Back
			triangles[4] = new Triangle(5, 4, 6, 2, 2, 2, 0, 1, 3, 2, 2, 2);
			triangles[5] = new Triangle(4, 7, 6, 2, 2, 2, 1, 2, 3, 2, 2, 2);
			
			// Left
			triangles[6] = new Triangle(4, 0, 7, 3, 3, 3, 0, 1, 3, 3, 3, 3);
			triangles[7] = new Triangle(0, 3, 7, 3, 3, 3, 1, 2, 3, 3, 3, 3);
			
			// Top
			triangles[8] = new Triangle(4, 5, 0, 4, 4, 4, 3, 2, 0, 4, 4, 4);
			// The top pair uses UV orders 3,2,0 and 2,1,0 instead of the 0,1,3 and 1,2,3 of the
			// other faces, which changes how the texture is oriented on this face.
			triangles[9] = new Triangle(5, 1, 0, 4, 4, 4, 2, 1, 0, 4, 4, 4);
			
			// Bottom
			triangles[10] = new Triangle(3, 2, 7, 5, 5, 5, 0, 1, 3, 5, 5, 5);
			triangles[11] = new Triangle(2, 6, 7, 5, 5, 5, 1, 2, 3, 5, 5, 5);		
			
			return new BaseModel(vertices, vertexNormals, vertexUVs, vertexColors, triangles);
		}	
		
		
		/**
		 * Keeps references to the given arrays without copying them, so later edits to
		 * m_VertexList change the AABB and culling but not the uploaded buffer. Corner j of
		 * triangle i is written at i*33 + j*11 as position xyz, normal xyz, uv and rgb. For
		 * triangle 1, corner 2 the block starts at 55: position 55–57, normal 58–60, uv 61–62,
		 * color 63–65. Shared corners are duplicated, which is why drawing uses glDrawArrays.
		 */
		public BaseModel(Vector3f[] vertices, Vector3f[] vertexNormals, Vector2f[] vertexUVs, Vector3f[] vertexColors, Triangle[] triangles)
		{
			 m_VertexList = vertices;
			 m_VertexNormalList = vertexNormals;
			 m_VertexUVList = vertexUVs;
			 m_VertexColorList = vertexColors;			 
			 m_TriangleList = triangles;
			 
			
			 // One 11-float block per triangle corner; a box needs 12 * 3 * 11 = 396 floats.
			 m_JavaVertexBuffer = new float[m_TriangleList.length * 3 * TRIANGLE_VERTICES_DATA_STRIDE];
			 
			 for(int i=0; i<m_TriangleList.length; i++)
			 {
				 			 
				 for(int j=0; j<3; j++)
				 {					 
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 0 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexList[m_TriangleList[i].m_VertexIndices[j]].x;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 1 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexList[m_TriangleList[i].m_VertexIndices[j]].y;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 2 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexList[m_TriangleList[i].m_VertexIndices[j]].z;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 3 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexNormalList[m_TriangleList[i].m_VertexNormalIndices[j]].x;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 4 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexNormalList[m_TriangleList[i].m_VertexNormalIndices[j]].y;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 5 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexNormalList[m_TriangleList[i].m_VertexNormalIndices[j]].z;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 6 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexUVList[m_TriangleList[i].m_VertexUVIndices[j]].x;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 7 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexUVList[m_TriangleList[i].m_VertexUVIndices[j]].y;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 8 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexColorList[m_TriangleList[i].m_VertexColorIndices[j]].x;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 9 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexColorList[m_TriangleList[i].m_VertexColorIndices[j]].y;
					 	m_JavaVertexBuffer[i * TRIANGLE_VERTICES_DATA_STRIDE * 3 + 10 + j*TRIANGLE_VERTICES_DATA_STRIDE] 	= m_VertexColorList[m_TriangleList[i].m_VertexColorIndices[j]].z;	
				 }
			 }			 
			 
			 // GL reads this memory directly, so it must be a direct buffer sized in bytes (floats
			 // * 4) and in the platform's native byte order.
			 m_NativeVertexBuffer = ByteBuffer.allocateDirect(m_JavaVertexBuffer.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();	
			 
			 // Make sure we start at the first element in the buffer
			 m_NativeVertexBuffer.position(0);			 
			 m_NativeVertexBuffer.put(m_JavaVertexBuffer);
			 // put advanced the position past the last float, so it is rewound to let readers
			 // start at the first element.
			 m_NativeVertexBuffer.position(0);			 
		}	
						
		
		/**
		 * Order matters: check for errors left over from earlier, bind the program, set the
		 * uniforms, bind the attributes, draw, then unbind. Attribute locations are looked up by
		 * name on every call.
		 */
		@Override
		public void Render(Camera camera, PointLight light, Matrix4f parentTransform) 
		{			 			 
			 OpenGLhelper.checkGlError("Before Render", true, true);
			 GLES20.glUseProgram(m_Material.m_Shader.get_program());
			 OpenGLhelper.checkGlError("Use Ubershader", true, true);
			 
			 SetupUbershader(camera, light, parentTransform);			
			 OpenGLhelper.checkGlError("Setup Ubershader", true, true);			
				 			 				 			 			 
			 
			    // Position attribute: Prepare the triangle coordinate data
			 	m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
			    GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aPosition"));			    
			    GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aPosition"), 3,
			            GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
			            m_NativeVertexBuffer);
			    
			    OpenGLhelper.checkGlError("Setup vertices", true, true);
			 			    
			    // Normal attribute: prepare the normal data
			    m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_NORMAL_OFFSET);
			    GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aNormal"));
			    GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aNormal"), 3, 
			    		GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, 
			    		m_NativeVertexBuffer);
			    
			    OpenGLhelper.checkGlError("Setup normals", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			    
			    // Texture coordinate attribute:
			    m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_TEX_OFFSET);
			    GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aTextureCoord"));
			    GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aTextureCoord"), 2, 
			    		GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, 
			    		m_NativeVertexBuffer);
			    
			    OpenGLhelper.checkGlError("Setup texture coordinates", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			    
			    // Colors are bound only when the material asks for them and the shader has an
			    // active aColor attribute. A location of -1 means the attribute is missing, so the
			    // error is logged, the attribute is skipped and drawing still goes ahead.
			    if(m_Material.m_bUseVertexColors)
				    {
			        int debugIndex = GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aColor");		        
			        OpenGLhelper.checkGlError("Setup colors: glGetAttribLocation", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			       
			        
			        if(debugIndex == -1)
				    		Log.e("Engine5000", "Invalid handle returned for glGetAttribLocation of 'aColor' parameter, skipping");
			        else
			        {			        
				        m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_COLOR_OFFSET);
				        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aColor"));
				        OpenGLhelper.checkGlError("Setup colors: glEnableVertexAttribArray", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
				        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aColor"), 3, 
				        		GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, 
				        		m_NativeVertexBuffer);
				        OpenGLhelper.checkGlError("Setup colors: glVertexAttribPointer", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			        }
				    }
			    
			 
			    // The count is in vertices; since every corner was expanded, it is three per
			    // triangle starting at 0.
			    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, m_TriangleList.length * 3);		        		 
		 
		        OpenGLhelper.checkGlError("drawArrays", true, true);
		        
		        // Binding program 0 leaves no shader active, so the next draw has to bind its own
		        // program.
		        GLES20.glUseProgram(0);
		        
		        
		}			
		
		/**
		 * Sets up exactly as Render does but draws one GL_LINE_LOOP per triangle, starting at
		 * vertex i*3. This outlines the three edges of every triangle, and an edge shared by two
		 * triangles is drawn twice. Errors are checked once, after the loop.
		 */
		public void RenderWireframe(Camera camera, PointLight light, Matrix4f parentTransform)
		{			 			 
			 OpenGLhelper.checkGlError("Before Render", true, true);
			 GLES20.glUseProgram(m_Material.m_Shader.get_program());
			 OpenGLhelper.checkGlError("Use Ubershader", true, true);
			  
			 SetupUbershader(camera, light, parentTransform);			 
			 OpenGLhelper.checkGlError("Setup Ubershader", true, true);			
				 			 				 			 			 
			 
			    // Position attribute: Prepare the triangle coordinate data
			 	m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
			    GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aPosition"));			    
			    GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aPosition"), 3,
			            GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
			            m_NativeVertexBuffer);
			    
			    OpenGLhelper.checkGlError("Setup vertices", true, true);
			 			    
			    // Normal attribute: prepare the normal data
			    m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_NORMAL_OFFSET);
			    GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aNormal"));
			    GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aNormal"), 3, 
			    		GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, 
			    		m_NativeVertexBuffer);
			    
			    OpenGLhelper.checkGlError("Setup normals", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			    
			    // Texture coordinate attribute:
			    m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_TEX_OFFSET);
			    GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aTextureCoord"));
			    GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aTextureCoord"), 2, 
			    		GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, 
			    		m_NativeVertexBuffer);
			    
			    OpenGLhelper.checkGlError("Setup texture coordinates", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			    
			    if(m_Material.m_bUseVertexColors)
			    {
			        int debugIndex = GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aColor");		        
			        OpenGLhelper.checkGlError("Setup colors: glGetAttribLocation", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			       
			        
			        if(debugIndex == -1)
				    		Log.e("Engine5000", "Invalid handle returned for glGetAttribLocation of 'aColor' parameter, skipping");
			        else
			        {
				        m_NativeVertexBuffer.position(TRIANGLE_VERTICES_DATA_COLOR_OFFSET);
				        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aColor"));
				        OpenGLhelper.checkGlError("Setup colors: glEnableVertexAttribArray", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
				        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(m_Material.m_Shader.get_program(), "aColor"), 3, 
				        		GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, 
				        		m_NativeVertexBuffer);
				        OpenGLhelper.checkGlError("Setup colors: glVertexAttribPointer", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			        }
			    }
			    for(int i=0; i<m_TriangleList.length; i++)
			    	GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, i*3, 3);		        
		        OpenGLhelper.checkGlError("drawArrays", true, true);
		        
		        GLES20.glUseProgram(0);
		        
		        
		}					
		
		
		/**
		 * The program must already be in use, because glUniform calls apply to the current
		 * program. Every location is looked up by name, and a missing uniform yields -1, which
		 * glUniform ignores without raising an error. The camera is always dereferenced, and the
		 * light only when the material is lit.
		 */
		private void SetupUbershader(Camera camera, PointLight light, Matrix4f parentTransform) 
		{
				
			 // On the first call this allocates the array; on later calls it refills the same
			 // array.
			 if(gl_projectionMatrix == null)
				 gl_projectionMatrix = MatrixUtils.toFloatArrayColMajor(camera.GetProjectionMatrix()); 
			 else
				 MatrixUtils.toFloatArrayColMajor(camera.GetProjectionMatrix(), gl_projectionMatrix);
			 			  
			 GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aProjectionMatrix"), 		
					 1, false, gl_projectionMatrix, 0);	
			 
			 OpenGLhelper.checkGlError("Setup projection matrix", m_bShaderErrorsAreFatal, m_bLogShaderErrors);			
			 
			 if(gl_worldToCamMatrix == null)
				 gl_worldToCamMatrix = MatrixUtils.toFloatArrayColMajor(camera.GetWorldToCamMatrixReference()); 
			 else
				 MatrixUtils.toFloatArrayColMajor(camera.GetWorldToCamMatrixReference(), gl_worldToCamMatrix);
			 			  
			 GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aWorldToCamMatrix"), 		
					 1, false, gl_worldToCamMatrix, 0);	
			 
			 
			 OpenGLhelper.checkGlError("Setup world-to-cam matrix", m_bShaderErrorsAreFatal, m_bLogShaderErrors);				
			 
			 if(parentTransform != null)
			 {
				 // Combine parent and object-to-world matrices
				combinedMatrix.set(parentTransform);
				// vecmath mul post-multiplies, so the result is parent × objectToWorld: a vertex
				// is moved by its own transform first and then by the parent's.
				combinedMatrix.mul(GetObjectToWorldTransformReference()); 
				if(gl_objectToWorld == null)
					gl_objectToWorld = MatrixUtils.toFloatArrayColMajor(combinedMatrix);
				else
					MatrixUtils.toFloatArrayColMajor(combinedMatrix, gl_objectToWorld);
			 }
			 else
			 {
				 // Just use object-to-world
				 if(gl_objectToWorld == null)
					 gl_objectToWorld = MatrixUtils.toFloatArrayColMajor(GetObjectToWorldTransformReference());
				 else
					 MatrixUtils.toFloatArrayColMajor(GetObjectToWorldTransformReference(), gl_objectToWorld);
			}
			 
			 
			 GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aObjectToWorldMatrix"), 		
					 1, false, gl_objectToWorld, 0);
			
			 OpenGLhelper.checkGlError("Setup objectToWorld matrix", m_bShaderErrorsAreFatal, m_bLogShaderErrors);				 
			 
			 if(m_Material.m_bLit)
			 {
				 GLES20.glUniform3f(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aLightPosWorldSpace"),
						 light.m_Position.x, light.m_Position.y, light.m_Position.z);		
				 OpenGLhelper.checkGlError("Setup light pos", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
				 GLES20.glUniform3f(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aLightColor"),
						 light.m_Color.x, light.m_Color.y, light.m_Color.z);		
				 OpenGLhelper.checkGlError("Setup light pos", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
				 GLES20.glUniform1f(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aLightAmbient"),
						 light.m_Ambient);		
				 OpenGLhelper.checkGlError("Setup light ambient", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
				 GLES20.glUniform1f(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aLightFalloffDistance"),
						 light.m_FalloffDistance);		
				 OpenGLhelper.checkGlError("Setup light falloff", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			 }
			 
			 camera.GetPosition(pos);			 
			 GLES20.glUniform3f(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aCamPosInWorldSpace"),
					 pos.x, pos.y, pos.z);		
			 OpenGLhelper.checkGlError("Setup camera position", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			 
			 
			 // aHasSpecular is sent as a float of 1.0 or 0, whereas the flags below use
			 // glUniform1i; each setter has to match the type declared in the shader.
			 if(m_Material.m_bHasSpecular)
				 GLES20.glUniform1f(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aHasSpecular"), 1.0f);
			 else
				 GLES20.glUniform1f(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "aHasSpecular"), 0);
			 
			 OpenGLhelper.checkGlError("Setup specular", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			 
			 
			 if(m_Material.m_bLit)
				 GLES20.glUniform1i(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "iLit"), 1);
			 else
				 GLES20.glUniform1i(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "iLit"), 0);
			 
			 OpenGLhelper.checkGlError("Setup lit", m_bShaderErrorsAreFatal, m_bLogShaderErrors);	
			 
			 if(m_Material.m_bUseVertexColors)
				 GLES20.glUniform1i(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "iUseVertexColors"), 1);
			 else
				 GLES20.glUniform1i(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "iUseVertexColors"), 0);			 
			 
			 OpenGLhelper.checkGlError("Setup use vertexcolors", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
			 
			 if(m_Material.m_bUseTexture)
			 {
				 GLES20.glUniform1i(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "iUseTexture"), 1);
			     				 
				 OpenGLhelper.checkGlError("Setup texture iUseTexture", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
				 
				 	  // The texture is bound to unit 0, and the sampler uniform receives the unit
				 	  // number 0 rather than the texture handle.
				 	  GLES20.glActiveTexture(GLES20.GL_TEXTURE0); 		
					  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Material.m_Texture.m_OpenGLhandle);
					  GLES20.glUniform1i(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "iTextureHandle"), 0);	
			 }
			 else
				 GLES20.glUniform1i(GLES20.glGetUniformLocation(m_Material.m_Shader.get_program(), "iUseTexture"), 0);
				 
			 OpenGLhelper.checkGlError("Setup texture", m_bShaderErrorsAreFatal, m_bLogShaderErrors);
		}			
		
		
				
		
		/**
		 * Returns the live material, not a copy.
		 */
		public Material GetMaterialReference()
		{
			return m_Material;
		}
		

		/**
		 * Scratch extremes kept for GetModelSpaceAABB and overwritten on each call.
		 */
		protected Vector3f minCoords = new Vector3f();
		protected Vector3f maxCoords = new Vector3f();
		/**
		 * Scans every entry of m_VertexList in model space, including any vertices no triangle
		 * uses, and writes the extents and center into the caller's vectors. A box of width 2,
		 * height 4 and depth 6 gives min (-1,-2,-3), max (1,2,3), dimensions (2,4,6) and center
		 * (0,0,0). An empty vertex list throws at index 0.
		 */
		@Override
		public void GetModelSpaceAABB(Vector3f modelAABBDimensions, Vector3f modelAABBCenter)
		{	
			// Computes the bounding box over all vertices
			
			minCoords.set(m_VertexList[0]);
			maxCoords.set(m_VertexList[0]);
			
			for(int i=1; i<m_VertexList.length; i++)
			{
				if(m_VertexList[i].x < minCoords.x)
					minCoords.x = m_VertexList[i].x;
				if(m_VertexList[i].y < minCoords.y)
					minCoords.y = m_VertexList[i].y;
				if(m_VertexList[i].z < minCoords.z)
					minCoords.z = m_VertexList[i].z;
				
				if(m_VertexList[i].x > maxCoords.x)
					maxCoords.x = m_VertexList[i].x;
				if(m_VertexList[i].y > maxCoords.y)
					maxCoords.y = m_VertexList[i].y;
				if(m_VertexList[i].z > maxCoords.z)
					maxCoords.z = m_VertexList[i].z;	
			}
			
			modelAABBDimensions.x = maxCoords.x - minCoords.x;
			modelAABBDimensions.y = maxCoords.y - minCoords.y;
			modelAABBDimensions.z = maxCoords.z - minCoords.z;
			
			modelAABBCenter.x = minCoords.x + modelAABBDimensions.x / 2.0f;
			modelAABBCenter.y = minCoords.y + modelAABBDimensions.y / 2.0f;
			modelAABBCenter.z = minCoords.z + modelAABBDimensions.z / 2.0f;
			
		}	
		
		/**
		 * Fills modelRotation from the object's own transform; any parent transform is not
		 * included.
		 */
		@Override
		public void GetOrientation(Matrix3f modelRotation)
		{			
			GetObjectToWorldTransformReference().get(modelRotation);
		}			
		
		/**
		 * Replaces only the rotational part of the object-to-world matrix, leaving its translation
		 * in place.
		 */
		@Override
		public void SetRotationMatrix(Matrix3f rotMat)
		{
			GetObjectToWorldTransformReference().setRotation(rotMat);
		}
			
		
		/**
		 * CPU copy of the interleaved data, with the same contents that were copied into the
		 * native buffer.
		 */
		protected float[] m_JavaVertexBuffer;
		// 3 elements for position, 3 for normal, 2 for texture, 3 for color = 11
		public final static int TRIANGLE_VERTICES_DATA_STRIDE = 11;		
		// Placement of positions in data stream
		public final static int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
		// Placement of normals in data stream
		public final static int TRIANGLE_VERTICES_DATA_NORMAL_OFFSET = 3;
		// Placement of texture coordinates in data stream
		public final static int TRIANGLE_VERTICES_DATA_TEX_OFFSET = 6;
		// Placement of vertex colors in data stream
		public final static int TRIANGLE_VERTICES_DATA_COLOR_OFFSET = 8;
		// How many bytes per float?
	    public final static int FLOAT_SIZE_BYTES = 4;
		// Stride in bytes used to send vertex data to OpenGL (= 11 elements for position, normal, uv, colors)
		public final static int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = TRIANGLE_VERTICES_DATA_STRIDE * FLOAT_SIZE_BYTES;	
		
		/**
		 * Returns the live buffer, whose position Render leaves at an attribute offset, so a
		 * caller should set the position before reading.
		 */
		public FloatBuffer GetNativeVertexBufferReference()
		{
			return m_NativeVertexBuffer;
		}
		
		
		/**
		 * Scratch vector that carries one vertex through the transforms in isVisible.
		 */
		protected Vector4f tmpVector1 = new Vector4f();
		
		/**
		 * One flag per clip plane, in the order x<-1, x>1, y<-1, y>1, z<-1, z>1.
		 */
		boolean[] sides = new boolean[6];
		/**
		 * Projects every vertex through object, world-to-camera and projection into normalized
		 * device coordinates, then divides by w. The model is culled only when every vertex lies
		 * outside one and the same plane. For example, two vertices at NDC x=-3 and x=-1.5 keep
		 * sides[0] true and return false. A model whose vertices are outside different planes is
		 * still reported visible.
		 */
		public boolean isVisible(Camera camera, Matrix4f parentTransform) 
		{			

			sides[0] = true ; sides[1] = true; sides[2] = true; 
			sides[3] = true; sides[4] = true; sides[5] = true; 
			
			// A reference to the live object matrix; transform writes into the vector, so the
			// matrix itself is left unchanged.
			Matrix4f transformMatrixReference = GetObjectToWorldTransformReference();
			Matrix4f worldToCamMatrix = camera.GetWorldToCamMatrixReference();
			Matrix4f projectionMatrix = camera.GetProjectionMatrix();
			
			 if(parentTransform != null)
			 {
				 // Combine parent and object-to-world matrices
				combinedMatrix.set(parentTransform);
				combinedMatrix.mul(GetObjectToWorldTransformReference());
				transformMatrixReference = combinedMatrix;
			 }				
			
			 // Check against 6 frustum sides
			
			for(int i=0; i<m_VertexList.length; i++)
			{												
				tmpVector1.x = m_VertexList[i].x;
				tmpVector1.y = m_VertexList[i].y;
				tmpVector1.z = m_VertexList[i].z;
				tmpVector1.w = 1;
				
				
				// Transform to clip space
				transformMatrixReference.transform(tmpVector1);
				worldToCamMatrix.transform(tmpVector1);
				projectionMatrix.transform(tmpVector1);
									
				tmpVector1.x = tmpVector1.x / tmpVector1.w;
				tmpVector1.y = tmpVector1.y / tmpVector1.w;
				tmpVector1.z = tmpVector1.z / tmpVector1.w;
				
				// sides[k] stays true only if every vertex lies outside plane k. If the whole
				// model sits beyond one plane, it is culled.
				if(tmpVector1.x > -1)
					sides[0] = false;				
				// A vertex exactly on a plane, such as x = -1, does not clear that plane's flag,
				// so it counts as outside.
				if(tmpVector1.x < 1)
					sides[1] = false;
				if(tmpVector1.y > -1)
					sides[2] = false;				
				if(tmpVector1.y < 1)
					sides[3] = false;
				if(tmpVector1.z > -1)
					sides[4] = false;				
				if(tmpVector1.z < 1)
					sides[5] = false;				
				
				
					
			}	
			
			// A single plane that has all vertices beyond it is enough to report the model as not
			// visible.
			if(sides[0] || sides[1] || sides[2] || sides[3] || sides[4] || sides[5])				
				return false;			
			
			return true;
		}			

}
