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
		Matrix3f rot = new Matrix3f();
		Matrix3f tmp = new Matrix3f();
		rot.rotX(x);
		tmp.rotY(y);
		rot.mul(tmp);
		tmp.rotZ(z);
		rot.mul(tmp);
		m_Transform.setRotationScale(rot);
	}
}
