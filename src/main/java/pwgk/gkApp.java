/*
 * setup_gk publishes this instance and new graphics, input and audio objects through gk's static
 * fields, registers for input events and redirects System.out and System.err. The call_init,
 * call_update_game_state and call_redraw entry points run the overridable hooks inside try-catch,
 * so an exception is printed and the caller carries on. While logo is non-null it updates and
 * draws in place of those hooks. Every redraw ends with gk's trace messages drawn over the frame.
 */
package pwgk;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

public class gkApp implements gkInput.Listener {
	static { System.loadLibrary("pwgk"); }
	public static native void stop_thread(Thread t);
	public static void stop_all_threads()
	{
		Thread[] threads = new Thread[Thread.activeCount()];
		// enumerate stores at most the array's length and returns how many it stored, so only the
		// first n slots are read.
		int n = Thread.enumerate(threads);

		for (int i = 0; i < n; i++)
		{
			// The calling thread is never stopped.
			if (threads[i] == Thread.currentThread())
				continue;
			stop_thread(threads[i]);
		}
	}

	// Resources:
	public byte[] load_resource(String path)
	{
		// Resource paths use forward slashes:
		if (path.indexOf('\\') != -1)
			path = path.replace('\\', '/');

		// A path starting with '/' resolves from the classpath root; otherwise it is relative to
		// the package of the runtime class, which may be a subclass.
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null)
		{
			gk.log("ERROR: Couldn't find resource '" + path + "'");
			return null;
		}
		else
		{ // Successfully opened resource.
			try (stream)
			{
				// Reads as many bytes as available() reports; should the stream end before that,
				// the bytes read so far are the resource.
				int size = stream.available();
				byte[] data = new byte[size];
			    for (int bytes_read = 0; bytes_read < size; )
				{
					int count = stream.read(data, bytes_read, size-bytes_read);
					if (count < 0) return Arrays.copyOf(data, bytes_read);
					bytes_read += count;
			    }
			    return(data);
			}
			catch (IOException e)
			{
				gk.trace("ERROR: IO error loading '" + path + "'");
				return null;
			}
		}
	}

	protected gkLogo logo = null;

	public void setup_gk(int width, int height)
	{
		try {
			gk.app = this;
			gk.gfx = new gkGfx(width, height);
			gk.input = new gkInput();
			gk.input.add_input_listener(this);
			gk.audio = new gkAudio();

			// Log and trace:
			System.setOut(new PrintStream(new gkInput.LogOutputStream()));
			// printStackTrace writes to System.err, so exceptions caught by the call_* wrappers go
			// to gkInput.TraceOutputStream from here on.
			System.setErr(new PrintStream(new gkInput.TraceOutputStream()));
			
			// If an earlier step throws, sys_font stays null and call_redraw draws no trace
			// overlay.
			gk.sys_font = new gkFont("/res/font_fixedsys.png", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Accessors:
	public String get_title() { return "Plasma Core"; }
	public native void end_program();
	public boolean on_toggle_fullscreen(boolean fullscreen_now) { return true; }
	public boolean on_close_request() { return true; }

	// Input Events:
	public void key_pressed(gkInput.Event e) { }
	public void key_released(gkInput.Event e) { }
	public void key_typed(gkInput.Event e) { }

	public void mouse_pressed(gkInput.Event e) { }
	public void mouse_released(gkInput.Event e) { }
	public void mouse_clicked(gkInput.Event e) { }
	public void mouse_moved(gkInput.Event e) { }
	public void mouse_drag_start(gkInput.Event e) { }
	public void mouse_drag(gkInput.Event e) { }
	public void mouse_drag_end(gkInput.Event e) { }

	public void window_focus_gained(gkInput.Event e) {}
	public void window_focus_lost(gkInput.Event e) {}

	// Call through to overridable methods in try-catch blocks:
	public void call_init() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void call_update_game_state() {
		try {
			// Input is refreshed before the logo or game logic reads it.
			gk.input.update();
			if (logo != null) {
				// Once the logo's update returns false it is dropped, and the game hooks run from
				// the next call on.
				if (!logo.update())
					logo = null;
			}
			else {
				update_game_state();  // Overridable method!
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void call_redraw() {
		try {
			if (logo != null) {
				logo.draw();
			}
			else {
				redraw();  // Overridable method!
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (gk.sys_font != null) {
				gk.gfx.clear_clip();
				// Take a tally:
				int height = 0;
				// The total height sets the start: with a 12-pixel font, 30 two-line messages need
				// 720 pixels, so output_y starts at 600 - 720 = -120 and the oldest text sits
				// above the top; below 600 it starts at 0.
				for (int i = 0; i < gk.trace_messages.size(); i++) {
					String message = gk.trace_messages.get(i).toString();
					height += gk.sys_font.get_height() * num_lines(message);
				}
				// Generate initial output height:
				int output_y = ((height < 600) ? 0 : (600 - height));
				// Output messages:
				for (int i = 0; i < gk.trace_messages.size(); i++) {
					String message = gk.trace_messages.get(i).toString();
					gk.sys_font.draw(message, 0, output_y);
					output_y += gk.sys_font.get_height() * num_lines(message);
				}
			}
		} catch (Exception e) { }
	}

	/**
	 * Counts '\n' characters plus one, so "" gives 1 and "a\nb\n" gives 3.
	 */
	protected int num_lines(String s) {
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n')
				count++;
		}
		return(count);
	}

	public void init() { }
	public void update_game_state() { }
	public void redraw() { gk.gfx.cls(0xFF0000FF); }
	
}
