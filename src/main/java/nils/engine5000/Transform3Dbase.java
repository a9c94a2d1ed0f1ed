package nils.engine5000;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * Object-to-world transform shared by cameras and models: a rotation and a translation in one matrix.
 */
public class Transform3Dbase
{
	protected Matrix4f m_Transform = new Matrix4f();
	private Matrix3f m_TmpRotation = new Matrix3f();
	private Matrix3f m_TmpAxisRotation = new Matrix3f();

	public Transform3Dbase()
	{
		m_Transform.setIdentity();
	}

	public Matrix4f GetObjectToWorldTransformReference()
	{
		return m_Transform;
	}

	public void SetPosition(Vector3f position)
	{
		m_Transform.setTranslation(position);
	}

	public void GetPosition(Vector3f result)
	{
		m_Transform.get(result);
	}

	/**
	 * Replaces the rotation with Rx(x) * Ry(y) * Rz(z) (radians); the position stays.
	 */
	public void SetRotationFromEulerAngles(float x, float y, float z)
	{
		m_TmpRotation.rotX(x);
		m_TmpAxisRotation.rotY(y);
		m_TmpRotation.mul(m_TmpAxisRotation);
		m_TmpAxisRotation.rotZ(z);
		m_TmpRotation.mul(m_TmpAxisRotation);
		m_Transform.setRotationScale(m_TmpRotation);
	}
}
