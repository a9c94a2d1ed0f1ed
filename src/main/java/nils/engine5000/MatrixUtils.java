package nils.engine5000;

import javax.vecmath.Matrix4f;

/**
 * Projection matrices and conversions between vecmath's row-major matrices and GL float arrays.
 */
public class MatrixUtils
{
	public static void perspective(float fovyDeg, float aspect, float zNear, float zFar, Matrix4f result)
	{
		float f = 1.0f / (float) Math.tan(Math.toRadians(fovyDeg) / 2.0);
		frustum(f / aspect, f, zNear, zFar, result);
	}

	public static void perspectiveFovX(float fovxDeg, float aspect, float zNear, float zFar, Matrix4f result)
	{
		float f = 1.0f / (float) Math.tan(Math.toRadians(fovxDeg) / 2.0);
		frustum(f, f * aspect, zNear, zFar, result);
	}

	private static void frustum(float sx, float sy, float zNear, float zFar, Matrix4f result)
	{
		result.setZero();
		result.m00 = sx;
		result.m11 = sy;
		result.m22 = (zFar + zNear) / (zNear - zFar);
		result.m23 = 2.0f * zFar * zNear / (zNear - zFar);
		result.m32 = -1.0f;
	}

	public static void toFloatArray(Matrix4f m, float[] result)
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				result[row * 4 + col] = m.getElement(row, col);
	}

	public static float[] toFloatArrayColMajor(Matrix4f m)
	{
		float[] result = new float[16];
		toFloatArrayColMajor(m, result);
		return result;
	}

	public static void toFloatArrayColMajor(Matrix4f m, float[] result)
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				result[col * 4 + row] = m.getElement(row, col);
	}
}
