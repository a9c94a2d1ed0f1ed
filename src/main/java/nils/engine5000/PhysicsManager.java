/*
 * Java front end to a native rigid-body physics library that is loaded when the class initialises.
 * CreatePhysicsWorld gives each manager a world ID from a process-wide counter. The manager then
 * adds boxes sized from a model's bounding box, applies forces and impulses, steps the simulation
 * and reads transforms back, naming each body by the handle returned when it was added. Every call
 * locks the static Application, so all managers in the process are serialised against one another.
 */
package nils.engine5000;

import android.app.Application;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

public class PhysicsManager
{
	static
	{
		System.loadLibrary("bulletnative");
	}
		
	/**
	 * Plain record handed to AddRigidBodyBBNative, carrying box size, mass, body handle and
	 * starting transform across the native boundary.
	 */
	class SimpleBoundingBoxWrapper
	{
		public int m_MyHandle=0;
		public float m_BoxDimensionX=0;
		public float m_BoxDimensionY=0;
		public float m_BoxDimensionZ=0;
		public float m_Mass=0;
		public float[] m_TransformMatrix=new float[16];
	}
	
	/**
	 * Static and overwritten by each constructor, so every instance locks the most recently
	 * supplied Application.
	 */
	static Application m_TheApplication=null;
	static int m_NextPhysicsHandle=0;
	/**
	 * Assigned only in CreatePhysicsWorld; it stays 0 until then.
	 */
	protected int m_MyPhysicsHandle;
	
	/**
	 * Per-manager counter: the first body gets handle 1, and handles only ever increase.
	 */
	protected int m_NextRigidBodyHandle=1;
	protected float[] m_tmpFloatArray=new float[16];
	
	//
	//	Native PHYSICS methods
	// 
	private native void init(int myPhysicsHandle);	
	private native void AddRigidBodyBBNative(SimpleBoundingBoxWrapper simpleBBWrapper,float[] ModelToWorldTransform,int myPhysicsHandle);
	private native void RemoveRigidBodyNative(int RigidBodyHandle,int myPhysicsHandle);
	private native void GetUpdatedTransformNative(int RigidBodyHandle,float[] UpdatedTransformMatr,int myPhysicsHandle);
	private native void cleanup(int myPhysicsHandle);
	private native void SetRigidBodySleepingThresholdsNative(int RigidBodyHandle,float linear,float angular,int myPhysicsHandle);
	private native void UpdateSimulationNative(float dt,int myPhysicsHandle);
	
	private native void applyCentralImpulseNative(int RigidBodyHandle,float x,float y,float z,int myPhysicsHandle);	
	private native void applyCentralForceNative(int RigidBodyHandle,float x,float y,float z,int myPhysicsHandle);
	private native void applyTorqueImpulseNative(int RigidBodyHandle,float x,float y,float z,int myPhysicsHandle);
	
	public PhysicsManager(Application TheApplication)
	{
		m_TheApplication=TheApplication;		
	}
	
	public void CreatePhysicsWorld()
	{
		synchronized (m_TheApplication) 
		{	
			m_MyPhysicsHandle=m_NextPhysicsHandle++;
			init(m_MyPhysicsHandle);				
		}
	}
	
	public int AddRigidBodyBB_Handle(Transform3Dbase ModelTransform,RenderableObject ModelBB,float mass)
	{
		synchronized (m_TheApplication) 
		{
			Vector3f BBDim=new Vector3f();
			Vector3f BBCenter=new Vector3f();
			
			ModelBB.GetModelSpaceAABB(BBDim, BBCenter);
			
			int RigidBodyHandle=m_NextRigidBodyHandle++;			
			
			SimpleBoundingBoxWrapper SBBW=new SimpleBoundingBoxWrapper();
			SBBW.m_MyHandle=RigidBodyHandle;
			SBBW.m_BoxDimensionX=BBDim.x;
			SBBW.m_BoxDimensionY=BBDim.y;
			SBBW.m_BoxDimensionZ=BBDim.z;
			SBBW.m_Mass=mass;
			
			// The model's current object-to-world matrix becomes the body's starting pose; it is
			// written into the wrapper's array, which is also passed as a separate argument.
			MatrixUtils.toFloatArray(ModelTransform.GetObjectToWorldTransformReference(),SBBW.m_TransformMatrix);
			AddRigidBodyBBNative(SBBW,SBBW.m_TransformMatrix,m_MyPhysicsHandle);					
		
			return RigidBodyHandle;
		}
	}
	
	public void SetRigidBodySleepingThresholds(int RigidBodyHandle,float linear,float angular)
	{
		synchronized (m_TheApplication) 
		{
			SetRigidBodySleepingThresholdsNative(RigidBodyHandle,linear,angular,m_MyPhysicsHandle);
		}
	}
	
	public void UpdateSimulation(double dt)
	{
		synchronized (m_TheApplication) 
		{
			// The time step is narrowed to float for the native side.
			UpdateSimulationNative((float)dt,m_MyPhysicsHandle);	
		}	
	}
	
	public void applyCentralImpulse(int RigidBodyHandle,Vector3f impulse)
	{
		synchronized (m_TheApplication) 
		{
			applyCentralImpulseNative(RigidBodyHandle,impulse.x,impulse.y,impulse.z,m_MyPhysicsHandle);
		}
	}
	
	public void appllyCentralForce(int RigidBodyHandle,Vector3f force)
	{
		synchronized (m_TheApplication) 
		{
			applyCentralForceNative(RigidBodyHandle,force.x,force.y,force.z,m_MyPhysicsHandle);
		}
	}
	
	public void applyTorqueImpulse(int RigidBodyHandle,Vector3f impulse)
	{
		synchronized (m_TheApplication) 
		{
			applyTorqueImpulseNative(RigidBodyHandle,impulse.x,impulse.y,impulse.z,m_MyPhysicsHandle);
		}
	}
	
	public void RemoveRigidBody_Handle(int RigidBodyHandle)
	{	
		synchronized (m_TheApplication) 
		{
			RemoveRigidBodyNative(RigidBodyHandle,m_MyPhysicsHandle);
		}
	}
	
	public void GetUpdatedRigidBodyTransform_Handle(int RigidBodyHandle,
													Matrix4f UpdatedTransform)
	{			
		synchronized (m_TheApplication) 
		{
			// Resets the shared scratch array to identity first, so any entries the native call
			// leaves untouched read back as identity; the lock keeps concurrent callers from using
			// it at the same time.
			m_tmpFloatArray[0]=1;m_tmpFloatArray[1]=0;m_tmpFloatArray[2]=0;m_tmpFloatArray[3]=0;
			m_tmpFloatArray[4]=0;m_tmpFloatArray[5]=1;m_tmpFloatArray[6]=0;m_tmpFloatArray[7]=0;
			m_tmpFloatArray[8]=0;m_tmpFloatArray[9]=0;m_tmpFloatArray[10]=1;m_tmpFloatArray[11]=0;
			m_tmpFloatArray[12]=0;m_tmpFloatArray[13]=0;m_tmpFloatArray[14]=0;m_tmpFloatArray[15]=1;		
			GetUpdatedTransformNative(RigidBodyHandle,m_tmpFloatArray,m_MyPhysicsHandle);
			
			// Matrix4f.set(float[]) reads the 16 values in row-major order.
			UpdatedTransform.set(m_tmpFloatArray);
		}
	}
	
	public void StopAndCleanup()
	{	
		synchronized (m_TheApplication) 
		{
			cleanup(m_MyPhysicsHandle);			
		}
	}
}
