package pwgk;

import java.util.Vector;

// The gkFont class supports fixed-width and variable-width font
// bitmaps, with an optional transparent outline around each
// character. Characters are laid out horizontally in character-code
// order. Fixed-width: every character is the bitmap width divided by
// the number of characters. Variable-width: in the top row of the
// bitmap, each character is marked by a run of pixels of one color,
// and the characters are one pixel shorter than the bitmap height.

// Each character is trimmed of its transparent edges and packed into
// one or more tile sheets. All-transparent characters get no image.

public class gkFont {

   /**
    * Indexed by character code masked to 0..255. A null entry means the character is not drawn,
    * though its width still advances the pen.
    */
   protected gkImage[] letters = new gkImage[256];

   protected int[] widths = new int[256];

   /* Per-character drawing offsets. */

   protected int[] handle_x = new int[256], handle_y = new int[256];

   protected int height;

   /**
    * Passed to each letter image as its color at draw time.
    */
   protected int cur_color = -1;

   protected double scale = 1;

   //====================================================================
   // Constructors.
   //====================================================================

   public gkFont(gkFont other) {
      for (int i = 0; i < 256; i++) {
         // Shallow copy: both fonts share the same gkImage objects.
         letters[i]  = other.letters[i];

         widths[i]   = other.widths[i];

         handle_x[i] = other.handle_x[i];

         handle_y[i] = other.handle_y[i];
      }

      height = other.height;

      cur_color = other.cur_color;

      scale = other.scale;
   }

   //====================================================================

   public gkFont(String filename, boolean var_width)
     { this(filename, var_width, false, 32, 126); }

   public gkFont(String filename, boolean var_width, boolean outlined)
     { this(filename, var_width, outlined, 32, 126); }

   public gkFont(String filename, boolean var_width, boolean outlined,
                 int begin_char, int end_char) {
      load(filename, var_width, outlined, begin_char, end_char);
   }

   //====================================================================
   // Loading and processing.
   //====================================================================

   public void load(String filename, boolean variable_width,
                    boolean outlined, int begin_char, int end_char) {
      gkBitmap all_chars = new gkBitmap(filename);

      // This check can never succeed after a constructor call; a load failure has to surface from
      // the gkBitmap constructor itself.
      if (all_chars == null)
         throw new RuntimeException("gkFont.load(): unable to load " + filename);

      load(all_chars, variable_width, outlined, begin_char, end_char);
   }

   //====================================================================

   public void load(gkBitmap font_bitmap, boolean variable_width,
                    boolean outlined, int begin_char, int end_char) {
      // Counts both ends inclusively: 32..126 gives 95 characters.
      int num_visible_chars = end_char - begin_char + 1;

      // Holder for all the character bitmaps.

      Vector char_bitmaps = new Vector();

      // If variable_width is true, cut the image on the borders
      // between the characters: divide the image where it changes
      // color. If variable_width is false, just assume all the
      // characters are the same width.

      if (variable_width) {
         // All chars in this font have the same height. Height is
         // 1 less than source bitmap's height.

         height = font_bitmap.height - 1;

         int this_col = 0;

         // Stops at end_char or at the bitmap edge, whichever comes first. Leftover markers or
         // leftover characters are ignored.
         int char_number = begin_char;

         while (char_number <= end_char
            && this_col < font_bitmap.width) {
            /* The character starts at the current column. */

            int start_col = this_col;

            // Only row 0 is read here, since the data index equals the column for y=0. A run of
            // one color in that row marks one character.
            int start_color = font_bitmap.data[start_col];

            /* Scan for the end of the run of this color. */

            int end_col = start_col + 1;

            // The run ends at the first change of color. Two neighbouring characters that share a
            // marker color would merge into one.
            while (end_col < font_bitmap.width
               && font_bitmap.data[end_col] == start_color) {
               end_col++;
            }

            /* Cut the subbitmap. */

            gkBitmap char_bitmap
               = new gkBitmap(font_bitmap, start_col, 1,
                              end_col - start_col, height);

            char_bitmaps.add(char_bitmap);

            /* Save the width of the character. */

            widths[char_number] = end_col - start_col;

            /* Move to the next char. */

            char_number++;

            this_col = end_col;
         } // while char_number
      }

      else { /* Otherwise, use fixed width. */
         /* All chars in this font have the same dimensions. Source
            bitmap's height is the same as desired char height. */

         height = font_bitmap.height;

         // Integer division: leftover columns on the right are dropped. A 950-pixel-wide strip of
         // 95 characters gives 10 pixels each.
         int char_width = font_bitmap.width / num_visible_chars;

         int this_col = 0;

         for (int i = begin_char; i <= end_char; i++) {
            // Cut the subbitmap.

            gkBitmap char_bitmap
                  = new gkBitmap(font_bitmap, this_col, 0,
            		         char_width, height);

            char_bitmaps.add(char_bitmap);

            widths[i] = char_width;

            this_col += char_width;
         } // for i
      } // fixed width

      process(char_bitmaps, begin_char, outlined);

      // Note: we do NOT set scale to 1 here! gkFont.set_scale()
      // can be used before load() or after load(), but before
      // draw().

   } // load()

