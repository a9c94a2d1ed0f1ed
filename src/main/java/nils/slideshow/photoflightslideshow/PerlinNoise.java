package nils.slideshow.photoflightslideshow;

import java.util.Random;

/**
 * One-dimensional gradient noise: smooth, in [-1, 1], zero at whole numbers.
 */
public class PerlinNoise
{
	private static final int SIZE = 256;
	private final float[] m_Gradients = new float[SIZE];

	public PerlinNoise()
	{
		Random random = new Random(5000);
		for (int i = 0; i < SIZE; i++)
			m_Gradients[i] = random.nextFloat() * 2.0f - 1.0f;
	}

	public float noise1(float x)
	{
		int i0 = (int) Math.floor(x);
		float t = x - i0;
		float g0 = m_Gradients[i0 & (SIZE - 1)];
		float g1 = m_Gradients[(i0 + 1) & (SIZE - 1)];
		float fade = t * t * t * (t * (t * 6.0f - 15.0f) + 10.0f);
		// the two weighted ramps add up to at most 0.5, so the result stays in [-1, 1]
		return 2.0f * (g0 * t + fade * (g1 * (t - 1.0f) - g0 * t));
	}
}
