/*
 * Drives the Project3 game through the engine as the host would, one update and one redraw per
 * frame, with input posted to gk.input. Each test starts from a freshly set-up 800 by 600 engine,
 * checks the game's fields (private ones read by reflection), and reads pixels back from the
 * frame. The helpers build on each other: press and click run one frame, play uses click to reach
 * play, and bounce and hit step single updates from a placed ball.
 */
package project3;

import static org.junit.jupiter.api.Assertions.*;
import static pwgk.Screen.pixel;

import java.io.FileWriter;
import java.lang.reflect.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pwgk.Screen;
import pwgk.gk;
import pwgk.gkBitmap;
import pwgk.gkSound;

class Project3Test {
   /**
    * Colours are ARGB with full alpha, as read back by Screen.pixel.
    */
   static final int K = 0xFF000000, WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFFF00, CYAN = 0xFF00FFFF,
      RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
   /**
    * Keys are the engine's scan codes, as posted through gk.input.
    */
   static final int ESC = 1, MINUS = 12, EQUALS = 13, Q = 16, R = 19, I = 23, P = 25, SPACE = 57, C = 46,
      PAD_MINUS = 74, PAD_PLUS = 78;

   /** Counts end_program calls instead of ending the test run. */
   static class Game extends Project3 {
      int ended;
      public void end_program() { ended++; }
   }

   /**
    * A new Game is made before each test, so no state carries over between tests.
    */
   Game game;

   @BeforeEach
   void start() {
      // Setup clears the trace messages first, so a test can check that nothing was traced since
      // it began.
      game = Screen.setup(new Game());
      game.call_init();
   }

   /**
    * Each frame updates before it redraws, so pixels read afterwards show the state just computed.
    */
   void frames(int n) {
      for (int i = 0; i < n; i++) {
         game.call_update_game_state();
         game.call_redraw();
      }
   }

   /**
    * Down and up are posted together, so both are applied in the one frame and the key is no
    * longer held afterwards.
    */
   void press(int key) {
      gk.input.post_key_down(key);
      gk.input.post_key_up(key);
      frames(1);
   }

   void click() {
      gk.input.post_mouse_down(0);
      gk.input.post_mouse_up(0);
      frames(1);
   }

   /**
    * Looks the field up on Project3 itself, because getDeclaredField on the Game subclass would
    * not find fields declared by its parent.
    */
   Object get(String name) throws Exception {
      Field f = Project3.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(game);
   }

   gkSound sound(String name) throws Exception { return (gkSound) get(name); }

   /** Into play, with the ball held still in the middle of the box. */
   void play() {
      // The first click leaves the title for the rules and the second leaves the rules for play.
      click();
      click();
      game.timeout = false;
      // These place the ball at the centre of the 700 by 500 by 500 field: 350, 250 and 250.
      game.ballx = 350;
      game.bally = 250;
      game.ballz = 250;
      game.speedx = game.speedy = game.speedz = 0;
   }

   @Test
   void theDataFileSetsTheGame() throws Exception {
      assertEquals(800, game.sw);
      assertEquals(600, game.sh);
      assertEquals(700, game.fieldx_max);
      assertEquals(500, game.fieldy_max);
      assertEquals(500, game.fieldz_max);
      assertEquals(40, game.paddler);
      assertEquals(8, game.ballr);
      assertEquals(0.3, game.gravity);
      assertEquals(-0.05, game.wall_addv);
      assertEquals(60, get("cycles"));
      assertTrue(gk.trace_messages.isEmpty(), gk.trace_messages.toString());

      // Written in the working directory; the test expects comment and blank lines to be skipped,
      // delay to set cycles, and unknown names or commands to be traced.
      try (FileWriter w = new FileWriter("odd-data.txt")) {
         w.write("# comment\n\nparam delay:5 bogus:1\nwhat x:1\n");
      }
      game.init_resources_from_file("odd-data.txt");
      // Read after the first file, so cycles still being 5 shows that a failed read keeps the
      // values already set.
      game.init_resources_from_file("no-such-file.txt");
      assertEquals(5, get("cycles"));
      assertTrue(gk.trace_messages.contains("Unknown name/value: bogus/1"));
      assertTrue(gk.trace_messages.contains("Unknown cmd: what"));
      assertTrue(gk.trace_messages.contains("Error reading file"));
   }

