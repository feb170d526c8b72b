/*
 * Wraps a native graphics library, loaded once when the class initializes, behind int image
 * indices, primitive drawing and a clipping rectangle. The add_image and add_duplicate_image
 * methods ask the native side for an index, fill it through the matching set_image guard, then
 * raise that index's count in ref_counts. unload_image releases the native slot only when the
 * count falls to zero, and unload_all_images empties every slot and every count together. The clip
 * rectangle lives in four Java fields that each setter writes before passing the same values to
 * native_set_clip, so get_clip reports it without a native call. The convenience drawing overloads
 * truncate gkCoord values to int and pass 0 as alpha_src.
 */
package pwgk;

import pwgk.util.gkDataStruct;

public class gkGfx implements gkConstants.Gfx {

   /* Screen coordinate system (in pixels): {0,0} is top-left of screen,
   {width-1,height-1} is bottom-right. */

   public int display_width, display_height;

   /**
    * Reference count per image index, touched only by add_ref, unload_image and unload_all_images;
    * entry i is the number of add_ref calls on i minus the unload_image calls on i since the last
    * unload_all_images.
    */
   protected gkDataStruct.IntVector ref_counts
     = new gkDataStruct.IntVector();

   /* Clipping region. */

   protected int clip_x, clip_y, clip_w, clip_h;

   // Load the native library.

   static { System.loadLibrary("pwgk"); }

   //====================================================================
   // Constructor
   //====================================================================

   public gkGfx(int display_width, int display_height) {
      // clip_x and clip_y keep their default of zero, so the starting Java-side clip is the whole
      // display, the same rectangle clear_clip sets.
      this.display_width = display_width;

      this.display_height = display_height;

      // Clip region default: whole display.

      clip_w = this.display_width;

      clip_h = this.display_height;
   } /* gkGfx() */

   //-------------------------------------------------------------------
   // Native functions defined in a shared library.
   //-------------------------------------------------------------------

   public static native void capture_mouse_when_windowed
     (boolean capture);

   public static native void show_mouse(boolean show);

   public static native boolean is_fullscreen();

   public static native boolean take_screenshot(String filename);

   public static native void set_fullscreen(boolean fullscreen);

   //====================================================================
   // Image initialization, loading, and drawing.
   //====================================================================

   public static native void native_set_image(int index, int source,
                                              int u, int v,
                                              int width, int height);

   /**
    * The native_set_image overloads are picked by argument type: a source index with a u, v,
    * width, height region, a gkMetaImage, or a gkBitmap. Each public set_image wraps one of them
    * after rejecting negative indices.
    */
   protected static native void native_set_image(int index,
                                                 gkMetaImage data);

   protected static native void native_set_image(int index,
                                                 gkBitmap data);

   protected static native void native_set_duplicate_image(int index,
		                                                   int source);

   /**
    * Supplies the index that every add_* method fills and then reference-counts.
    */
   protected static native int get_available_index();

   //-------------------------------------------------------------------
   // Image loading functions.
   //-------------------------------------------------------------------

   public static native gkBitmap load_png(String filename);

   /**
    * Counterpart of load_png that takes the encoded image as a byte array instead of a file name.
    */
   public static native gkBitmap load_image(byte[] data);

   //-------------------------------------------------------------------
   // Image-drawing function(s).
   //-------------------------------------------------------------------

   protected static native void draw_scale(int index,
                                           int dest_x, int dest_y,
                                           int dest_width, int dest_height,
                                           double center_x, double center_y,
                                           int color, int flip_flags);

   protected static native void draw_rotate(int index,
                                            int dest_x, int dest_y,
                                            int center_x, int center_y,
                                            double xscale, double yscale,
                                            double angle,
                                            int color, int flip_flags);

   protected static native void draw_arbitrary(int index,
                                               int dest_x1, int dest_y1,
                                               int dest_x2, int dest_y2,
                                               int dest_x3, int dest_y3,
                                               int dest_x4, int dest_y4,
                                               int color, int flip_flags);

