package pwgk;

/**
 * An image that draws itself: drawing its slot calls render(), and the draws it makes are placed
 * and scaled to where the slot is drawn.
 */
public interface gkMetaImage {
	/**
	 * The size that render draws at, before it is scaled to the slot.
	 */
	public int get_render_width();
	public int get_render_height();
	public void render(gkRenderTransform transform);
}