   //====================================================================
   // Actual drawing. Scale is taken care of here, so
   // client code doesn't need to worry about it.
   //====================================================================

   // Draw a string at (x, y). Newline characters start a new line.

   public void draw(String str, int dest_x, int dest_y) {
      int left_x = dest_x;

      /* Draw all the characters. */

      for (int i = 0; i < str.length(); i++) {
         /* Get the character's code so it can be used as an index
            into the array of gkImages. */

         int code = str.charAt(i) & 0xFF;

         /* Draw the character if it has an image. */

         if (letters[code] != null) {
            // The color is written into the shared letter image right before drawing. Copies of
            // this font that share images will all see whichever color was set last.
            letters[code].color = cur_color;

            letters[code].draw(dest_x, dest_y, scale);
         }

         /* Advance drawing position by the character's width. */

         dest_x += (int) (widths[code] * scale);

         /* Handle newlines. */

         if (code == '\n') {
            dest_x = left_x;

            dest_y += (int) (height * scale);
         }
      } // for the i index
   }

   public void draw(String str, gkCoord dest) {
	  draw (str, (int)dest.get_x(), (int)dest.get_y());
   }

   // Draw the string text horizontally centered at (center_x,
   // top_y).

   public void draw_center(String str, int center_x, int top_y) {
      // Uses get_width, which sums all widths including any newlines, so centering only suits
      // single-line strings.
      draw(str, center_x - get_width(str) / 2, top_y);
   }

   public void draw_center(String str, gkCoord top_center) {
      draw_center(str, (int)top_center.get_x(), (int)top_center.get_y());
   }

   // Draw the string horizontally right-aligned at (area_x +
   // area_width, area_y).

   public void draw_right(String str, int area_x, int area_y,
		   		          int area_width) {

      draw(str, area_x + area_width - get_width(str), area_y);
   }

   public void draw_right(String str, gkCoord area_topleft, int area_width) {
      draw_right(str, (int)area_topleft.get_x(), (int)area_topleft.get_y(), area_width);
   }

   //====================================================================
   // Utility routines.
   //====================================================================

   public void set_color(int in_color) { cur_color = in_color; }

   public void set_scale(double in_scale) { scale = in_scale; }

   public double get_scale() { return scale; }

   //====================================================================

   public int get_height() {
      return (int) (height * scale);
   }

   //====================================================================

   public int get_width(String str) {
      int str_width = 0;

      for (int i = 0; i < str.length(); i++) {
         // The widths are summed before scaling, which can differ by a pixel from the sum of
         // per-character draw advances.
         str_width += widths[str.charAt(i) & 0xff];
      }

      return (int) (str_width * scale);
   }

   //====================================================================

   public int get_width(char c) {
      return (int) (widths[c & 0xff] * scale);
   }

   //====================================================================
   // Protected internal helpers.
   //====================================================================

   // The elements in this Vector are gkBitmaps.