   //-------------------------------------------------------------------
   // Miscellaneous functions.
   //-------------------------------------------------------------------

   protected static native void native_unload_image(int index);

   protected static native void native_unload_all_images();

   public static native void set_alpha_src(int index, int alpha_src);

   public static native void set_uv(int index,
            float u1, float v1, float u2, float v2);

   //-------------------------------------------------------------------
   // Primitive drawing functions like lines, rectangles, etc.
   //-------------------------------------------------------------------

   public static native void line(int x1, int y1, int x2, int y2,
            int color, int alpha_src);

   public static native void rect_fill(int dest_x, int dest_y,
            int dest_width, int dest_height,
            int color, int alpha_src);

   public static native void quad_fill(int corner_x1, int corner_y1,
            int corner_x2, int corner_y2,
            int corner_x3, int corner_y3,
            int corner_x4, int corner_y4,
            int color, int alpha_src);

   //====================================================================
   // Retrieve an image that is already loaded.
   //====================================================================

   public native gkBitmap get_bitmap(int index);

   public native gkBitmap backbuffer_to_bitmap();

   //====================================================================
   // Manipulate clipping rectangle.
   //====================================================================

   /* Simple setting, no interaction with gkRects. */

   public native void native_set_clip(int x, int y, int w, int h);

   //-------------------------------------------------------------------
   // Stencil mode functions.
   //-------------------------------------------------------------------

   public native void stencil_clear();

   public native void stencil_mode_disable();

   public native void stencil_mode_add();

   public native void stencil_mode_subtract();

   public native void stencil_mode_inside();

   public native void stencil_mode_outside();

   /* Select the stencil mask used by the stencil operations. */

   public native void set_stencil_mask(int index);

   //====================================================================
   // Public API for loading an image.
   //====================================================================

   public void set_image(int index, int source,
                         int u, int v, int width, int height) {
      // A negative index or source makes the call a silent no-op: no native call and no error.
      if (index < 0 || source < 0) return;

      native_set_image(index, source, u, v, width, height);
   }

   public void set_image(int index, gkMetaImage data) {
      if (index < 0) return;

      native_set_image(index, data);
   }

   public void set_image(int index, gkBitmap data) {
      if (index < 0) return;

      native_set_image(index, data);
   }

   public void set_duplicate_image(int index, int source) {
      if (index < 0 || source < 0) return;

      native_set_duplicate_image(index, source);
   }

   public int add_image(int source, int u, int v, int width, int height) {
      // The slot is filled before its count is raised; an index with no earlier references ends
      // with a count of one, so a single matching unload_image releases it.
      int index = get_available_index();

      set_image(index, source, u, v, width, height);

      add_ref(index);

      return index;
   }

   public int add_image(gkMetaImage data) {
      int index = get_available_index();

      set_image(index, data);

      add_ref(index);

      return index;
   }

   public int add_image(gkBitmap data) {
      int index = get_available_index();

      set_image(index, data);

      add_ref(index);

      return index;
   }

   public int add_duplicate_image(int source) {
      int index = get_available_index();

      // The copy gets its own index and its own count, so unloading the copy decrements only its
      // entry, not the entry of source.
      set_duplicate_image(index, source);

      add_ref(index);

      return index;
   }

   public void add_ref(int index) {
      // Asks the vector to hold at least index + 1 entries before reading slot index, so an index
      // past its current end can still be counted.
      ref_counts.ensure_size(index + 1);

      ref_counts.set(index, ref_counts.get(index) + 1);
   }

   public void unload_image(int index) {
      // Unlike add_ref, this path does not grow the vector, so index should already have been
      // counted by add_ref.
      int old_count = ref_counts.get(index);

      old_count--;

      ref_counts.set(index, old_count);

      // Only the call that brings the count to exactly zero frees the native slot; after two
      // add_ref calls, the first unload leaves 1 and the second frees the image.
      if (old_count == 0)
         native_unload_image(index);
   }

