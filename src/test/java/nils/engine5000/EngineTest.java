/*
 * Checks engine pieces without a GPU: MatrixUtils projections, Euler rotation in Transform3Dbase,
 * model bounding boxes, camera culling and ShaderCache. Most checks push concrete points through a
 * matrix and compare within EPS. The shader test runs on Robolectric's GLES20 shadow, extended so
 * glDeleteShader appends each handle to a static list that the test clears before releasing the
 * cache.
 */
package nils.engine5000;

import static org.junit.Assert.*;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import nils.slideshow.photoflightslideshow.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineTest.DeleteRecordingGLES20.class)
public class EngineTest
{
	/**
	 * Tolerance for float results that pass through trigonometry and division.
	 */
	private static final float EPS = 1e-4f;
	private static final float HALF_PI = (float) (Math.PI / 2);

	/**
	 * The list is static and never cleared by the shadow itself, so the test clears it right
	 * before the call it measures.
	 */
	@Implements(GLES20.class)
	public static class DeleteRecordingGLES20 extends ShadowGLES20
	{
		static List<Integer> deletedShaders = new ArrayList<Integer>();

		@Implementation
		protected static void glDeleteShader(int shader)
		{
			deletedShaders.add(shader);
		}
	}

	/**
	 * Applies the projection to (x, y, z, 1) and divides by w, giving normalised device
	 * coordinates, which lie in [-1, 1] inside the frustum; a point with w = 0 yields non-finite
	 * values.
	 */
	private static Vector4f Ndc(Matrix4f projection, float x, float y, float z)
	{
		Vector4f v = new Vector4f(x, y, z, 1);
		projection.transform(v);
		v.scale(1 / v.w);
		return v;
	}

	private static void assertVec(float x, float y, float z, Vector3f v)
	{
		assertEquals(x, v.x, EPS);
		assertEquals(y, v.y, EPS);
		assertEquals(z, v.z, EPS);
	}

	@Test
	public void projectionsMapFrustumEdgesToClipBounds()
	{
		Matrix4f p = new Matrix4f();
		// Half of a 60° field of view; at depth 2 the top edge sits at y = 2·tan 30° ≈ 1.155.
		float tanHalf = (float) Math.tan(Math.toRadians(30));
		// The 60° is vertical and the aspect is 2, so at depth 2 the right edge is at x = 2 ·
		// 1.155 ≈ 2.31; the near plane at z = -0.1 maps to -1 and the far plane at -200 maps to
		// +1.
		MatrixUtils.perspective(60, 2, 0.1f, 200, p);
		assertEquals(1, Ndc(p, 0, 2 * tanHalf, -2).y, EPS);
		assertEquals(1, Ndc(p, 2 * tanHalf * 2, 0, -2).x, EPS);
		assertEquals(-1, Ndc(p, 0, 0, -0.1f).z, EPS);
		assertEquals(1, Ndc(p, 0, 0, -200).z, EPS);

		// Here the 60° is horizontal: at depth 3 the right edge is at x = 3·tan 30° and the top
		// edge is that value divided by the aspect 2.
		MatrixUtils.perspectiveFovX(60, 2, 0.1f, 200, p);
		assertEquals(1, Ndc(p, 3 * tanHalf, 0, -3).x, EPS);
		assertEquals(1, Ndc(p, 0, 3 * tanHalf / 2, -3).y, EPS);

		float[] colMajor = MatrixUtils.toFloatArrayColMajor(p);
		// Column-major index 11 is row 3, column 2, the -1 that copies -z into w.
		assertEquals(-1, colMajor[11], 0);
		float[] rowMajor = new float[16];
		MatrixUtils.toFloatArray(p, rowMajor);
		// The Matrix4f(float[]) constructor reads row-major, so this round trip must give back p
		// exactly.
		assertEquals(p, new Matrix4f(rowMajor));
	}

	@Test
	public void eulerRotationKeepsPositionAndTurnsTheCallersModels()
	{
		Transform3Dbase t = new Transform3Dbase();
		t.SetPosition(new Vector3f(1, 2, 3));
		t.SetRotationFromEulerAngles(0.3f, 0.2f, 0.1f);
		// The second call replaces the first rotation rather than composing with it, and the
		// position is left untouched.
		t.SetRotationFromEulerAngles(-HALF_PI, 0, 0);
		Vector3f pos = new Vector3f();
		t.GetPosition(pos);
		assertVec(1, 2, 3, pos);

		// the water grid: XY plane lies flat on y = 0, its normal +Z points up
		Matrix4f m = t.GetObjectToWorldTransformReference();
		Point3f corner = new Point3f(4, 5, 0);
		m.transform(corner);
		// -90° about X turns (4, 5, 0) into (4, 0, -5); adding the position (1, 2, 3) gives (5, 2,
		// -2).
		assertVec(5, 2, -2, new Vector3f(corner));
		Vector3f normal = new Vector3f(0, 0, 1);
		// Transforming a Vector3f ignores translation, so the normal comes out as a pure
		// direction.
		m.transform(normal);
		assertVec(0, 1, 0, normal);

		// a picture quad in XZ stands up facing +Z, its v = 0 edge (z < 0) on top
		t.SetRotationFromEulerAngles(HALF_PI, 0, 0);
		normal.set(0, 1, 0);
		m.transform(normal);
		assertVec(0, 0, 1, normal);
		Vector3f topEdge = new Vector3f(0, 0, -1);
		m.transform(topEdge);
		assertVec(0, 1, 0, topEdge);

		// the skybox turns 90 degrees about Y
		t.SetRotationFromEulerAngles(0, HALF_PI, 0);
		Vector3f front = new Vector3f(0, 0, -1);
		m.transform(front);
		assertVec(-1, 0, 0, front);
		t.GetPosition(pos);
		assertVec(1, 2, 3, pos);
	}

