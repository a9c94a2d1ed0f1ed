/*
 * Point light parameters; color defaults to white, falloff distance to 10000.
 */
package nils.engine5000;

import javax.vecmath.Vector3f;

public class PointLight
{
	public Vector3f m_Position=new Vector3f();
	public Vector3f m_Color=new Vector3f(1,1,1);
	public float m_Ambient=0;
	public float m_FalloffDistance=10000;
}
