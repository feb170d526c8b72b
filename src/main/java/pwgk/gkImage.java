/*
 * Wraps a slot in the gk.gfx image store, identified by index, with -1 meaning no slot. Pixels
 * arrive from a bitmap (padded to power-of-two texture sizes), from a region of another image or
 * from a gkMetaImage. The draw methods hand index, color, flags, handle and angle to gk.gfx. Every
 * draw call returns early until a slot exists. Composite cuts a bitmap into tiles and replays them
 * as layers, and Group applies one setting to many images.
 */
package pwgk;

import java.util.Vector;

public class gkImage implements gkConstants.Gfx {
	/**
	 * Read only by the no-arg constructor, so changing it affects images created afterwards;
	 * existing images keep their bit 4.
	 */
	protected static boolean point_filter_policy = false;
	public static void set_point_filter_policy(boolean b) { point_filter_policy = b; }

	/**
	 * Returns null when the bitmap cannot be created, whereas the String constructor still returns
	 * an object whose index stays -1.
	 */
	public static gkImage create(String fname) {
		gkBitmap b = gkBitmap.create(fname);
		if (b == null) return null;
		return new gkImage(b);
	}

	public gkImage() {
		set_point_filter(gkImage.point_filter_policy);
	}

	public gkImage(String fname) {
		this();
		gkBitmap b = gkBitmap.create(fname);
		if (b != null) set(b);
	}

	/**
	 * Copying other.flags replaces the point-filter bit that this() just set from the policy.
	 */
	public gkImage(gkImage other) {
		this();
		index = gk.gfx.add_duplicate_image(other.index);
		width = other.width;
		height = other.height;
		x_handle = other.x_handle;
		y_handle = other.y_handle;
		color = other.color;
		flags = other.flags;
		angle_rads = other.angle_rads;
	}

	public gkImage(gkBitmap bmp) {
		this();
		set(bmp);
	}

	public gkImage(gkImage other, int x, int y, int w, int h) {
		this();
		set(other, x, y, w, h);
	}

	public gkImage(gkMetaImage other) {
		this();
		set(other);
	}

	public boolean load(String fname) {
		gkBitmap b = gkBitmap.create(fname);
		if (b == null) return false;
		set(b);
		return true;
	}

	/**
	 * Does nothing if other has no slot; otherwise reuses this slot or allocates one, and the
	 * image takes the region's size w by h.
	 */
	public void set(gkImage other, int x, int y, int w, int h) {
		if (other == null || !other.exists()) return;
		if (index == -1) index = gk.gfx.add_image(other.index, x,y,w,h);
		else gk.gfx.set_image(index, other.index, x,y,w,h);
		this.width = w;
		this.height = h;
	}

	public void set(gkBitmap b) {
		// texture size rounded up to powers of two
		int texture_width = 1;
		int texture_height = 1;
		while (texture_width < b.width) texture_width <<= 1;
		while (texture_height < b.height) texture_height <<= 1;
		this.width = b.width;
		this.height = b.height;
		if (texture_width == b.width && texture_height == b.height) {
			if (index == -1) index = gk.gfx.add_image(b);
			else gk.gfx.set_image(index, b);
		} else {
			gkBitmap new_b = new gkBitmap(texture_width, texture_height);
			new_b.draw(b, 0,0, false);
			if (index == -1) index = gk.gfx.add_image(new_b);
			else gk.gfx.set_image(index, new_b);
			// Points the slot at its own top-left width-by-height region, so the padding pixels
			// are never drawn while width and height keep the bitmap's real size.
			gk.gfx.set_image(index, index, 0,0,this.width, this.height);
		}
	}

	public void set(gkMetaImage other) {
		if (index == -1) index = gk.gfx.add_image(other);
		else gk.gfx.set_image(index, other);
		// The size comes from the meta image's render size, not from any bitmap.
		this.width = other.get_render_width();
		this.height = other.get_render_height();
	}

