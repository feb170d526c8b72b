/*
 * Loads gkFont glyphs from a bitmap sheet, either as fixed-width cells or as variable-width runs
 * marked in the sheet's top row, then draws text and reads back screen pixels. Before each test,
 * setup gives the screen a new app and clears it to black, so each pixel read sees only that
 * test's drawing. cells builds a three-cell sheet for 'A' to 'C'. font loads a sheet into a font
 * made from gk.sys_font. sheet_size widens a letter's texture coordinates to read back the sheet
 * it was packed into.
 */
package pwgk;

import static org.junit.jupiter.api.Assertions.*;
import static pwgk.Screen.pixel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class gkFontTest {
   /**
    * Opaque black and opaque white, in ARGB.
    */
   static final int K = 0xFF000000, W = 0xFFFFFFFF;

   /** 'A' is a 2 x 3 block at (1, 1) of its 4 x 5 cell, 'B' is empty and 'C' fills its cell. */
   static gkBitmap cells() {
      // Three characters across 12 pixels give cells 4 wide and 5 tall.
      gkBitmap b = new gkBitmap(12, 5);
      b.rect_fill(1, 1, 2, 3, W, false);
      // x = 8 is the start of the third cell, so 'C' fills its whole 4 x 5 cell.
      b.rect_fill(8, 0, 4, 5, W, false);
      return b;
   }

   static gkFont font(gkBitmap b, boolean var_width, boolean outlined, char first, char last) {
      gkFont f = new gkFont(gk.sys_font);
      f.load(b, var_width, outlined, first, last);
      return f;
   }

   /** The side of the sheet that the letter was cut from. */
   static int sheet_size(gkFont f, char c) {
      // letters is indexed by the char value itself.
      gkImage letter = f.letters[c];
      // A uv box of (0, 0) to (1, 1) covers the whole texture, so to_bitmap returns the full sheet
      // and not just the glyph.
      letter.set_uv(0, 0, 1, 1);
      return letter.to_bitmap().width;
   }

   @BeforeEach
   void setup() {
      Screen.setup(new gkApp());
      gk.gfx.cls(K);
   }

   @Test
   void fixedWidthGlyphsKeepTheirPlaceInTheCell() {
      gkFont f = font(cells(), false, false, 'A', 'C');
      // Each of the three cells counts 4, including the empty 'B', so the total is 12.
      assertEquals(12, f.get_width("ABC"));
      assertEquals(5, f.get_height());
      assertNull(f.letters['B']);
      // 'A' takes x 10..13 with its block at 11..12 and y 21..23. 'C' fills 14..17 and y 20..24.
      // The empty 'B' still moves the pen but draws nothing at 18.
      f.draw("ACB", 10, 20);
      assertEquals(W, pixel(11, 21));
      assertEquals(W, pixel(12, 23));
      assertEquals(K, pixel(10, 20));
      assertEquals(K, pixel(13, 21));
      assertEquals(W, pixel(14, 20));
      assertEquals(W, pixel(17, 24));
      assertEquals(K, pixel(18, 22));
      // A newline returns to x 30 and moves down by the height of 5, so the second block starts at
      // (31, 6).
      f.draw("A\nA", 30, 0);
      assertEquals(W, pixel(31, 6));

      // At scale 2, 'A' is 8 wide and drawn at (100, 100), so its block covers x 102..105 and y
      // 102..107. set_color turns the white glyph pixels red.
      f.set_scale(2);
      f.set_color(0xFFFF0000);
      assertEquals(8, f.get_width("A"));
      assertEquals(8, f.get_width('C'));
      f.draw("A", 100, 100);
      assertEquals(0xFFFF0000, pixel(102, 102));
      assertEquals(0xFFFF0000, pixel(105, 107));
      assertEquals(K, pixel(106, 107));
      // "CC" is 16 wide, so centring on x 200 spans 192..207. The y value of 50 stays the top row.
      f.draw_center("CC", 200, 50);
      assertEquals(0xFFFF0000, pixel(192, 50));
      assertEquals(K, pixel(191, 50));
      assertEquals(0xFFFF0000, pixel(207, 50));
      // With a width of 20 from x 300, the 8-pixel 'C' ends at 319 and starts at 312.
      f.draw_right("C", 300, 60, 20);
      assertEquals(0xFFFF0000, pixel(319, 60));
      assertEquals(K, pixel(311, 60));
   }

   @Test
   void variableWidthGlyphsAreMarkedInTheTopRow() {
      // The top row only marks glyphs: 3 pixels of one colour for 'a' and 4 of another for 'b'.
      // Rows 1..3 are the glyph bodies, which is why the height is 3.
      gkBitmap b = new gkBitmap(7, 4);
      b.rect_fill(0, 1, 7, 3, W, false);
      b.rect_fill(0, 0, 3, 1, 0xFF010101, false);
      b.rect_fill(3, 0, 4, 1, 0xFF020202, false);
      gkFont f = font(b, true, false, 'a', 'b');
      assertEquals(3, f.get_width('a'));
      assertEquals(7, f.get_width("ab"));
      assertEquals(3, f.get_height());
      // The marker row is not drawn, so the first body row lands on y 300 and y 303 stays black.
      f.draw("ab", 0, 300);
      assertEquals(W, pixel(0, 300));
      assertEquals(W, pixel(6, 302));
      assertEquals(K, pixel(7, 300));
      assertEquals(K, pixel(0, 303));
   }

   @Test
   void outlinedGlyphsDrawInTheSamePlace() {
      // An outlined font keeps the cell width of 4, and the glyph body lands on the same pixels as
      // in the plain font.
      gkFont f = font(cells(), false, true, 'A', 'C');
      assertEquals(4, f.letters['A'].width);
      f.draw("A", 10, 200);
      assertEquals(W, pixel(11, 201));
      assertEquals(W, pixel(12, 203));
      assertEquals(K, pixel(10, 201));
      assertEquals(K, pixel(13, 203));
   }

   @Test
   void processChoosesTheCheapestSheet() {
      gkBitmap one = new gkBitmap(10, 16);
      one.cls(W);
      // A 10 x 16 glyph fits on the smallest sheet, 64 pixels.
      assertEquals(64, sheet_size(font(one, false, false, 'A', 'A'), 'A'));
      // Nine 33-pixel glyphs take nine 64-pixel sheets but a single 128-pixel one.
      gkBitmap nine = new gkBitmap(9 * 33, 33);
      nine.cls(W);
      // 128 / 33 = 3 glyphs per row and 3 rows, so exactly nine fit, while 64 holds only one.
      gkFont f = font(nine, false, false, 'A', 'I');
      assertEquals(128, sheet_size(f, 'A'));
      // 'A' covers x 0..32 and 'I' covers 33..65, so the last glyph packed on the shared sheet
      // comes back whole, down to its bottom row at 432.
      f.draw("AI", 0, 400);
      assertEquals(W, pixel(65, 432));
      assertEquals(K, pixel(66, 432));
   }
}