	@Test
	public void aabbsCoverAllVerticesAndAllChildren()
	{
		Vector3f dim = new Vector3f();
		Vector3f center = new Vector3f();
		// The box is centred on the model origin, so its extents equal its sizes.
		BaseModel box = BaseModel.CreateBox(2, 4, 6, 1, 1, null);
		box.GetModelSpaceAABB(dim, center);
		assertVec(2, 4, 6, dim);
		assertVec(0, 0, 0, center);

		BaseModel left = BaseModel.CreateQuad(new Vector3f(-1, 0, -1), new Vector3f(0, 0, -1), new Vector3f(0, 0, 1),
				new Vector3f(-1, 0, 1), 1, 1, null);
		BaseModel right = BaseModel.CreateQuad(new Vector3f(2, 0, -2), new Vector3f(3, 0, -2), new Vector3f(3, 1, 2),
				new Vector3f(2, 1, 2), 1, 1, null);
		// x runs from -1 to 3, y from 0 to 1 and z from -2 to 2, giving dimensions (4, 1, 4) and
		// centre (1, 0.5, 0).
		new CombinedModel(new BaseModel[] { left, right }).GetModelSpaceAABB(dim, center);
		assertVec(4, 1, 4, dim);
		assertVec(1, 0.5f, 0, center);
	}

	@Test
	public void isVisibleCullsModelsBehindTheCamera()
	{
		Camera camera = new Camera();
		camera.CreatePerspectiveProjectionFOVX(80, 1.5f, 0.1f, 200);
		camera.SetPosition(new Vector3f(0, 0.55f, 0));
		CombinedModel picture = new CombinedModel(new BaseModel[] { BaseModel.CreateBox(1, 1, 0.1f, 1, 1, null) });

		picture.SetPosition(new Vector3f(0, 0.55f, -5));
		assertTrue(picture.isVisible(camera));
		// With no rotation the camera looks down -Z, so a picture at z = 5 is behind it; turning
		// the camera π about Y brings it back into view.
		picture.SetPosition(new Vector3f(0, 0.55f, 5));
		assertFalse(picture.isVisible(camera));
		camera.SetRotationFromEulerAngles(0, (float) Math.PI, 0);
		assertTrue(picture.isVisible(camera));
	}

	@Test
	public void shaderCacheSharesACompiledStageAndReleasesIt()
	{
		ShaderCache cache = new ShaderCache();
		// Both shaders use texture_ps, so the cache compiles it once and hands both the same
		// handle.
		Shader picture = new Shader(R.raw.ubershader_vs, R.raw.texture_ps, RuntimeEnvironment.getApplication(), cache);
		Shader skybox = new Shader(R.raw.skybox_vs, R.raw.texture_ps, RuntimeEnvironment.getApplication(), cache);
		assertTrue(picture.get_fragmentS().contains("iTextureHandle"));
		assertEquals(picture.get_pixelShader(), skybox.get_pixelShader());
		assertNotEquals(picture.get_vertexShader(), skybox.get_vertexShader());
		assertNotEquals(picture.get_program(), skybox.get_program());

		DeleteRecordingGLES20.deletedShaders.clear();
		cache.ReleaseOpenGLResources();
		// Three distinct stages were cached, two vertex and one shared fragment, and three
		// deletions means the shared one is deleted once.
		assertEquals(3, DeleteRecordingGLES20.deletedShaders.size());
		assertTrue(DeleteRecordingGLES20.deletedShaders.contains(picture.get_pixelShader()));
		assertFalse(cache.IsShaderInCache(R.raw.texture_ps));

		// After release the cache is empty, so the fragment stage is compiled again and gets a new
		// handle.
		Shader again = new Shader(R.raw.ubershader_vs, R.raw.texture_ps, RuntimeEnvironment.getApplication(), cache);
		assertNotEquals(picture.get_pixelShader(), again.get_pixelShader());
	}
}
