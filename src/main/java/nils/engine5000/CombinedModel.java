package nils.engine5000;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * Combines (renders and does isVisible() test) on n models in the array
 * It also implements the RenderableObject interface (calls render on its children)
 * It also extends Transform3Dbase
 * 
 *
 */
public class CombinedModel extends Transform3Dbase implements RenderableObject
{
	/**
	 * Held by reference rather than copied. It must hold at least one model for GetModelSpaceAABB.
	 */
	protected BaseModel[] m_ModelList;
	
	protected Vector3f minCoords = new Vector3f();
	protected Vector3f maxCoords = new Vector3f();
	protected Vector3f tmpDim = new Vector3f();
	protected Vector3f tmpCenter = new Vector3f();
	
	@Override
	public void Render(Camera camera,PointLight light,Matrix4f parentTransform)
	{
		 // Children get this object's transform as their parent, and the incoming parentTransform
		 // is not passed on.
		 for(int i=0;i<m_ModelList.length;i++)
		 {
			 // also provide our own Model transform
			 m_ModelList[i].Render(camera, light, GetObjectToWorldTransformReference());
		 }
	}

	public CombinedModel(BaseModel[] modelList)
	{
		m_ModelList = modelList;
	}
	
	public BaseModel[] GetModelListReference()
	{
		return m_ModelList;
	}

	/**
	 * Modifies internal fields minCoords, maxCoords, tmpDim, tmpCenter
	 */
	@Override
	public void GetModelSpaceAABB(Vector3f modelAABBDimensions, Vector3f modelAABBCenter)
	{
		// Calculates the combined AABB of all inner models
		m_ModelList[0].GetModelSpaceAABB(tmpDim, tmpCenter);
		// Seeding with the first center guarantees the min/max start inside the real bounds rather
		// than at 0.
		minCoords.set(tmpCenter);
		maxCoords.set(tmpCenter);
		 for(int i=0;i<m_ModelList.length;i++)
		 {
			 m_ModelList[i].GetModelSpaceAABB(tmpDim, tmpCenter);
			 // Each child box contributes its max corner and then its min corner. Both corners are
			 // tested against both bounds.
			 float x = tmpCenter.x+tmpDim.x/2.0f;
			 float y = tmpCenter.y+tmpDim.y/2.0f;
			 float z = tmpCenter.z+tmpDim.z/2.0f;
			 if(x < minCoords.x) minCoords.x = x;
			 if(y < minCoords.y) minCoords.y = y;
			 if(z < minCoords.z) minCoords.z = z;
			 if(x > maxCoords.x) maxCoords.x = x;
			 if(y > maxCoords.y) maxCoords.y = y;
			 if(z > maxCoords.z) maxCoords.z = z;
			  x = tmpCenter.x-tmpDim.x/2.0f;
			  y = tmpCenter.y-tmpDim.y/2.0f;
			  z = tmpCenter.z-tmpDim.z/2.0f;
			 if(x < minCoords.x) minCoords.x = x;
			 if(y < minCoords.y) minCoords.y = y;
			 if(z < minCoords.z) minCoords.z = z;
			 if(x > maxCoords.x) maxCoords.x = x;
			 if(y > maxCoords.y) maxCoords.y = y;
			 if(z > maxCoords.z) maxCoords.z = z;
		 }
		 modelAABBDimensions.x = maxCoords.x-minCoords.x;
		 modelAABBDimensions.y = maxCoords.y-minCoords.y;
		 modelAABBDimensions.z = maxCoords.z-minCoords.z;
		 // Example: min x -1 and max x 3 give a dimension of 4 and a center of 1.
		 modelAABBCenter.x = minCoords.x+modelAABBDimensions.x/2.0f;
		 modelAABBCenter.y = minCoords.y+modelAABBDimensions.y/2.0f;
		 modelAABBCenter.z = minCoords.z+modelAABBDimensions.z/2.0f;
	}
	@Override
	public void GetOrientation(Matrix3f modelRotation)
	{
		// Just returns our local transform rotation matrix
		GetObjectToWorldTransformReference().get(modelRotation);
	}
	@Override
	public void SetRotationMatrix(Matrix3f rotMat)
	{
		// Sets the rotation part of our local transform
		GetObjectToWorldTransformReference().setRotation(rotMat);
	}

	public boolean isVisible(Camera camera)
	{
		// Returns true, if any of the combined models are visible
		boolean foundVisibleOne = false;
		 for(int i=0;i<m_ModelList.length;i++)
		 {
			 // also provide our own Model transform
			 if(m_ModelList[i].isVisible(camera,GetObjectToWorldTransformReference()))
			 {
				 foundVisibleOne = true;
				 break;
			 }
		 }	 
		return foundVisibleOne;
	}

}
