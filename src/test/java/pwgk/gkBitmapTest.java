/*
 * Checks gkBitmap's pixel operations on tiny bitmaps built by two helpers: bitmap fills in the
 * given ARGB values in row order, and counting numbers each pixel by its index, so a result's data
 * shows exactly which source pixels it took.
 */
package pwgk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class gkBitmapTest {
   static gkBitmap bitmap(int w, int h, int... data) {
      gkBitmap b = new gkBitmap(w, h);
      for (int i = 0; i < data.length; i++) b.data[i] = data[i];
      return b;
   }

   static gkBitmap counting(int w, int h) {
      gkBitmap b = new gkBitmap(w, h);
      for (int i = 0; i < w * h; i++) b.data[i] = i;
      return b;
   }

   @Test
   void regionCopyIsClippedToTheSource() {
      // The region from x -1, 3 wide, and y 1, 5 tall, is clipped to columns 0 and 1 and rows 1
      // and 2 of the 4 by 3 source.
      gkBitmap part = new gkBitmap(counting(4, 3), -1, 1, 3, 5);
      assertEquals(2, part.width);
      assertEquals(2, part.height);
      assertArrayEquals(new int[] { 4, 5, 8, 9 }, part.data);
   }

   @Test
   void drawCopiesOrBlendsAndClips() {
      gkBitmap src = bitmap(2, 1, 0x80FF0000, 0xFF00FF00);
      gkBitmap dst = bitmap(3, 1, 0xFF000000, 0xFF000000, 0xFF000000);
      // Blending half-alpha red over black gives half red; the opaque green is simply copied.
      dst.draw(src, 1, 0, true);
      assertArrayEquals(new int[] { 0xFF000000, 0xFF800000, 0xFF00FF00 }, dst.data);
      // Without blending the pixel is copied, alpha included, and parts falling outside are
      // clipped away.
      dst.draw(src, -1, 0, false);
      assertEquals(0xFF00FF00, dst.data[0]);
      dst.draw(src, 2, 0, false);
      assertArrayEquals(new int[] { 0xFF00FF00, 0xFF800000, 0x80FF0000 }, dst.data);
      // Drawn wholly past the right edge, nothing changes.
      dst.draw(src, 3, 0, false);
      assertEquals(0x80FF0000, dst.data[2]);
   }

   @Test
   void drawChannelKeepsTheOtherBits() {
      gkBitmap dst = bitmap(2, 1, 0x11223344, 0x11223344);
      // The mask 0xFF000000 replaces only the alpha byte.
      dst.draw_channel(bitmap(1, 1, 0xAABBCCDD), 1, 0, 0xFF000000);
      assertArrayEquals(new int[] { 0x11223344, 0xAA223344 }, dst.data);
   }

   @Test
   void rectFillAndFrame() {
      gkBitmap b = new gkBitmap(4, 4);
      // Clipped from -1, -1 to cover columns 0 and 1 of rows 0 and 1 only, which are indices 0, 1,
      // 4 and 5.
      b.rect_fill(-1, -1, 3, 3, 0xFF0000FF, false);
      assertArrayEquals(new int[] { 0xFF0000FF, 0xFF0000FF, 0, 0 }, java.util.Arrays.copyOf(b.data, 4));
      assertEquals(0xFF0000FF, b.data[5]);
      assertEquals(0, b.data[10]);

      b = bitmap(1, 1, 0xFF000000);
      b.rect_fill(0, 0, 1, 1, 0x80FFFFFF, true);
      assertEquals(0xFF808080, b.data[0]);

      b = new gkBitmap(4, 4);
      b.rect_frame(0, 0, 4, 4, 7, false);
      int set = 0;
      for (int v : b.data) set += v == 7 ? 1 : 0;
      // A 4 by 4 frame sets the 12 edge pixels and leaves the 4 inner ones.
      assertEquals(12, set);
      assertEquals(0, b.data[5]);
      assertEquals(7, b.data[12]);
   }

   @Test
   void gradientFillBlendsTheCorners() {
      gkBitmap row = new gkBitmap(3, 1);
      row.gradient_fill(0, 0, 3, 1, 0xFF000000, 0xFF0000C8, 0, 0, false);
      // The middle of three pixels lies halfway between 0x00 and 0xC8, at 0x64.
      assertArrayEquals(new int[] { 0xFF000000, 0xFF000064, 0xFF0000C8 }, row.data);
      gkBitmap column = new gkBitmap(1, 3);
      column.gradient_fill(0, 0, 1, 3, 0xFF000000, 0xFF000000, 0xFF00C800, 0xFF00C800, false);
      assertArrayEquals(new int[] { 0xFF000000, 0xFF006400, 0xFF00C800 }, column.data);
      gkBitmap over = bitmap(1, 1, 0xFF000000);
      over.gradient_fill(0, 0, 1, 1, 0x80FFFFFF, 0, 0, 0, true);
      assertEquals(0xFF808080, over.data[0]);
   }

   @Test
   void grayToAlphaAndTransparentOutline() {
      gkBitmap b = bitmap(1, 1, 0x001E3C5A);
      b.gray_to_alpha();
      // The expected alpha is 0x3C, with the colour bytes kept.
      assertEquals(0x3C1E3C5A, b.data[0]);

      b = bitmap(1, 1, 0xFFFF0000);
      b.add_transparent_outline();
      assertEquals(3, b.width);
      // The 1 by 1 bitmap grows to 3 by 3 around the centre pixel.
      assertArrayEquals(new int[] { 0x00FF0000, 0, 0x00FF0000, 0, 0xFFFF0000, 0, 0x00FF0000, 0, 0x00FF0000 },
         b.data);
   }

   @Test
   void splitIntoTilesDropsTheRemainder() {
      // Tiles are 2 columns wide and the full 2 rows tall, so the fifth column is dropped.
      gkBitmap[] tiles = counting(5, 2).split_into_tiles(2, 1);
      assertEquals(2, tiles.length);
      assertArrayEquals(new int[] { 0, 1, 5, 6 }, tiles[0].data);
      assertArrayEquals(new int[] { 2, 3, 7, 8 }, tiles[1].data);
   }
}
