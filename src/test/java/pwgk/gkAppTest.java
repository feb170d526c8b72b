/*
 * Checks gkApp's frame plumbing: setup filling gk's fields, frame calls that trace what the game
 * throws, the logo running before the game, trace lines drawn over the frame, classpath loading
 * and the delivery of posted input. Recorder stands in for a game: it counts its frame calls, logs
 * each listener call as a string, and can be made to throw from each frame method.
 */
package pwgk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class gkAppTest {
   static final int BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

   /** Records the input events it is handed, and how often the game's own frame methods ran. */
   static class Recorder extends gkApp {
      /**
       * Events reach Recorder without add_input_listener, so setup must register the app itself.
       */
      List<String> events = new ArrayList<>();
      int updates, redraws;
      boolean fail;

      void fail(String what) {
         if (!fail) return;
         // Without a stack, the trace keeps the whole report.
         IllegalStateException e = new IllegalStateException(what + " failed");
         e.setStackTrace(new StackTraceElement[0]);
         throw e;
      }

      public void init() { fail("init"); }
      public void update_game_state() { updates++; fail("update"); }
      /**
       * The base redraw fills the frame with the blue the tests read back.
       */
      public void redraw() { redraws++; super.redraw(); fail("redraw"); }

      public void key_pressed(gkInput.Event e) { events.add("pressed " + e.key); }
      /**
       * Records whether the key is held when typed; notify calls this after the key set is
       * updated, so it reads true.
       */
      public void key_typed(gkInput.Event e) { events.add("typed " + gk.input.key_pressed(e.key)); }
      public void key_released(gkInput.Event e) { events.add("released " + e.key); }
      public void mouse_pressed(gkInput.Event e) { events.add("down " + e.button); }
      public void mouse_released(gkInput.Event e) { events.add("up " + e.button); }
      public void mouse_clicked(gkInput.Event e) { events.add("click"); }
      public void mouse_moved(gkInput.Event e) { events.add("move " + e.x + "," + e.y); }
      public void mouse_drag_start(gkInput.Event e) { events.add("drag start"); }
      public void mouse_drag(gkInput.Event e) { events.add("drag " + e.x + "," + e.y); }
      public void mouse_drag_end(gkInput.Event e) { events.add("drag end"); }
      public void window_focus_gained(gkInput.Event e) { events.add("focus"); }
      public void window_focus_lost(gkInput.Event e) { events.add("blur"); }
   }

   @Test
   void setupSetsTheEngineFields() {
      Recorder app = Screen.setup(new Recorder());
      assertSame(app, gk.app);
      assertEquals(800, gk.gfx.display_width);
      assertEquals(600, gk.gfx.display_height);
      assertNotNull(gk.input);
      assertNotNull(gk.audio);
      assertEquals(16, gk.sys_font.get_height());
      assertEquals(8, gk.sys_font.get_width('x'));
   }

   @Test
   void frameCallsCatchWhatTheGameThrows() {
      Recorder app = Screen.setup(new Recorder());
      app.fail = true;
      Runnable[] calls = { app::call_init, app::call_update_game_state, app::call_redraw };
      String[] names = { "init", "update", "redraw" };
      for (int i = 0; i < calls.length; i++) {
         gk.trace_messages.clear();
         // Each call must catch the exception and trace only its text, since the stack is empty.
         calls[i].run();
         assertEquals(List.of("java.lang.IllegalStateException: " + names[i] + " failed"), gk.trace_messages);
      }
      // Update and redraw each counted once before throwing; init has no counter.
      assertEquals(1, app.updates);
      assertEquals(1, app.redraws);
   }

   @Test
   void aLogoRunsInPlaceOfTheGameUntilItEnds() {
      Recorder app = Screen.setup(new Recorder());
      app.logo = new gkLogo();
      // Runs FRAMES - 1 frames, during which the logo's countdown stays above 0 and the game's own
      // methods do not run.
      for (int i = 1; i < gkLogo.FRAMES; i++) {
         app.call_update_game_state();
         app.call_redraw();
      }
      assertEquals(0, app.updates);
      assertEquals(0, app.redraws);
      assertEquals(0xFF000000, Screen.pixel(0, 599));
      // The title, in the placeholder font's blocks, centred.
      assertEquals(WHITE, Screen.pixel(400, 300));
      // The countdown reaches 0 here, so the logo is dropped, and the game's update still does not
      // run in this frame.
      app.call_update_game_state();
      assertNull(app.logo);
      assertEquals(0, app.updates);
      app.call_redraw();
      assertEquals(BLUE, Screen.pixel(400, 300));
      app.call_update_game_state();
      assertEquals(1, app.updates);
   }

   @Test
   void traceMessagesAreDrawnOverTheFrame() {
      Recorder app = Screen.setup(new Recorder());
      // Only System.err reaches the trace list; System.out goes to the log.
      System.out.println("to the log only");
      System.err.println("to the trace");
      assertEquals(List.of("to the trace"), gk.trace_messages);
      // The newline splits this into two lines, which with the earlier message gives three.
      gk.trace("a\nb");
      app.call_redraw();
      // Three lines of 16 pixels, each starting with a block at the left edge.
      assertEquals(WHITE, Screen.pixel(0, 0));
      assertEquals(WHITE, Screen.pixel(0, 47));
      assertEquals(BLUE, Screen.pixel(0, 48));
      for (int i = 0; i < gk.MAX_TRACE_MESSAGES; i++) gk.trace("m" + i);
      // After MAX_TRACE_MESSAGES more, the oldest two are gone and m0 is first.
      assertEquals("m0", gk.trace_messages.get(0));
   }

   @Test
   void loadResourceReadsTheClasspath() {
      Recorder app = Screen.setup(new Recorder());
      // A backslash path finds the same resource as a slash path would; a missing one gives null.
      assertEquals(844, app.load_resource("\\res\\miss.wav").length);
      assertNull(app.load_resource("/res/none.png"));
   }

   @Test
   void inputReachesTheListener() {
      Recorder app = Screen.setup(new Recorder());
      gkInput in = gk.input;
      in.post_key_down(16);
      in.post_mouse_move(5, 6);
      in.post_mouse_down(0);
      in.post_mouse_up(0);
      // Nothing is delivered until the next frame's update applies the posted input.
      assertTrue(app.events.isEmpty());
      app.call_update_game_state();
      // Down and up with no move between make a click.
      assertEquals(List.of("pressed 16", "typed true", "move 5,6", "down 0", "up 0", "click"), app.events);
      assertTrue(in.key_pressed(16));
      assertEquals(5, in.mouse_x);
      assertEquals(6, in.mouse_y);

      app.events.clear();
      in.post_key_up(16);
      // Moving while button 1 is held starts a drag once, drags on each move, and the release ends
      // the drag instead of clicking.
      in.post_mouse_down(1);
      in.post_mouse_move(7, 8);
      in.post_mouse_move(9, 10);
      app.call_update_game_state();
      assertFalse(in.key_pressed(16));
      assertTrue(in.mouse_pressed(1));
      assertFalse(in.mouse_pressed(0));
      in.post_mouse_up(1);
      in.post_focus_lost();
      in.post_focus_gained();
      app.call_update_game_state();
      assertFalse(in.mouse_pressed(1));
      assertEquals(List.of("released 16", "down 1", "drag start", "drag 7,8", "drag 9,10", "up 1", "drag end",
         "blur", "focus"), app.events);
   }
}