   public void unload_all_images() {
      native_unload_all_images();

      // Dropping every count keeps the Java bookkeeping in step with the native side, which was
      // just emptied.
      ref_counts.set_size(0);
   }

   //====================================================================
   // Primitive drawing functions:
   //
   // -rect_frame(): frame rectangle.
   // -rect_fill(): draw a filled rectangle.
   // -line(): draw a line.
   //
   // Convenience functions that map to the rect_* functions:
   //
   //  -cls(): clear screen to the given color.
   //====================================================================

   public void rect_frame(int x1, int y1, int width, int height, int color) {
      // Corners are inclusive: x1 = 5 with width = 10 gives x3 = 14, so the frame spans exactly 10
      // columns.
      int x3 = x1 + (width - 1);

      int y3 = y1 + (height - 1);

      // Edges run top, right, bottom, left, each starting where the previous one ended; with width
      // or height of 1, opposite edges fall on the same line.
      line(x1, y1, x3, y1, color);

      line(x3, y1, x3, y3, color);

      line(x3, y3, x1, y3, color);

      line(x1, y3, x1, y1, color);
   }

   public void rect_frame(gkCoord top_left, gkCoord size, int color) {
	   rect_frame((int)top_left.get_x(), (int)top_left.get_y(), (int)size.get_x(), (int)size.get_y(),color);
   }

   public void rect_frame(gkRect rect, int color) {
	   rect_frame(rect.get_top_left(), rect.get_size(), color);
   }

   //====================================================================

   /* Frequently needed: clear the screen. */

   public void cls(int color) {
      rect_fill(0, 0, display_width, display_height, color, 0);
   }

   //====================================================================

   public void line(int x1, int y1, int x2, int y2, int color) {
      line(x1, y1, x2, y2, color, 0);
   }

   public void line(gkCoord start, gkCoord end, int color) {
      // Reads the protected gkCoord fields directly; the int casts truncate toward zero, so 3.9
      // becomes 3 and -0.5 becomes 0.
      line((int) start.x, (int) start.y, (int) end.x, (int) end.y, color);
   }

   //====================================================================
   // Draw connected lines through the points.
   //====================================================================

   public void polyline(gkCoord[] points, int color) {
      // Draws points.length - 1 segments; an array of zero or one point draws nothing.
      for (int i = 1; i < points.length; i++)
         line(points[i-1], points[i], color);
   }

   //====================================================================
   // Draw a polygon using polyline() and connecting the last point/first
   // points.
   //====================================================================

   public void polygon(gkCoord[] points, int color) {
      polyline(points, color);

      // Needs at least one point, since the last element is read here; with one point the closing
      // segment starts and ends at that point.
      gkCoord last  = points[points.length - 1];
      gkCoord first = points[0];

      line((int) last.x, (int) last.y,
           (int) first.x, (int) first.y, color);
   }

   //====================================================================
   // Fill the rectangle
   //   (dest_x, dest_y)-(dest_x + dest_width, dest_y + dest_height).
   //====================================================================

   public void rect_fill(int x, int y, int width, int height, int color) {
      rect_fill(x, y, width, height, color, 0);
   }

   public void rect_fill(gkCoord top_left, gkCoord size, int color) {
      rect_fill((int)top_left.get_x(), (int)top_left.get_y(), (int)size.get_x(), (int)size.get_y(),color);
   }

   public void rect_fill(gkRect rect, int color) {
      rect_fill(rect.get_top_left(), rect.get_size(), color);
   }

   public void quad_fill(int corner_x1, int corner_y1, int corner_x2, int corner_y2,
	                     int corner_x3, int corner_y3, int corner_x4, int corner_y4,
	                     int color) {
      quad_fill(corner_x1, corner_y1, corner_x2, corner_y2,
                corner_x3, corner_y3, corner_x4, corner_y4,
                color, 0);
   }

