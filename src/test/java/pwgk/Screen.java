package pwgk;

/** Test helper: sets the engine up as the host does and reads back the frame. */
public class Screen {
   public static <T extends gkApp> T setup(T app) {
      gk.trace_messages.clear();
      app.setup_gk(800, 600);
      return app;
   }

   public static int pixel(int x, int y) {
      gkBitmap frame = gk.gfx.backbuffer_to_bitmap();
      // The frame is row-major, so (x, y) is at y * width + x. On an 800-wide frame, (400, 300) is
      // index 240400.
      return frame.data[y * frame.width + x];
   }
}
