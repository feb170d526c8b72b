package pwgk;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Vector;

/**
 * Keyboard and mouse state. The host posts raw input with the post_* methods; update(), called at
 * the start of every frame, applies what was posted, in order, and tells each listener. Keys are
 * the engine's scan codes; mouse buttons are 0 left, 1 right, 2 middle.
 */
public class gkInput {
	public interface Listener {
		public void key_pressed(Event e);
		public void key_released(Event e);
		public void key_typed(Event e);
		public void mouse_pressed(Event e);
		public void mouse_released(Event e);
		public void mouse_clicked(Event e);
		public void mouse_moved(Event e);
		public void mouse_drag_start(Event e);
		public void mouse_drag(Event e);
		public void mouse_drag_end(Event e);
		public void window_focus_gained(Event e);
		public void window_focus_lost(Event e);
	}

	/**
	 * Codes for Event.type. update and notify handle only these; an event with any other type
	 * changes nothing and reaches no listener.
	 */
	public static final int KEY_DOWN = 0, KEY_UP = 1, MOUSE_MOVE = 2, MOUSE_DOWN = 3, MOUSE_UP = 4,
		FOCUS_GAINED = 5, FOCUS_LOST = 6;

	/** One posted input: its type, the key or button it concerns, and the mouse position. */
	public static class Event {
		/**
		 * key is -1 unless the event is a key event, and button is -1 unless it is a mouse button
		 * event. update overwrites x and y with the current mouse position before any listener
		 * sees the event.
		 */
		public int type, key, button, x, y;

		public Event(int type, int key, int button, int x, int y) {
			this.type = type;
			this.key = key;
			this.button = button;
			this.x = x;
			this.y = y;
		}
	}

	public int mouse_x, mouse_y;
	protected HashSet<Integer> keys = new HashSet<Integer>();
	protected HashSet<Integer> buttons = new HashSet<Integer>();
	protected boolean dragging = false;
	protected Vector<Listener> listeners = new Vector<Listener>();
	protected Vector<Event> posted = new Vector<Event>();

	public void add_input_listener(Listener l) { listeners.add(l); }

	public boolean key_pressed(int key) { return keys.contains(key); }
	public boolean mouse_pressed(int button) { return buttons.contains(button); }

	// Raw input from the host:
	public void post_key_down(int key) { posted.add(new Event(KEY_DOWN, key, -1, 0, 0)); }
	public void post_key_up(int key) { posted.add(new Event(KEY_UP, key, -1, 0, 0)); }
	/**
	 * Only a move carries a position. The 0, 0 that the other events post is replaced in update.
	 */
	public void post_mouse_move(int x, int y) { posted.add(new Event(MOUSE_MOVE, -1, -1, x, y)); }
	public void post_mouse_down(int button) { posted.add(new Event(MOUSE_DOWN, -1, button, 0, 0)); }
	public void post_mouse_up(int button) { posted.add(new Event(MOUSE_UP, -1, button, 0, 0)); }
	public void post_focus_gained() { posted.add(new Event(FOCUS_GAINED, -1, -1, 0, 0)); }
	public void post_focus_lost() { posted.add(new Event(FOCUS_LOST, -1, -1, 0, 0)); }

	/**
	 * Applies the posted input in order. A press and release with no move between is a click;
	 * moves while a button is held start and continue a drag, and the release ends it.
	 */
	public void update() {
		// The queue is checked on every pass, so input posted by a listener during update is
		// handled in the same call. remove(0) keeps posting order.
		while (!posted.isEmpty()) {
			Event e = posted.remove(0);
			// This is taken before the event is applied, so notify can tell a drag that starts now
			// from one already under way.
			boolean was_dragging = dragging;
			switch (e.type) {
				case KEY_DOWN: keys.add(e.key); break;
				case KEY_UP: keys.remove(e.key); break;
				case MOUSE_MOVE:
					mouse_x = e.x;
					mouse_y = e.y;
					// A move counts as a drag only while some button is held. A button press alone
					// never starts a drag, so a press and release with no move between is a click.
					dragging = !buttons.isEmpty();
					break;
				case MOUSE_DOWN: buttons.add(e.button); break;
				case MOUSE_UP:
					buttons.remove(e.button);
					// Releasing any button ends the drag, even while another button is still held.
					dragging = false;
					break;
			}
			// Key, button and focus events also reach listeners with the current mouse position.
			e.x = mouse_x;
			e.y = mouse_y;
			for (int i = 0; i < listeners.size(); i++)
				notify(listeners.get(i), e, was_dragging);
		}
	}

	protected void notify(Listener l, Event e, boolean was_dragging) {
		switch (e.type) {
			case KEY_DOWN:
				l.key_pressed(e);
				// key_typed follows key_pressed on every KEY_DOWN, and the key is already in the
				// held set by then.
				l.key_typed(e);
				break;
			case KEY_UP: l.key_released(e); break;
			case MOUSE_MOVE:
				// dragging has already been updated for this event. was_dragging is the state
				// before it.
				if (!dragging) {
					l.mouse_moved(e);
					break;
				}
				if (!was_dragging) l.mouse_drag_start(e);
				l.mouse_drag(e);
				break;
			case MOUSE_DOWN: l.mouse_pressed(e); break;
			case MOUSE_UP:
				l.mouse_released(e);
				// mouse_released always comes first. Then the release is either a drag end or a
				// click, never both.
				if (was_dragging) l.mouse_drag_end(e);
				else l.mouse_clicked(e);
				break;
			case FOCUS_GAINED: l.window_focus_gained(e); break;
			case FOCUS_LOST: l.window_focus_lost(e); break;
		}
	}

	/** Sends each line written to it to gk.log. */
	public static class LogOutputStream extends OutputStream {
		protected ByteArrayOutputStream line = new ByteArrayOutputStream();

		public synchronized void write(int b) {
			// Bytes are held until a '\n' arrives, and the whole line is decoded at once. A last
			// line with no '\n' is never emitted.
			if (b != '\n') {
				line.write(b);
				return;
			}
			String s = line.toString();
			line.reset();
			// A trailing '\r' is dropped, so "\r\n" and "\n" line endings give the same text.
			emit(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
		}

		protected void emit(String s) { gk.log(s); }
	}

	/** Sends each line written to it to gk.trace. */
	public static class TraceOutputStream extends LogOutputStream {
		/**
		 * Only emit is overridden, so lines are split the same way as in LogOutputStream.
		 */
		protected void emit(String s) { gk.trace(s); }
	}
}
