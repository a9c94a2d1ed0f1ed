/*
 * Static scalar helpers for interpolating between two values by a fraction p, and for clamping.
 */
package nils.engine5000;

public class MathHelper
{
	public static float lerp(float v1,float v2, float p)
	{
		return v1*(1-p)+v2*p;
	}
	
	public static double lerp (double v1,double v2, double p)
	{
		
		return v1*(1-p)+v2*p;
	}
	
	public static float smoothLerp(float v1,float v2,float p)
	{
		// Smoothstep weight 3p²−2p³: p=0.25 lands 0.15625 of the way from v1 to v2.
		return v1+(v2-v1)*p*p*(3-2*p);
	}
	
	public static float smootherLerp(float v1,float v2,float p)
	{
		return v1+(v2-v1)*p*p*p*(10+p*(-15+p*6));
	}
	
	public static float TunableSigmoid(float v1,float v2,float p,float k)
	{
		float v3=v2-v1;
		float rx=2.0f*p-1.0f;
		// Maps p to rx in -1..1 and bends it by k; p=0.75 with k=1 gives v4=0.5/1.5≈0.333,
		// rescaled to ≈0.667.
		float v4=Math.signum(rx)*(Math.abs(rx)*k/(k-Math.abs(rx)+1.0f));
		v4=(v4+1.0f)/2.0f;
		
		return v3*v4+v1;
	}
	
	public static float NormalisedBell(float p)
	{
		// Shifted sine gives 0 at p=0 and p=1, and peaks at 1 when p=0.5.
		double bell=Math.sin(2.0*Math.PI*p-Math.PI/2.0);
		bell=(bell+1.0)/2.0;
		return (float)bell;
	}
	
	public static float clamp(float val,float lower,float upper)
	{
		float result=val;
		if (val<lower) result=lower;
		else if (val>upper) result=upper;
		
		return result;
	}
	
	public static int clamp (int val,int lower,int upper)
	{
		int result=val;
		if (val<lower) result=lower;
		else if (val>upper) result=upper;
		
		return result;
	}
}
