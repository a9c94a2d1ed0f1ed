package nils.slideshow.photoflightslideshow;

import nils.engine5000.CombinedModel;
import nils.engine5000.Texture;

/**
 * One picture in flight: its model, texture and how long it has been shown.
 */
public class PictureListEntry
{
	/**
	 * Two models are kept: m_PhysicsModel for physics, m_Model for drawing.
	 */
	public double m_TimeShown;
	public int m_BodyHandle;
	public CombinedModel m_PhysicsModel;
	public CombinedModel m_Model;
	public Texture m_PictureTexture;
}