	public gkBitmap to_bitmap() {
		if (index == -1) return null;
		return gk.gfx.get_bitmap(index);
	}

	public boolean exists() { return index != -1; }

	public void unload() {
		if (index != -1)
			gk.gfx.unload_image(index);
		// Resetting to -1 means a second unload or the later finalize releases nothing, and all
		// draws then return early.
		index = -1;
	}

	protected void finalize() { unload(); }

	/**
	 * Tiles are row-major, tile (x,y) at ret[y*columns+x]. Integer division drops the remainder:
	 * 100 wide in 3 columns gives 33-pixel tiles, so the last column is in no tile. Zero columns
	 * or rows throw ArithmeticException.
	 */
	public gkImage[] split_into_tiles(int columns, int rows) {
		gkImage[] ret = new gkImage[columns * rows];
		int tile_width = width / columns;
		int tile_height = height / rows;
		int i = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				ret[i] = new gkImage(this, x * tile_width, y * tile_height, tile_width, tile_height);
				// The region constructor copies no drawing state, so color, flags and angle are
				// copied here; handles start at 0.
				ret[i].color = this.color;
				ret[i].flags = this.flags;
				ret[i].angle_rads = this.angle_rads;
				i++;
			}
		}
		return ret;
	}

	public void set_alpha_source(gkImage other) {
		if (index == -1 || other.index == -1) return;
		gk.gfx.set_alpha_src(index, other.index);
	}

	public void set_uv(float u1, float v1, float u2, float v2) {
		if (index == -1) return;
		gk.gfx.set_uv(index, u1, v1, u2, v2);
	}

	// placement bits: 1 = middle x, 2 = right, 4 = middle y, 8 = bottom
	public void set_handle(int placement) {
		// Bit 1 wins over 2 and bit 4 over 8. Example on 64x32 with placement 9: x = 32, y = 31.
		// Halves stay fractional, so width 5 with bit 1 gives 2.5.
		double x = 0;
		double y = 0;
		double w = width;
		double h = height;
		if ((placement & 1) != 0) x += w / 2;
		else if ((placement & 2)  != 0) x += w - 1;
		if ((placement & 4) != 0) y += h / 2;
		else if ((placement & 8) != 0) y += h - 1;
		x_handle = x;
		y_handle = y;
	}

	public void set_handle(double x, double y) {
		x_handle = x;
		y_handle = y;
	}

	public void set_handle(gkCoord h) {
		x_handle = h.x;
		y_handle = h.y;
	}

	// flag bits: 1 = hflip, 2 = vflip, 4 = point filter, 8 = fixed color, 0x30 = render mode
	public void set_point_filter(boolean mode) {
		if (mode) flags |= 4;
		else flags &= ~4;
	}

	public void set_fixed_color(boolean mode) {
		if (mode) flags |= 8;
		else flags &= ~8;
	}

	public void set_hflip(boolean mode) {
		if (mode) flags |= 1;
		else flags &= ~1;
	}

	public void set_vflip(boolean mode) {
		if (mode) flags |= 2;
		else flags &= ~2;
	}

	public void set_modulate() {
		// The render mode is a two-bit field, so it is cleared before one value is ORed in;
		// modulate is the zero value.
		flags &= ~0x30;
		flags |= 0;
	}

	public void set_brighten() {
		flags &= ~0x30;
		flags |= 0x10;
	}

	public void set_darken() {
		flags &= ~0x30;
		flags |= 0x20;
	}

	public void set_overexpose() {
		flags &= ~0x30;
		flags |= 0x30;
	}

	public void set_radians(double r) { angle_rads = r; }
	public void set_degrees(double d) { angle_rads = Math.toRadians(d); }

	public void set_color(int c) { color = c; }

	public void set_alpha(int c) {
		// A value with a nonzero low byte is treated as 0..255 and shifted into the top byte (0x80
		// becomes 0x80000000); otherwise it is ORed in unchanged.
		if ((c & 0xFF) != 0) c <<= 24;
		color &= 0x00FFFFFF;
		color |= c;
	}

	public void set_rgb(int c) {
		color &= 0xFF000000;
		color |= c & 0x00FFFFFF;
	}

	public void draw(int x, int y) { draw(x, y, width, height); }
	public void draw(gkCoord c) { draw((int)Math.floor(c.x), (int)Math.floor(c.y), width, height); }

	/**
	 * The scaled size is truncated: width 10 at factor 1.25 draws 12 wide.
	 */
	public void draw(int x, int y, double factor) { draw(x, y, (int)(width * factor), (int)(height * factor)); }

	public void draw_scale(gkCoord c, double factor) { draw((int)Math.floor(c.x), (int)Math.floor(c.y), (int)(width * factor), (int)(height * factor)); }

	public void draw_scale(int x, int y, double factor_x, double factor_y) { draw(x, y, (int)(width * factor_x), (int)(height * factor_y)); }

	public void draw_scale(gkCoord c, gkCoord factor) { draw((int)Math.floor(c.x), (int)Math.floor(c.y), (int)(width * factor.x), (int)(height * factor.y)); }

	/**
	 * Flips travel as negative sizes. The rotated path gets scale factors w/width, -1.0 for a
	 * flipped unscaled image, and handles truncated to int; the unrotated path keeps them as
	 * doubles.
	 */
	public void draw(int x, int y, int w, int h) {
		if (index == -1) return;
		if ((flags & 1) != 0) w = -w;
		if ((flags & 2) != 0) h = -h;
		if (angle_rads != 0) gk.gfx.draw_rotate(index, x, y, (int) x_handle, (int) y_handle,
			(double) w / width, (double) h / height, angle_rads, color, flags);
		else gk.gfx.draw_scale(index, x, y, w, h, x_handle, y_handle, color, flags);
	}

	public void draw(gkCoord c, gkCoord s) { draw((int)Math.floor(c.x), (int)Math.floor(c.y), (int)s.x, (int)s.y); }

	/**
	 * The four corners are used as given; handle, angle and flip sizes are not applied, though
	 * flags still pass through.
	 */
	public void draw(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		if (index == -1) return;
		gk.gfx.draw_arbitrary(index, x1,y1,x2,y2,x3,y3,x4,y4, color, flags);
	}

	public void draw(gkCoord c1, gkCoord c2, gkCoord c3, gkCoord c4) {
		if (index == -1) return;
		// Math.floor rounds negative coordinates down, so -0.5 gives -1 where an int cast would
		// give 0.
		gk.gfx.draw_arbitrary(index,
			(int)Math.floor(c1.x),
			(int)Math.floor(c1.y),
			(int)Math.floor(c2.x),
			(int)Math.floor(c2.y),
			(int)Math.floor(c3.x),
			(int)Math.floor(c3.y),
			(int)Math.floor(c4.x),
			(int)Math.floor(c4.y),
			color,
			flags);
	}

	/**
	 * -1 means no slot; exists, unload and every draw test for it.
	 */
	public int index = -1;
	public int width;
	public int height;
	/**
	 * Alpha is the top byte and RGB the low 24 bits, as set_alpha and set_rgb split it; the
	 * default is opaque white.
	 */
	public int color = 0xFFFFFFFF;
	public int flags;
	public double x_handle;
	public double y_handle;
	public double angle_rads;

	/**
	 * Stores layers and, when rendered, draws each one in insertion order at its stored position
	 * through the ordinary image draw.
	 */
	public static class Composite implements gkMetaImage {
		public static abstract class Layer { abstract void draw(); }
		public static class ImageLayer extends Layer {
			public int x;
			public int y;
			public gkImage img;
			public ImageLayer(gkImage img, int x, int y) { this.img = img; this.x = x; this.y = y; }
			@Override
			public void draw() { img.draw(x,y); }
		}

		public Composite(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * If the bitmap cannot be loaded, the size stays 0 by 0 and there are no layers.
		 */
		public Composite(String fname) {
			gkBitmap b = gkBitmap.create(fname);
			if (b != null) break_apart(b);
		}

		public Composite(gkBitmap b) {
			break_apart(b);
		}

		/**
		 * Passes this composite to the gkMetaImage constructor, which gives it its own slot sized
		 * by get_render_width and get_render_height.
		 */
		public gkImage to_image() { return new gkImage(this); }

		// splits the bitmap into tiles of at most 256x256
		public void break_apart(gkBitmap b) {
			width = b.width;
			height = b.height;
			for (int y = 0; y < b.height; y += 256) {
				for (int x = 0; x < b.width; x += 256) {
					int w = b.width - x;
					int h = b.height - y;
					if (w > 256) w = 256;
					if (h > 256) h = 256;
					gkBitmap new_b = new gkBitmap(b, x,y, w,h);
					gkImage new_img = new gkImage(new_b);
					new_img.set_point_filter(true);
					draw(new_img, x, y);
				}
			}
		}

		public void draw(gkImage img, int x, int y) {
			layers.add(new ImageLayer(img, x, y));
		}

		public int get_render_width() { return width; }
		public int get_render_height() { return height; }
		public void render(gkRenderTransform transform) {
			for (int i = 0; i < layers.size(); i++)
				((Layer) layers.get(i)).draw();
		}

		public int width; 
		public int height; 

		/**
		 * render casts every element to Layer, so anything else added here throws
		 * ClassCastException.
		 */
		public Vector<Object> layers = new Vector<Object>(); 
	}

	/**
	 * Chained setters return this. Holding an image does not own it: clear drops images without
	 * unloading them, and unload releases them while keeping them listed.
	 */
	public static class Group {
		public Group() { }

		public gkImage add(gkImage img) {
			images.add(img);
			return img;
		}

		public gkImage add(String fname) {
			gkImage ret = new gkImage(fname);
			add(ret);
			return ret;
		}

		public gkImage[] add(gkImage[] imgs) {
			for (int i = 0; i < imgs.length; i++) images.add(imgs[i]);
			return imgs;
		}

		public void add(Group g) {
			for (int i = 0; i < g.size(); i++) images.add(g.get(i));
		}

		public int size() { return images.size(); }
		public gkImage get(int i) { return (gkImage) images.get(i); }

		public gkImage remove(int index) { return (gkImage) images.remove(index); }
		/**
		 * Removes the first reference-equal entry, since gkImage does not override equals, and
		 * returns the argument even when it was absent.
		 */
		public gkImage remove(gkImage img) {
			images.remove(img);
			return img;
		}

		public Group clear() {
			images.clear();
			return this;
		}

		public Group unload() {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).unload();
			return this;
		}

		public Group set_alpha(int alpha) {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).set_alpha(alpha);
			return this;
		}

		public Group set_rgb(int color) {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).set_rgb(color);
			return this;
		}

		public Group set_radians(double r) {
			// Writes the field directly, with the same effect as each image's set_radians.
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).angle_rads = r;
			return this;
		}

		public Group set_degrees(double d) {
			set_radians(Math.toRadians(d));
			return this;
		}

		public Group add_radians(double r) {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).angle_rads += r;
			return this;
		}

		public Group add_degrees(double d) {
			add_radians(Math.toRadians(d));
			return this;
		}

		/**
		 * ORs bits in rather than replacing them, so set_flags(0x10) on an image in mode 0x20
		 * yields 0x30; use clear_flags(0x30) first to change the render mode.
		 */
		public Group set_flags(int flags) {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).flags |= flags;
			return this;
		}

		public Group clear_flags(int flags) {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).flags &= ~flags;
			return this;
		}

		public Group set_handle(int placement) {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).set_handle(placement);
			return this;
		}

		public Group set_handle(int x, int y) {
			for (int i = 0; i < images.size(); i++)
				((gkImage) images.get(i)).set_handle(x, y);
			return this;
		}

		public Vector<Object> images = new Vector<Object>(); 
	}
}
