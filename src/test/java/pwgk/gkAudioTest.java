/*
 * Loads, duplicates and plays sounds through gk.audio and through the gkSound wrapper, on a
 * default gkApp set up fresh for each test.
 */
package pwgk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class gkAudioTest {
   @BeforeEach
   void setup() { Screen.setup(new gkApp()); }

   @Test
   void soundsLoadFromResources() {
      int sound = gk.audio.add_sound("/res/bounce.wav");
      assertTrue(sound >= 0);
      assertEquals(-1, gk.audio.add_sound("/res/none.wav", true));
      assertTrue(gk.trace_messages.contains("Error loading sound: /res/none.wav"));
      // The duplicate is a separate slot: playing it leaves the original stopped.
      int copy = gk.audio.add_duplicate_sound(sound);
      assertTrue(copy >= 0 && copy != sound);
      gk.audio.play(copy);
      assertTrue(gk.audio.is_playing(copy));
      assertFalse(gk.audio.is_playing(sound));
      // Duplicating a failed slot returns -1 and traces the error.
      assertEquals(-1, gk.audio.add_duplicate_sound(-1));
      assertTrue(gk.trace_messages.contains("Error duplicating sound #-1"));
   }

   @Test
   void aSoundPlaysStopsAndKeepsItsVolume() {
      gkSound theme = new gkSound("/res/theme.wav", true);
      // A new sound starts at volume 1.
      assertEquals(1, theme.volume);
      theme.set_repeat(false);
      theme.play();
      assertTrue(theme.is_playing());
      theme.stop();
      assertFalse(theme.is_playing());
      theme.play(0.5);
      assertTrue(theme.is_playing());
      assertEquals(0.5, theme.volume);
      theme.set_volume(0.25);
      assertEquals(0.25, theme.volume);

      // The missing file gives slot -1, on which play does nothing.
      gkSound missing = new gkSound("/res/none.wav", false);
      missing.play();
      assertFalse(missing.is_playing());
   }
}
