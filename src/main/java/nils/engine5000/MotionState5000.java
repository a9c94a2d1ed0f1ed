/*
 * Pairs a renderable model with an offset equal to the center of its model-space bounding box,
 * captured once at construction.
 */
package nils.engine5000;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

public class MotionState5000
{
	//
	// Extra translate in model space, taken from the center of the model's AABB.
	//
	public RenderableObject m_Model=null;
	public Vector3f m_ExtraTranslate=new Vector3f();
	
	protected Vector3f modelAABBDimensions=new Vector3f();
	protected Vector3f modelAABBCenter=new Vector3f();
	protected Matrix3f modelRotation=new Matrix3f();
	protected Vector3f pos=new Vector3f();
	
	public MotionState5000(RenderableObject Model)
	{
		m_Model=Model;
		// Model must be non-null; both vectors are filled as out-parameters.
		m_Model.GetModelSpaceAABB(modelAABBDimensions, modelAABBCenter);
		
		m_ExtraTranslate.x=modelAABBCenter.x;
		m_ExtraTranslate.y=modelAABBCenter.y;
		m_ExtraTranslate.z=modelAABBCenter.z;
	}
}
