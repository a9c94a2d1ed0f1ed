/*
 * Contract for drawable objects: Render takes a camera, one point light and a local-to-world
 * matrix, and the getters fill objects supplied by the caller.
 */
package nils.engine5000;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

public interface RenderableObject
{
	public void	Render(Camera Cam,PointLight light,Matrix4f LocalToWorld);
	
	public void SetPosition(Vector3f Position);
	public void SetRotationMatrix(Matrix3f RotationMatrix);
	public void GetModelSpaceAABB(Vector3f AABBDimensions,Vector3f AABBCenter);
	public void GetOrientation(Matrix3f Result);
	public void GetPosition(Vector3f Result);
}