   @Test
   void theTitleGrowsShrinksAndShowsItsTexts() throws Exception {
      // The background picture's top-left pixel, which the title's pixels are compared against.
      int picture = gkBitmap.create("/res/Flion Background.jpg").data[0];
      // After 30 frames the intro sound plays at half volume and the title's white shows at 330,
      // 300; by frame 100 the picture shows again at 210, 300, and by frame 160 white covers it.
      frames(30);
      assertTrue(sound("StartTime").is_playing());
      assertEquals(0.5, sound("StartTime").volume);
      assertEquals(picture, pixel(400, 300));
      assertEquals(WHITE, pixel(330, 300));
      assertEquals(WHITE, pixel(400, 40));
      frames(70);
      assertEquals(picture, pixel(210, 300));
      frames(60);
      assertEquals(WHITE, pixel(210, 300));
      assertEquals(GREEN, pixel(400, 40));
      assertEquals(WHITE, pixel(400, 500));
      frames(40);
      assertEquals(K, pixel(400, 85));
      assertEquals(RED, pixel(400, 500));
   }

   @Test
   void aClickOrAKeyLeadsToTheGame() throws Exception {
      click();
      assertEquals(Project3.STATE_RULES, game.game_state);
      assertEquals(YELLOW, pixel(0, 0));
      assertTrue(sound("StartTime").is_playing());
      press(SPACE);
      assertEquals(Project3.STATE_GAME, game.game_state);
      assertEquals(K, pixel(0, 0));
      assertFalse(sound("StartTime").is_playing());
      assertTrue(sound("Jibboom").is_playing());
      assertEquals(0.5, sound("Jibboom").volume);
   }

   @Test
   void thePaddleFollowsTheMouseWithinBounds() {
      play();
      // The test expects a mouse point outside the allowed area to be clamped, here to 100 and
      // 499.
      gk.input.post_mouse_move(50, 550);
      frames(1);
      assertEquals(100, game.paddlex);
      assertEquals(499, game.paddley);
      gk.input.post_mouse_move(300, 250);
      frames(1);
      assertEquals(300, game.paddlex);
      assertEquals(250, game.paddley);
      // The half-transparent paddle, 80 pixels across, over the black background.
      assertEquals(0xFF006000, pixel(261, 250));
      // The paddle, centred at 300, spans 260 to 340, so 261 lies on it and 259 lies just off it.
      assertEquals(K, pixel(259, 250));
   }

   /** Steps one frame with the ball placed by place; the wall's flag, speed and flash must follow. */
   void bounce(Runnable place, String flag, double speed_after, int flash_x, int flash_y) throws Exception {
      // Stopping the bounce sound first means is_playing below can only be true if this step
      // bounced.
      play();
      sound("bounce").stop();
      place.run();
      game.call_update_game_state();
      Field f = Project3.class.getDeclaredField(flag);
      assertTrue(f.getBoolean(game), flag);
      double speed = flag.equals("backhit") ? game.speedz
         : (flag.equals("lefthit") || flag.equals("righthit")) ? game.speedx : game.speedy;
      assertEquals(speed_after, speed, 1e-9, flag);
      assertTrue(sound("bounce").is_playing());
      game.call_redraw();
      // The flashed wall is drawn in rect_color by the first redraw, which also clears the flag;
      // the second redraw shows black again.
      assertEquals(game.rect_color, pixel(flash_x, flash_y), flag);
      assertFalse(f.getBoolean(game));
      game.call_redraw();
      assertEquals(K, pixel(flash_x, flash_y), flag);
   }

