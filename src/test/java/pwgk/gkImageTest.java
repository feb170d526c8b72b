/*
 * Draws gkImage objects and gk.gfx primitives on the shared screen and checks the result through
 * Screen.pixel. Before each test, setup gives the screen a new app and clears it to black. The
 * tests cover loading from resources, textures padded past an image's size, handle, scale, flip,
 * colour and rotation, reference-counted image slots, Group and Composite, and the clip rectangle.
 * The bitmap helper builds a bitmap from its listed pixels.
 */
package pwgk;

import static org.junit.jupiter.api.Assertions.*;
import static pwgk.Screen.pixel;
import static pwgk.gkBitmapTest.bitmap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class gkImageTest {
   static final int K = 0xFF000000, R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF;

   @BeforeEach
   void setup() {
      Screen.setup(new gkApp());
      gk.gfx.cls(K);
   }

   @Test
   void loadFromAResource() {
      // Without a handle, the top-left of the image is drawn at (10, 10), so a 16-pixel image
      // covers x and y 10..25.
      gkImage ball = new gkImage("/res/ball.png");
      assertEquals(16, ball.width);
      ball.draw(10, 10);
      assertEquals(0xFFFF8000, pixel(10, 10));
      assertEquals(0xFFFF8000, pixel(25, 25));
      assertEquals(K, pixel(26, 25));
      assertEquals(K, pixel(9, 10));
      gkImage jpeg = new gkImage("/res/Flion Background.jpg");
      assertEquals(400, jpeg.width);
      assertEquals(300, jpeg.height);
      // For a missing file the constructor still returns an image, whose exists is false, while
      // create returns null. A trace message is recorded in gk.trace_messages.
      assertFalse(new gkImage("/res/none.png").exists());
      assertNull(gkImage.create("/res/none.png"));
      assertTrue(gk.trace_messages.contains("Unable to load image: /res/none.png"));
   }

   @Test
   void aPaddedBitmapIsCutBackToItsSize() {
      // The texture behind a 6 x 2 image is padded, yet width, to_bitmap and draw all keep to 6 x
      // 2.
      gkImage img = new gkImage(bitmap(6, 2, R, R, B, B, G, G, R, R, B, B, G, G));
      assertEquals(6, img.width);
      gkBitmap back = img.to_bitmap();
      assertEquals(6, back.width);
      assertEquals(2, back.height);
      img.draw(0, 0);
      assertEquals(G, pixel(5, 1));
      assertEquals(K, pixel(6, 0));
      assertEquals(K, pixel(0, 2));
      // Tiles and sub-images are cut from the padded texture.
      gkImage[] tiles = img.split_into_tiles(3, 1);
      assertEquals(2, tiles[2].width);
      tiles[2].draw(10, 0);
      // The sub-image starts at column 2 and is 2 wide, so it shows the blue pair.
      new gkImage(img, 2, 0, 2, 2).draw(20, 0);
      assertEquals(G, pixel(11, 1));
      assertEquals(K, pixel(12, 1));
      assertEquals(B, pixel(20, 0));
   }

   @Test
   void drawWithHandleScaleFlipsAndColour() {
      gkImage img = new gkImage(bitmap(2, 2, R, B, G, W));
      // Handle 5 is the centre, as the group test confirms with x_handle == width / 2. Scaled to 4
      // x 4 and centred on (20, 20), the image covers 18..21, and each source pixel becomes a 2 x
      // 2 block.
      img.set_handle(5);
      img.draw(20, 20, 4, 4);
      assertEquals(R, pixel(18, 18));
      assertEquals(B, pixel(21, 19));
      assertEquals(G, pixel(19, 21));
      assertEquals(W, pixel(21, 21));
      assertEquals(K, pixel(17, 18));
      assertEquals(K, pixel(22, 22));
      gk.gfx.cls(K);
      // Both flips together turn the image half a turn: white goes to the top-left, red to the
      // bottom-right and blue to the bottom-left.
      img.set_hflip(true);
      img.set_vflip(true);
      // An alpha of 0x80 blends each pixel half over black: white becomes 0x808080, red becomes
      // 0x800000 and blue becomes 0x000080.
      img.set_color(0x80FFFFFF);
      img.draw(20, 20, 4, 4);
      assertEquals(0xFF808080, pixel(18, 18));
      assertEquals(0xFF800000, pixel(21, 21));
      assertEquals(0xFF000080, pixel(18, 21));
   }

   @Test
   void aTurnedImageTurnsAboutItsHandle() {
      gkImage img = new gkImage(bitmap(2, 1, R, B));
      // The handle (1, 0) is the top of the border between R and B. A 90-degree turn maps an
      // offset (x, y) from the handle to (-y, x), which is clockwise with y pointing down. R's
      // centre at (-0.5, 0.5) moves to (-0.5, -0.5), pixel (49, 49), and B ends up below it.
      img.set_handle(1, 0);
      img.set_degrees(90);
      img.draw(50, 50);
      assertEquals(R, pixel(49, 49));
      assertEquals(B, pixel(49, 50));
      assertEquals(K, pixel(50, 50));
      assertEquals(K, pixel(49, 51));
      assertEquals(K, pixel(49, 48));
      // Scaling to 4 x 2 scales the handle to (2, 0). After the turn, R covers 98..99 by 98..99
      // and B covers 98..99 by 100..101.
      img.draw(100, 100, 4, 2);
      assertEquals(R, pixel(98, 98));
      assertEquals(B, pixel(99, 101));
      assertEquals(K, pixel(100, 100));
   }

   @Test
   void aCopyKeepsItsOwnSlot() {
      gkImage img = new gkImage(bitmap(1, 1, R));
      // The copy takes its own slot, so it still draws after the original is unloaded.
      gkImage copy = new gkImage(img);
      assertNotEquals(img.index, copy.index);
      img.draw(0, 0);
      copy.draw(1, 0);
      img.unload();
      copy.draw(2, 0);
      assertEquals(R, pixel(0, 0));
      assertEquals(R, pixel(1, 0));
      assertEquals(R, pixel(2, 0));
   }

   @Test
   void slotsUnloadWhenTheirCountReachesZero() {
      gkImage img = new gkImage(bitmap(1, 1, R));
      int index = img.index;
      // The extra reference keeps the slot's count at 1 after img.unload, so the bitmap stays
      // loaded even though img no longer exists. unload_image then drops the last count.
      gk.gfx.add_ref(index);
      img.unload();
      assertFalse(img.exists());
      assertNotNull(gk.gfx.get_bitmap(index));
      gk.gfx.unload_image(index);
      assertNull(gk.gfx.get_bitmap(index));
      // Counts start again after unload_all_images; an image made before it still unloads.
      gkImage old = new gkImage(bitmap(1, 1, R));
      gk.gfx.unload_all_images();
      assertNull(gk.gfx.get_bitmap(old.index));
      old.unload();
      // Every image made before unload_all_images is finalized now, before a later test can
      // take its freed slot again.
      gk.sys_font = null;
      // System.gc only requests a collection, so several rounds give finalizers more chances to
      // run.
      for (int i = 0; i < 3; i++) {
         System.gc();
         System.runFinalization();
      }
   }

   @Test
   void groupSetsEveryImage() {
      // Each setter applies to every member and returns the group. The alpha and the rgb combine
      // into 0x80123456, flags 3 minus bit 1 leaves 2, and 90 + 90 degrees is pi radians.
      gkImage.Group g = new gkImage.Group();
      gkImage a = g.add(new gkImage(bitmap(2, 2, R, R, R, R)));
      g.add(new gkImage[] { new gkImage(bitmap(4, 4)) });
      assertEquals(2, g.size());
      g.set_alpha(0x80).set_rgb(0x123456).set_flags(3).clear_flags(1).set_degrees(90).add_degrees(90).set_handle(5);
      for (int i = 0; i < g.size(); i++) {
         gkImage img = g.get(i);
         assertEquals(0x80123456, img.color);
         assertEquals(2, img.flags & 3);
         assertEquals(Math.PI, img.angle_rads, 1e-9);
         assertEquals(img.width / 2.0, img.x_handle);
      }
      // unload on the group unloads every member.
      g.unload();
      assertFalse(a.exists());
      assertFalse(g.get(1).exists());
   }

   @Test
   void aCompositeDrawsAsOneImage() {
      gkBitmap b = new gkBitmap(300, 2);
      // Rows are 300 wide, so i % 300 is the column: columns 0..149 are red and the rest blue.
      for (int i = 0; i < b.data.length; i++) b.data[i] = (i % 300 < 150) ? R : B;
      gkImage.Composite c = new gkImage.Composite(b);
      // The 300-pixel bitmap is held as two layers, yet to_image draws them as one 300-wide image.
      assertEquals(2, c.layers.size());
      gkImage img = c.to_image();
      assertEquals(300, img.width);
      img.draw(0, 10);
      assertEquals(R, pixel(149, 10));
      assertEquals(B, pixel(150, 11));
      assertEquals(B, pixel(299, 10));
      assertEquals(K, pixel(300, 10));
      // Scaling to 150 halves each half, so red ends at 74 and blue runs from 75 to 149.
      img.draw(0, 20, 150, 2);
      assertEquals(R, pixel(74, 20));
      assertEquals(B, pixel(75, 21));
      assertEquals(K, pixel(150, 20));
   }

   @Test
   void primitivesAndClipping() {
      // The frame covers x 10..14 and y 10..13, edges only, so (12, 11) inside stays black.
      gk.gfx.rect_frame(10, 10, 5, 4, R);
      assertEquals(R, pixel(10, 10));
      assertEquals(R, pixel(14, 13));
      assertEquals(K, pixel(12, 11));
      assertEquals(K, pixel(15, 10));
      // Both end points are drawn, so (3, 3) is set and (4, 4) is not.
      gk.gfx.line(0, 0, 3, 3, G);
      assertEquals(G, pixel(3, 3));
      assertEquals(K, pixel(4, 4));
      gkCoord[] points = { new gkCoord(20, 0), new gkCoord(25, 0), new gkCoord(25, 5) };
      // (22, 2) lies on the closing edge from (25, 5) back to (20, 0). polyline leaves that edge
      // out and polygon draws it.
      gk.gfx.polyline(points, G);
      assertEquals(G, pixel(25, 3));
      assertEquals(K, pixel(22, 2));
      gk.gfx.polygon(points, G);
      assertEquals(G, pixel(22, 2));
      // The square covers 30..39 and not row 40. The second quad is a diamond centred on (50, 40),
      // blended half over black to 0x808080.
      gk.gfx.quad_fill(30, 30, 40, 30, 40, 40, 30, 40, B);
      gk.gfx.quad_fill(50, 30, 60, 40, 50, 50, 40, 40, 0x80FFFFFF);
      assertEquals(B, pixel(39, 39));
      assertEquals(K, pixel(35, 40));
      assertEquals(0xFF808080, pixel(50, 40));
      assertEquals(K, pixel(42, 32));

      // set_clip returns the previous clip, the full 800-wide screen, and cls fills only pixels
      // 0..4.
      gkRect old = gk.gfx.set_clip(0, 0, 5, 5);
      assertEquals(800, old.get_width());
      gk.gfx.cls(W);
      assertEquals(W, pixel(4, 4));
      assertEquals(K, pixel(5, 5));
      // (0, 0, 5, 5) intersected with (3, 3, 10, 10) leaves a 2-pixel square at (3, 3). The
      // previous clip, 5 wide, is returned.
      old = gk.gfx.intersect_clip(3, 3, 10, 10);
      assertEquals(5, old.get_width());
      assertEquals(2, gk.gfx.get_clip().get_width());
      gk.gfx.cls(G);
      assertEquals(G, pixel(4, 4));
      assertEquals(W, pixel(2, 2));
      // Clips with no overlap leave a width of 0, so the red cls changes nothing.
      gk.gfx.intersect_clip(100, 100, 5, 5);
      assertEquals(0, gk.gfx.get_clip().get_width());
      gk.gfx.cls(R);
      assertEquals(G, pixel(4, 4));
      gk.gfx.clear_clip();
      gk.gfx.cls(R);
      // (799, 599) is the last pixel of the 800 x 600 screen.
      assertEquals(R, pixel(799, 599));
   }
}