   protected void process(Vector<Object> char_bitmaps, int begin_char, boolean outlined) {
      /* First clip away the transparent lines around each character.
         After clip_empty_edges(), char_bitmaps.get(i) will either
         contain a clipped gkBitmap, or it will contain null. */

      /* clip_empty_edges() sets -handle_{x,y} to the offset from the
         upper-left of the original gkBitmap to the upper-left of the
         trimmed gkBitmap. */

      for (int i = 0; i < char_bitmaps.size(); i++) {
         /* Trim empty edges. */

         gkBitmap char_bitmap
           = clip_empty_edges((gkBitmap) char_bitmaps.get(i),
                              i + begin_char);

         int char_number = i + begin_char;

         /* Add 1-pixel border if using outlined font. */

         if (char_bitmap != null && outlined) {
            // The outline adds one pixel on each side, so the handle moves one pixel further to
            // keep the glyph in place.
            char_bitmap.add_transparent_outline();

            handle_x[char_number]++;

            handle_y[char_number]++;
         }

         /* Characters with no visible pixels get no image. */

         if (char_bitmap == null) letters[char_number] = null;

         /* Save trimmed bitmap for later. */

         char_bitmaps.set(i, char_bitmap);
      }

      //=================================================================
      // Tile the characters into one or more square sheets.
      //=================================================================

      Vector tile_infos = new Vector();

      /* Convert trimmed bitmaps to a list of TileInfo structures. */

      for (int i = 0; i < char_bitmaps.size(); i++) {
         if (char_bitmaps.get(i) == null) continue;

         gkBitmap c = (gkBitmap) char_bitmaps.get(i);

         gkTileLayout.TileInfo t = new gkTileLayout.TileInfo(c, c.width, c.height);

         /* Set info.handle_x to the real character number, so the
          gkImage constructing loop can easily find the correct
          character position/size data. */

         t.handle_x = i + begin_char;

         tile_infos.add(t);
      }

      // Scan through tile_infos list and see what size bitmap would
      // be most efficient for this font. Cost is (size^2 *
      // num_bitmaps).

      /* Try 64x64. */

      Vector test_tiles = new Vector();

      test_tiles.clear();

      gkTileLayout test_layout = new gkTileLayout(64, 64);

      // A layout run is used only to count sheets. Cost is the total sheet area, for example 3
      // sheets of 64 = 12288 against 1 sheet of 128 = 16384.
      int sheets_64 = test_layout.layout(tile_infos, test_tiles);

      /* Try 128x128. */

      test_tiles.clear();

      test_layout = new gkTileLayout(128, 128);

      int sheets_128 = test_layout.layout(tile_infos, test_tiles);

      /* Try 256x256. */

      test_tiles.clear();

      test_layout = new gkTileLayout(256, 256);

      int sheets_256 = test_layout.layout(tile_infos, test_tiles);

      /* Costs: */

      int cost_64  = sheets_64 * 64 * 64;

      int cost_128 = sheets_128 * 128 * 128;

      int cost_256 = sheets_256 * 256 * 256;

      /* Find lowest. */

      int sheet_size = 64;

      // On a tie the smaller size wins, because the comparisons are strict.
      if (cost_128 < cost_64 &&
          cost_128 < cost_256) {
         sheet_size = 128;
      }

      else if (cost_256 < cost_64) {
         sheet_size = 256;
      }

      // Do the actual tiling for sheet_size.

      test_tiles.clear();

      test_layout = new gkTileLayout(sheet_size,
                                            sheet_size);

      // The tiles are laid out again at the chosen size, so sheet_x, sheet_y and sheet_number
      // match that layout.
      int num_sheets = test_layout.layout(tile_infos, test_tiles);

      gkBitmap[] tile_sheets = new gkBitmap[num_sheets];

      for (int i = 0; i < tile_sheets.length; i++) {
         tile_sheets[i] = new gkBitmap(sheet_size, sheet_size);
      }

      /* Do the drawing using the temporary position/sheet numbers. */

      for (int i = 0; i < tile_infos.size(); i++) {
         gkTileLayout.TileInfo t
        	 = (gkTileLayout.TileInfo) tile_infos.get(i);

         gkBitmap c = (gkBitmap) t.user_data;

         int sheet_x = t.sheet_x;

         int sheet_y = t.sheet_y;

         // The final argument false is passed on to gkBitmap.draw for every glyph copy.
         tile_sheets[t.sheet_number].draw(c, sheet_x, sheet_y, false);
      }

      /* Wrap each sheet with a gkImage. */

      gkImage[] images = new gkImage[num_sheets];

      for (int i = 0; i < tile_sheets.length; i++) {
         images[i] = new gkImage(tile_sheets[i]);
      }

      /* Set letter metadata. */

      for (int i = 0; i < tile_infos.size(); i++) {
         gkTileLayout.TileInfo t
        	 = (gkTileLayout.TileInfo) tile_infos.get(i);

         int char_number = t.handle_x;

         /* Construct sub-gkImage for each character. */

         letters[char_number]
            = new gkImage(images[t.sheet_number],
                                    t.sheet_x, t.sheet_y,
                                    t.width, t.height);

         // The handle is the negated trim offset plus any outline shift, so the glyph lands where
         // it sat in the untrimmed cell.
         letters[char_number].set_handle(handle_x[char_number],
                                         handle_y[char_number]);

         /* Fonts without an outline use point filtering. */

         if (!outlined)
            letters[char_number].set_point_filter(true);
      } // for letters
   }