   @Test
   void theBallMovesFallsAndBouncesOffEachWall() throws Exception {
      play();
      game.speedx = 2;
      game.speedz = 3;
      game.call_update_game_state();
      // With no speed in y, one update moves the ball by its speed, 350 + 2 and 250 + 3, and
      // gravity adds 0.05 to speedy.
      assertEquals(352, game.ballx);
      assertEquals(253, game.ballz);
      assertEquals(0.05, game.speedy, 1e-9);
      // Each wall reverses the speed and takes 0.05 off its size; the floor case expects 5 plus
      // the frame's 0.05 fall, reversed to -5.05, then shrunk to -5.
      bounce(() -> { game.ballz = 491; game.speedz = 5; }, "backhit", -4.95, 300, 200);
      bounce(() -> { game.bally = 9; game.speedy = -5; }, "tophit", 4.9, 400, 100);
      bounce(() -> { game.bally = 491; game.speedy = 5; }, "floorhit", -5, 400, 500);
      bounce(() -> { game.ballx = 9; game.speedx = -5; }, "lefthit", 4.95, 100, 300);
      bounce(() -> { game.ballx = 691; game.speedx = 5; }, "righthit", -4.95, 700, 300);
   }

   /** Steps one frame with the ball at the near plane, drawn at (x, y) on the screen. */
   void hit(double x, double y) throws Exception {
      // Subtracts half the margin between screen and field: (800 - 700) / 2 = 50, so a screen x of
      // 430 gives a ball x of 380.
      game.ballx = x - (game.sw - game.fieldx_max) / 2;
      game.bally = y - (game.sh - game.fieldy_max) / 2;
      // At z 9 and moving toward the player, the ball reaches the near plane in this update.
      game.ballz = 9;
      game.speedx = game.speedy = 0;
      game.speedz = -5;
      sound("smack").stop();
      game.call_update_game_state();
      assertTrue(sound("smack").is_playing());
   }

   @Test
   void aHitScoresAndTheButtonsChangeTheSpeed() throws Exception {
      play();
      // Applied by the first update in hit, so the paddle is centred at 400, 300 for every hit
      // below.
      gk.input.post_mouse_move(400, 300);
      // 30 right of and 20 below the paddle's centre: kicks of 0.6 and 0.4, 0.5 in depth.
      double[][] speeds = new double[3][];
      int[] buttons = { -1, 0, 1 };
      for (int i = 0; i < 3; i++) {
         // Posted before the hit so the same update sees the button held; released after it so the
         // next pass starts with no button.
         if (buttons[i] >= 0) gk.input.post_mouse_down(buttons[i]);
         hit(430, 320);
         speeds[i] = new double[] { game.speedx, game.speedy, game.speedz };
         if (buttons[i] >= 0) gk.input.post_mouse_up(buttons[i]);
      }
      // The expected values: with no button the kicks are 0.6 and 0.4, with speedy gaining 0.05 of
      // fall and the reversed depth speed 4.95.
      assertArrayEquals(new double[] { 0.6, 0.45, 4.95 }, speeds[0], 1e-9);
      // With button 0 the sideways kicks are doubled and reversed, -1.2 and -0.8 + 0.05, and the
      // depth speed is 0.5 lower.
      assertArrayEquals(new double[] { -1.2, -0.75, 4.45 }, speeds[1], 1e-9);
      // With button 1 the sideways kicks are doubled, 1.2 and 0.8 + 0.05, and the depth speed is 1
      // higher.
      assertArrayEquals(new double[] { 1.2, 0.85, 5.95 }, speeds[2], 1e-9);
      // A centred hit adds nothing sideways or in depth (speedy keeps only the gravity).
      gk.input.post_mouse_down(1);
      hit(400, 300);
      double[] centred = { game.speedx, game.speedy, game.speedz };
      assertArrayEquals(new double[] { 0, 0.05, 4.95 }, centred, 1e-9);
      gk.input.post_mouse_up(1);
      // Four hits so far, one point each.
      assertEquals(4, game.score);

      // A ball at field x 100 is drawn at screen x 150, far from the paddle at 400, so this is a
      // miss.
      game.ballx = 100;
      game.ballz = 9;
      game.speedz = -5;
      game.call_update_game_state();
      // The miss takes two points off the four, starts the timeout and returns the ball to x 350,
      // the middle of the field.
      assertEquals(2, game.score);
      assertTrue(game.timeout);
      assertTrue(sound("miss").is_playing());
      assertEquals(350, game.ballx);
      int waited = 0;
      // The 100 cap keeps the loop from running forever if the timeout never ends.
      while (game.timeout && waited < 100) {
         game.call_update_game_state();
         waited++;
      }
      assertTrue(waited <= 60, "timeout of " + waited + " frames");

      // On a 600 by 400 field the margins are 100: a ball drawn on the paddle's centre adds no kick.
      game.fieldx_max = 600;
      game.fieldy_max = 400;
      hit(400, 300);
      assertArrayEquals(new double[] { 0, 0.05 }, new double[] { game.speedx, game.speedy }, 1e-9);
   }

