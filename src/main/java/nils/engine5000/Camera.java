package nils.engine5000;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * A rendering helper Class:
 * Creates the projection matrix, and stores it for you
 * Also calculates and returns the worldToCam transform, via getting the objectToWorld transform and inverting it
 * (on GetWorldToCamMatrixReference(), calling GetObjectToWorldTransformReference() & Matrix4f::invert() )
 * 
 * Additionally, this also inherits from a Transform3D base (through Transform3Dbase)
 * 
 *
 */
public class Camera extends Transform3Dbase
{
	// fields
	protected Matrix4f m_ProjectionMatrix;
	// calculated worldToCam
	protected Matrix4f worldToCam;
	
	/**
	 * Projection starts as identity until a Create* call. worldToCam is only scratch space for
	 * the inverse.
	 */
	public Camera()
	{
		m_ProjectionMatrix = new Matrix4f();
		m_ProjectionMatrix.setIdentity();
		worldToCam = new Matrix4f();
	}
	
    public void CreatePerspectiveProjection(float fovy,float aspect,float zNear,float zFar)
    {
  	    MatrixUtils.perspective(fovy, aspect, zNear, zFar, m_ProjectionMatrix);
    }
    
    // Lets you set the horizontal FOV
    public void CreatePerspectiveProjectionFOVX(float fovx,float aspect,float zNear,float zFar)
    {
  	    MatrixUtils.perspectiveFovX(fovx, aspect, zNear, zFar, m_ProjectionMatrix);
    }

    public Matrix4f GetProjectionMatrix()
    {
    	return m_ProjectionMatrix;
    }
    
    /**
     * Also CALCULATES a new worldToCam transform, taking it from the previously set objectToWorld
     */
    public Matrix4f GetWorldToCamMatrixReference()
    {
    	// The returned matrix is reused storage and is overwritten on every call. Copy it if it
    	// must persist.
    	worldToCam.set(GetObjectToWorldTransformReference());
    	worldToCam.invert();
    	return worldToCam;
    }
    
    /**
     * Static scratch vectors shared by every Camera. This avoids allocations per call, but
     * SetFromLookat is not safe from concurrent threads.
     */
    private static final class LookAtTemp
    {
    	static final Vector3f X_AXIS = new Vector3f();
    	static final Vector3f Y_AXIS = new Vector3f();
    	static final Vector3f Z_AXIS = new Vector3f();
    	static final Vector3f EYE = new Vector3f();
    	static final Vector3f CENTER = new Vector3f();
    	static final Vector3f UP = new Vector3f();
    }
    /**
     * Derives the objectToWorld matrix from the lookat setup held by eye, center, and up
     */
    public void SetFromLookat(Vector3f eyePoint,Vector3f centerPoint,Vector3f up)
    {
    	// Temporary variables
    	LookAtTemp.EYE.set(eyePoint);
    	// Inputs are copied first, so eyePoint, centerPoint and up may alias each other without
    	// corrupting the math.
    	LookAtTemp.CENTER.set(centerPoint);
    	LookAtTemp.UP.set(up);
		// Calculate the basis vectors for the view matrix.
		LookAtTemp.Z_AXIS.sub(LookAtTemp.EYE, LookAtTemp.CENTER);
		LookAtTemp.Z_AXIS.normalize();
		// If up is parallel to eye-center, the cross product is zero and normalize yields NaN.
		LookAtTemp.X_AXIS.cross(LookAtTemp.UP, LookAtTemp.Z_AXIS);
		LookAtTemp.X_AXIS.normalize();
		// This is already unit length, because Z and X are orthonormal, so it needs no normalize.
		LookAtTemp.Y_AXIS.cross(LookAtTemp.Z_AXIS, LookAtTemp.X_AXIS);

		// Construct a world-to-view matrix that transforms world space such that
		// the eye is placed at the origin, the center is at -Z, and up is +Y .
		m_Transform.m00 = LookAtTemp.X_AXIS.x;
		m_Transform.m01 = LookAtTemp.X_AXIS.y;
		m_Transform.m02 = LookAtTemp.X_AXIS.z;
		// The translation is the negative projection of the eye on each axis. This moves the eye
		// to the origin.
		m_Transform.m03 = -LookAtTemp.X_AXIS.dot(LookAtTemp.EYE);
		m_Transform.m10 = LookAtTemp.Y_AXIS.x;
		m_Transform.m11 = LookAtTemp.Y_AXIS.y;
		m_Transform.m12 = LookAtTemp.Y_AXIS.z;
		m_Transform.m13 = -LookAtTemp.Y_AXIS.dot(LookAtTemp.EYE);
		m_Transform.m20 = LookAtTemp.Z_AXIS.x;
		m_Transform.m21 = LookAtTemp.Z_AXIS.y;
		m_Transform.m22 = LookAtTemp.Z_AXIS.z;
		m_Transform.m23 = -LookAtTemp.Z_AXIS.dot(LookAtTemp.EYE);
		m_Transform.m30 = 0.0f;
		m_Transform.m31 = 0.0f;
		m_Transform.m32 = 0.0f;
		m_Transform.m33 = 1.0f;
		
	    // Invert to get the camera's objectToWorld transform
		m_Transform.invert();
    }
}
