package nils.com.slideshowtoolkit5000;

/**
 * Receives the background that BackgroundArrayAdaptor's list chose.
 */
public interface BackgroundSelector
{
	public void SetResult(int selectedId);
}