   @Test
   void thePauseMenu() {
      play();
      press(P);
      assertEquals(Project3.STATE_PAUSE, game.game_state);
      assertEquals(CYAN, pixel(0, 0));
      press(P);
      press(C);
      assertEquals(Project3.STATE_GAME, game.game_state);
      assertEquals(K, pixel(0, 0));
      press(P);
      press(I);
      assertEquals(Project3.STATE_RULES, game.game_state);
      click();
      game.score = 5;
      press(P);
      press(R);
      assertEquals(Project3.STATE_INIT, game.game_state);
      assertEquals(0, game.score);
      assertTrue(game.timeout);
      press(SPACE);
      assertEquals(Project3.STATE_RULES, game.game_state);
      press(P);
      press(Q);
      assertEquals(Project3.STATE_END, game.game_state);
   }

   @Test
   void theVolumeKeysStayWithinRange() throws Exception {
      // One frame first, so the sounds exist before the volume keys change them.
      frames(1);
      gkSound intro = sound("StartTime"), theme = sound("Jibboom");
      press(EQUALS);
      press(PAD_PLUS);
      // The theme is already at 1, so pressing up leaves it there while only the intro rises.
      assertEquals(0.52, intro.volume, 1e-9);
      assertEquals(1, theme.volume);
      press(MINUS);
      press(PAD_MINUS);
      assertEquals(0.50, intro.volume, 1e-9);
      assertEquals(0.98, theme.volume, 1e-9);
      // 120 presses are more than enough to cross the whole range, so the volumes must stop at 0
      // and then at 1, within rounding.
      for (int i = 0; i < 120; i++) press(MINUS);
      assertTrue(intro.volume >= -1e-9 && intro.volume < 0.01);
      for (int i = 0; i < 120; i++) press(EQUALS);
      assertTrue(intro.volume <= 1 + 1e-9 && intro.volume > 0.99);
      // The volume keys do not count as the key that leaves the title.
      assertEquals(Project3.STATE_INIT, game.game_state);
   }

   @Test
   void escShowsTheEndAndEndsTheProgram() throws Exception {
      play();
      press(ESC);
      assertEquals(Project3.STATE_END, game.game_state);
      assertEquals(YELLOW, pixel(0, 0));
      assertEquals(gkBitmap.create("/res/flionav2.png").data[0], pixel(400, 300));
      assertEquals(BLUE, pixel(400, 410));
      assertFalse(sound("Jibboom").is_playing());
      assertFalse(sound("StartTime").is_playing());
      // Starts at 1 to count the frame that handled ESC.
      int waited = 1;
      while (game.ended == 0 && waited < 100) {
         frames(1);
         waited++;
      }
      assertEquals(1, game.ended);
      assertTrue(waited <= 60, "ended after " + waited + " frames");
   }
}
