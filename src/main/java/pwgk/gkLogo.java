package pwgk;

/**
 * A start-up logo: while gkApp.logo is set, it is shown in place of the game for a fixed number
 * of frames, as the app's title on black.
 */
public class gkLogo {
	public static final int FRAMES = 120;
	protected int frames_left = FRAMES;

	/** Counts one frame; false once the logo has been shown for FRAMES frames. */
	public boolean update() {
		// Decrement first. With FRAMES 120, calls 1 to 119 return true and call 120 returns false.
		return --frames_left > 0;
	}

	public void draw() {
		gk.gfx.cls(0xFF000000);
		// The text's top sits half the spare height down: (600 - 16) / 2 = 292 on a 600-pixel
		// display.
		gk.sys_font.draw_center(gk.app.get_title(), gk.gfx.display_width / 2,
			(gk.gfx.display_height - gk.sys_font.get_height()) / 2);
	}
}