   //====================================================================
   // Set the clipping rectangle and return the previous one.
   //====================================================================

   public gkRect set_clip(int clip_x, int clip_y, int clip_w, int clip_h) {
      // The previous clip is captured before the fields change so it can be returned; passing that
      // rectangle to set_clip(gkRect) restores it.
      gkRect old_clip = get_clip();

      this.clip_x = clip_x;

      this.clip_y = clip_y;

      this.clip_w = clip_w;

      this.clip_h = clip_h;

      native_set_clip(clip_x, clip_y, clip_w, clip_h);

      return old_clip;
   }

   public gkRect set_clip(gkRect rect) {
	   // The gkRect corner and size are truncated to int before reaching the field-setting
	   // overload.
	   return set_clip((int)rect.get_x1(), (int)rect.get_y1(), (int)rect.get_width(), (int)rect.get_height());
   }

   // Reset the clipping region to the whole display.

   public void clear_clip() {
      // Same rectangle the constructor leaves in the fields, but here it is also sent to the
      // native clip.
      clip_x = 0;

      clip_y = 0;

      clip_w = display_width;

      clip_h = display_height;

      native_set_clip(clip_x, clip_y, clip_w, clip_h);
   }

   // Intersect the clipping region with the passed rectangle and return
   // the previous clipping region. If the resulting width or height is
   // negative, it is set to zero.

   public gkRect intersect_clip(int isec_x, int isec_y, int isec_w, int isec_h) {
      // Built from the fields before they are overwritten below; the set_clip call at the end
      // would return a rectangle already holding the new values, so its result is ignored.
      gkRect old_clip = new gkRect(clip_x, clip_y, clip_w, clip_h);

      /* Compute clip_BR_x and clip_BR_y. */

      int clip_BR_x = clip_x + clip_w - 1;

      // Bottom-right corners are inclusive: a clip of (0, 0, 640, 480) gives (639, 479).
      int clip_BR_y = clip_y + clip_h - 1;

      /* Compute isec_BR_x and isec_BR_y. */

      int isec_BR_x = isec_x + isec_w - 1;

      int isec_BR_y = isec_y + isec_h - 1;

      /* Set clip_x and clip_y, and the bottom-right corner. */

      if (isec_x > clip_x) clip_x = isec_x;

      // Keeps the larger left and top edges and the smaller right and bottom edges. A clip of (0,
      // 0, 640, 480) with isec (600, 400, 100, 100) gives corners (600, 400) and (639, 479), so
      // width 40 and height 80.
      if (isec_BR_x < clip_BR_x)
         clip_BR_x = isec_BR_x;

      if (isec_y > clip_y) clip_y = isec_y;

      if (isec_BR_y < clip_BR_y)
         clip_BR_y = isec_BR_y;

      /* Set clip_w and clip_h. */

      clip_w = clip_BR_x - clip_x + 1;

      // Disjoint rectangles give a negative span: clip (0, 0, 10, 10) with isec (20, 0, 5, 5)
      // yields 9 - 20 + 1 = -10, clamped to 0, while clip_x stays at 20.
      if (clip_w < 0)
         clip_w = 0;

      clip_h = clip_BR_y - clip_y + 1;

      if (clip_h < 0)
         clip_h = 0;

      // Writes the same values back through set_clip so the native clip is updated as well.
      set_clip(clip_x, clip_y, clip_w, clip_h);

      return old_clip;
   }

   public gkRect intersect_clip(gkRect rect) {
      return intersect_clip((int)rect.get_x1(), (int)rect.get_y1(), (int)rect.get_width(), (int)rect.get_height());
   }

   //=================================================================
   // Accessors
   //=================================================================

   public gkRect get_clip() {
      // Each call builds a new gkRect from the int fields, so changing the returned rectangle does
      // not alter the clip; only the setters do.
      return new gkRect(clip_x, clip_y, clip_w, clip_h);
   }

}
