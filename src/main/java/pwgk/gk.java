/*
 * Process-wide shared state: native logging and message boxes from the pwgk library, a bounded
 * trace list, and the subsystem and font fields that gkApp.setup_gk assigns.
 */
package pwgk;

import java.util.Vector;

public class gk implements gkConstants.Gfx, gkConstants.Keys, gkConstants.GUI
{
	static { System.loadLibrary("pwgk"); }

	public static native void log(String s);
	public static void log(Object o) { log(o.toString()); }

	public static final int MAX_TRACE_MESSAGES = 30;
	public static Vector trace_messages = new Vector();
	public static void trace(Object o)
	{
		log(o);
		trace_messages.add(o);
		// Only the newest 30 messages are kept; adding a 31st drops the one at index 0.
		if (trace_messages.size() > MAX_TRACE_MESSAGES)
			trace_messages.remove(0);
	}

	public static native void messagebox(String s, String title);
	public static native void messagebox(String s);

	public static gkGfx gfx;
	public static gkApp app;
	public static gkInput input;
	public static gkAudio audio;

	public static gkFont sys_font;
}
