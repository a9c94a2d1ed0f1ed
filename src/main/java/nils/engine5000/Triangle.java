package nils.engine5000;

/**
 * Indices of one triangle's three corners into a model's vertex, normal, uv and colour lists.
 */
public class Triangle
{
	public int[] m_VertexIndices;
	public int[] m_VertexNormalIndices;
	public int[] m_VertexUVIndices;
	public int[] m_VertexColorIndices;

	public Triangle(int v0, int v1, int v2, int n0, int n1, int n2, int uv0, int uv1, int uv2, int c0, int c1, int c2)
	{
		m_VertexIndices = new int[] { v0, v1, v2 };
		m_VertexNormalIndices = new int[] { n0, n1, n2 };
		m_VertexUVIndices = new int[] { uv0, uv1, uv2 };
		m_VertexColorIndices = new int[] { c0, c1, c2 };
	}
}