   // Trim off the transparent border around the bitmap. If EVERY
   // pixel is transparent, return null.

   protected gkBitmap clip_empty_edges (gkBitmap bitmap, int char_number) {
      /* If empty lines at top of image == image height, then
         character is all transparent. */

      int top_lines = num_empty_top_lines(bitmap);

      // If the whole glyph is transparent, the other three scans are skipped, since each would
      // return the full size.
      if (top_lines == bitmap.height) return null;

      /* No: there was at least one non-transparent pixel. */

      int left_lines     = num_empty_left_lines(bitmap);

      int bottom_lines   = num_empty_bottom_lines(bitmap);

      int right_lines    = num_empty_right_lines(bitmap);

      /* Set character handles to the negated offsets of the trimmed
         area. */

      handle_x[char_number] = -left_lines;

      handle_y[char_number] = -top_lines;

      /* Return sub-gkBitmap containing only the non-transparent bits.
         These offsets MUST match those for handle_x/y which are set
         above. */

      return new gkBitmap(bitmap, left_lines, top_lines,
                                    bitmap.width  - left_lines - right_lines,
                                    bitmap.height - top_lines  - bottom_lines);
   } // clip_empty_edges.

   //====================================================================
   // Helpers for clip_empty_edges().
   //====================================================================

   protected int num_empty_top_lines (gkBitmap bitmap) {
      /* Search image data forward starting at 1st pixel (0,0) for
         the first pixel with nonzero alpha. */

      int i = 0;

      for (int y = 0; y < bitmap.height; y++) {
         for (int x = 0; x < bitmap.width; x++) {
            // A pixel counts as visible when its top alpha byte is nonzero; the RGB bits are
            // ignored.
            if ((bitmap.data[i++] & 0xFF000000) != 0) return y;
         }
      }

      /* There were no non-transparent pixels. */

      return bitmap.height;
   } // num_empty_top_lines().

   protected int num_empty_bottom_lines (gkBitmap bitmap) {
      /* Search image data backward starting at last pixel in image
         data (width-1, height-1) for the first pixel with nonzero
         alpha. */

      int i = bitmap.width * bitmap.height;

      for (int y = 0; y < bitmap.height; y++) {
         for (int x = 0; x < bitmap.width; x++) {
            if ((bitmap.data[--i] & 0xFF000000) != 0) return y;
         }
      }

      /* There were no non-transparent pixels. */

      return bitmap.height;
   } // num_empty_bottom_lines.

   protected int num_empty_left_lines (gkBitmap bitmap) {
      int i = 0;

      // Stepping by the width walks down one column.
      int stride = bitmap.width;

      for (int x = 0; x < bitmap.width; x++) {
         int ix = i++;

         for (int y = 0; y < bitmap.height; y++) {
            if ((bitmap.data[ix] & 0xFF000000) != 0) return x;

            ix += stride;
         }
      }

      /* There were no non-transparent pixels. */

      return bitmap.width;
   } // num_empty_left_lines().

   protected int num_empty_right_lines (gkBitmap bitmap) {
      // Starts at the last column and moves left.
      int row = bitmap.width;

      int stride = bitmap.width;

      for (int x = 0; x < bitmap.width; x++) {
         int ix = --row;

         for (int y = 0; y < bitmap.height; y++) {
            if ((bitmap.data[ix] & 0xFF000000) != 0) return x;

            ix += stride;
         }
      }

      /* There were no non-transparent pixels. */

      return bitmap.width;
   } // num_empty_right_lines.

} // End class gkFont.
