package pwgk;

public class gkBitmap {

    /**
     * Entry (x<<8)+y holds x*y/255 for x and y in 0..255, e.g. x=128, y=255 gives 128.
     */
    protected static short[] trans_table = new short[256*256];
    static {
    	int i = 0;
    	for (int x = 0; x < 256; x++) {
    		for (int y = 0; y < 256; y++) {
				trans_table[i++] = (short)((x*y)/255);  // Precompute transparency.
    		}
    	}
    }

    // Quick lookup of difference * alpha / 255 (sign preserved):
	protected static int lookup_transparency_offset(int difference, int alpha) {
		return((difference >= 0) ? 
				trans_table[((   difference )<<8) + alpha]  // Either diff * alpha, or
				:
				- trans_table[((- difference )<<8) + alpha] // - (- diff * alpha)
				);
	}

	public int width;
	public int height;
	public int[] data;

	public static gkBitmap create(String filename) {
		gkBitmap bitmap = gk.gfx.load_png(filename);
		if (bitmap == null) {
			gk.trace("Unable to load image: " + filename);
		}
		return(bitmap);
	}

	public gkBitmap(int w, int h) {
		width = w;
		height = h;
		data = new int[width*height];
	}

	public gkBitmap(gkBitmap source) {
		width = source.width;
		height = source.height;
		int x = width*height;
		data = new int[x];
		while (x-- > 0) {
			data[x] = source.data[x];
		}
	}

	/**
	 * Copies the region (x, y, w, h) of source. set() clips it to the source, so the result can be
	 * smaller than w by h.
	 */
	public gkBitmap(gkBitmap source, int x, int y, int w, int h) {
		this(w, h);
		this.set(source, x, y, w, h);
	}
    
	/**
	 * If the load fails, width and height stay 0 and data stays null.
	 */
	public gkBitmap(String filename) {
		gkBitmap bitmap = create(filename);
		if (bitmap == null) {
			return;
		}
		width = bitmap.width;
		height = bitmap.height;
		data = bitmap.data;
	}

	/**
	 * Clips the region to the source, resizing this bitmap if the size changes, then copies it row
	 * by row. A region lying wholly outside the source gives a negative w or h.
	 */
	public void set(gkBitmap source, int x, int y, int w, int h) {
		// limit selection to source bounds:
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if ((x + w) > source.width)
			w = source.width - x;
		if ((y + h) > source.height)
			h = source.height - y;
		// reallocate image if necessary:
		if ((w != width) || (h != height)) {
			width = w;
			height = h;
			data = new int[width*height];
		}
		// copy subimage:
		int source_p = (y * source.width) + x;	// source pixel.
		int destination_p = 0;					// destination pixel.
		// Once a row of w pixels is copied, adding this moves source_p to the same column on the
		// next source row.
		int source_right_edge = source.width - w;
		
		for (int yi = h; yi-- > 0; ) {
			for (int xi = w; xi-- > 0; ) {
				data[destination_p++] = source.data[source_p++];
			}
			source_p += source_right_edge;
		}
	}

	public void cls(int color) {
		int p_left = width*height; // copy up until pixel zero.
        while (p_left-- > 0)
            data[p_left] = color;
    }

	public void cls_preserve_alpha(int color) {
		int p_left = width*height; // copy up until pixel zero.
		int C = color & 0x00FFFFFF;
        while (p_left-- > 0) {
            data[p_left] &= 0xFF000000; // reset color (preserve alpha)
            data[p_left] |= C;          // assign rgb-components
		}
    }
    
    /**
     * An alpha given in the low byte, such as 0x80, is shifted up to 0x80000000. A value whose low
     * byte is 0 is used as it stands.
     */
    public void cls_preserve_color(int alpha) {
    	int a = alpha;
    	if ((a & 0x000000FF) != 0)
    		a <<= 24;
		int p_left = width*height;
        while (p_left-- > 0) {
            data[p_left] &= 0x00FFFFFF; // reset alpha (preserve color)
            data[p_left] |= a;          // assign alpha-components
		}
    }

    /**
     * Copies or alpha-blends source onto this bitmap at (px, py), clipping to this bitmap. Only
     * the top and left edges move the source start (xs, ys).
     */
    public void draw(gkBitmap source, int px, int py, boolean transparent) {
        // 1. Generate destination region & its edges:
    	int xs = 0, ys = 0, xi = px, yi = py, // destination region < px, py, px + source.width - 1, py + source.height - 1 >
    	    xt = px + source.width - 1;
    	int yt = py + source.height - 1;

        // 2. Evaluate region against bitmap bounds:
        if (xi < 0) {
            xs += -xi;
            xi = 0;
        }
        if (xt >= width)
            xt = width - 1;
        
        if (yi < 0) {
        	ys += -yi;
        	yi = 0;
        }
        if (yt >= height)
        	yt = height - 1;

        // 3. Clip Region against bitmap bounds:
        if ((xi>xt)||(yi>yt)) {
            return; // EXIT. (completely clipped.)
        }

        // 4a. Compute initial data offsets:
        int si = (ys * source.width) + xs; // source pixel.
        int di = (yi * width) + xi; // destination pixel.

        // 4b. New width, height, and iteration variables:
        int w = (xt-xi)+1;
        int h = (yt-yi)+1;

        yi = h;
        int p;

        // 4c. Blend with the source alpha if 'transparent', otherwise copy:
        if (transparent) {

            while (yi-- > 0) {
                p = si;
                xi = w;
                while (xi-- > 0) {
                    
                    int sP = source.data[p++];
                    int alpha = (sP>>24) & 0x000000FF;
                    if (alpha == 0xFF) {
                    	data[di++] = sP; // Faster through-copy.
                    }
                    else {

                        // Get source components:
                        int sR = (sP>>16)&0x000000FF,
                            sG = (sP>>8)&0x000000FF,
                            sB = (sP>>0)&0x000000FF;

                        // Get destination components:
                        int dP = data[di],
                            dA = (dP>>24)&0x000000FF,
                            dR = (dP>>16)&0x000000FF,
                            dG = (dP>>8)&0x000000FF,
                            dB = (dP>>0)&0x000000FF;

						// transparency:
						dR += lookup_transparency_offset(sR - dR, alpha);
						dG += lookup_transparency_offset(sG - dG, alpha);
						dB += lookup_transparency_offset(sB - dB, alpha);

						// alpha:
						alpha = dA + lookup_transparency_offset(255 - dA, alpha);

                        // generate new color combination:
                        dP = ((alpha)<<24) | (dR<<16) | (dG<<8) | dB;

                        data[di++] = dP;         // plot transparent pixel.
                    }
                }
                // skip the rest of the row (to right of image):
                si += source.width;
                di += width - w;
            }
            
        }
        else {

			while (yi-- > 0) {
				p = si;
				xi = w; // x-iterate
				while (xi-- > 0) {
					data[di++] = source.data[p++];
				}
				// skip the rest of the row (to right of image):
				si += source.width;
				di += width - w;
			}
        }

    }

    /**
     * Writes only the bits of source chosen by the channels mask, keeping the other bits of the
     * destination. For example 0xFF000000 copies only alpha.
     */
    public void draw_channel(gkBitmap source, int px, int py, int channels) {
    	
        // 1. Generate destination region & its edges:
        // destination region < px, py, px + source.width - 1, py + source.height - 1 >
        int xi = px, xt = px + source.width - 1,
            yi = py, yt = py + source.height - 1;

        // 2. Evaluate region against bitmap bounds:
        // xs/ys are always the inner points of the source region:
        int xs = 0,
            ys = 0;

        if (xi < 0) {
            xs += -xi;
            xi = 0;
        }

        if (xt >= width)
        	xt = width - 1;

        if (yi < 0) {
            ys += -yi;
            yi = 0;
        }

        if (yt >= height)
        	yt = height - 1;

        // 3. Clip Region against bitmap bounds:
        if ((xi>xt)||(yi>yt))
            return; // EXIT. (completely clipped.)

        // setup indices:
        int p;
        int si = (ys * source.width) + xs, // source pixel.
            di = (yi * width) + xi, // destination pixel.
            di_right_edge;

        // 4. Copy only the bits set in 'channels' from the source:
        {

            // New width, height, and iteration variables:
            int w = (xt-xi)+1;
            int h = (yt-yi)+1;
            int not_mask = ~channels;

            di_right_edge = width - w;

            for (yi = h; yi-- > 0;) {
                p = si;
                for (xi = w; xi-- > 0;) {
                	int sP = source.data[p++] & channels;
                	int dP = data[di] & not_mask;
                	data[di++] = sP | dP;
                }
                // skip the rest of the row (to right of image):
                si += source.width;
                di += di_right_edge;
            }

        }

    }

    /**
     * Fills the rectangle, clipped to the bitmap. With transparent set and alpha below 0xFF, it
     * blends toward the color's rgb by a/255; at full alpha it writes the color as is.
     */
    public void rect_fill(int rx, int ry, int rw, int rh, int color, boolean transparent) {

        // destination region <rx, ry, rx + rw - 1, ry + rh - 1 >
        int     xi = rx,
                xt = rx + rw - 1,
                yi = ry,
                yt = ry + rh - 1;

        if (xi < 0)
            xi = 0;

        if (xt >= width)
        	xt = width - 1;

        if (yi < 0)
            yi = 0;

        if (yt >= height)
        	yt = height - 1;

        // 2. Check for a fully clipped region:
        if ((xi>xt)||(yi>yt))
            return; // exit.

        // 3. Get color components if blending:
        // Note: No premultiplication is done.
        int r = 0, g = 0, b = 0, a = 0;
         if (transparent) {
        	 a = (color >> 24) & 0xFF;
        	 r = (color >> 16) & 0xFF;
        	 g = (color >> 8) & 0xFF;
             b = (color >> 0) & 0xFF;
         }
         
         // Prepare iteration:
         int p;
         int di = (yi * width) + xi; // destination pixel.
        
        int w = (xt-xi)+1;
        yi = (yt-yi)+1;
        
        if (transparent) {

            while (yi-- > 0) {
                p = di;
                xi = w; // x-iterate
                // alpha?
                if (a != 0xFF) {

                    while (xi-- > 0) {
                        // Get destination components:
                        int d = data[p];        // RGB components of destination pixel.
                        int _a = (d >> 24) & 0xFF; // Alpha of destination.
                        int _r = (d >> 16) & 0xFF;
                        int _g = (d >> 8) & 0xFF;
                        int _b = (d >> 0) & 0xFF;

                        // transparency:
                        _r += lookup_transparency_offset(r - _r, a);
                        _g += lookup_transparency_offset(g - _g, a);
                        _b += lookup_transparency_offset(b - _b, a);

                        // alpha:
                        _a += lookup_transparency_offset(255 - _a, a);

                        data[p++] = (_a<<24) | (_r<<16) | (_g<<8) | _b;
                    }

                } else {
                    while (xi-- > 0) {
                        data[p++] = color;
                    }
                }

                // next row:
                di += width;
            }

        } else {

            while (yi-- > 0) {

                p = di;
                xi = w;
                while (xi-- > 0) {
                	data[p++] = color;
                }

                di += width; // skip the rest of the row (to right of image):
            }

        }

    }

    /**
     * The left and right sides skip the top and bottom rows so no corner pixel is blended twice.
     * If rh is 1 the top and bottom are the same row.
     */
    public void rect_frame(int rx, int ry, int rw, int rh, int color, boolean transparent) {

        this.rect_fill(rx,ry,rw, 1,color,transparent); // top.
        this.rect_fill(rx,ry+rh-1,rw,1,color,transparent); // bottom.
        this.rect_fill(rx,ry+1,1,rh-2,color,transparent); // left.
        this.rect_fill(rx+rw-1,ry+1,1,rh-2,color,transparent); // right.

    }

	/**
	 * Fills with colours blended from the four corners: each row goes from a left-edge colour to a
	 * right-edge colour, and both edges move from their top to their bottom corner. The steps are
	 * worked out over the whole clipped size w by h, so clipping squeezes the gradient into what
	 * is drawn.
	 */
	public void gradient_fill(int rx, int ry, int rw, int rh, int top_left, int top_right, int bottom_right, int bottom_left, boolean is_transparent) {

        // destination region < rx, ry, rx + rw - 1, ry + rh - 1 >, normalized:
        int rx_end = rx + rw - 1;
        int ry_end = ry + rh - 1;
        if (rx_end < rx) {
            int swap = rx_end;
            rx_end = rx;
            rx = swap;
        }
        if (ry_end < ry) {
            int swap = ry_end;
            ry_end = ry;
            ry = swap;
        }

        // Calculate clip amounts against bitmap bounds:
        int clip_left = 0,
            clip_right = 0,
            clip_top = 0,
            clip_bottom = 0;
        int min_x = 0,
            min_y = 0,
            max_x = width - 1,
            max_y = height - 1;

        if (rx < min_x)
            clip_left = min_x - rx;
        if (rx_end > max_x)
            clip_right = rx_end - max_x;
        if (ry < min_y)
            clip_top = min_y - ry;
        if (ry_end > max_y)
            clip_bottom = ry_end - max_y;

        int xi = rx + clip_left,
            xt = rx_end - clip_right,
            yi = ry + clip_top,
            yt = ry_end - clip_bottom;

        if ((xt < xi) || (yt < yi)) {
            return; // EXIT
        }

        int w = xt - xi + 1;
        int h = yt - yi + 1;
        if ((w < 1) || (h < 1)) {
            return;
        }

        // left edge color components (start at top-left):
        float left_a = (top_left >> 24) & 0xFF,
              left_r = (top_left >> 16) & 0xFF,
              left_g = (top_left >> 8) & 0xFF,
              left_b = top_left & 0xFF;

        // right edge color components (start at top-right):
        float right_a = (top_right >> 24) & 0xFF,
              right_r = (top_right >> 16) & 0xFF,
              right_g = (top_right >> 8) & 0xFF,
              right_b = top_right & 0xFF;

        // vertical steps of both edges (toward the bottom corners):
        float left_a_step = ((bottom_left >> 24) & 0xFF) - left_a,
              left_r_step = ((bottom_left >> 16) & 0xFF) - left_r,
              left_g_step = ((bottom_left >> 8) & 0xFF) - left_g,
              left_b_step = (bottom_left & 0xFF) - left_b;

        float right_a_step = ((bottom_right >> 24) & 0xFF) - right_a,
              right_r_step = ((bottom_right >> 16) & 0xFF) - right_r,
              right_g_step = ((bottom_right >> 8) & 0xFF) - right_g,
              right_b_step = (bottom_right & 0xFF) - right_b;

        // Each step is split over h-1 rows so the last row lands exactly on the bottom corners.
        // For example going 0 to 255 over 6 rows gives 51 per row. With one row the whole
        // difference is kept as the step, but it is never applied.
        if (h > 1) {
            float rows = h - 1;
            left_a_step /= rows;
            left_r_step /= rows;
            left_g_step /= rows;
            left_b_step /= rows;
            right_a_step /= rows;
            right_r_step /= rows;
            right_g_step /= rows;
            right_b_step /= rows;
        }

        int di = (yi * width) + xi; // destination pixel.
        int di_right_edge = width - w;

        for (int y = yi; y <= yt; y++) {

            // interpolate horizontally from the left edge to the right edge:
            float a = left_a,
                  r = left_r,
                  g = left_g,
                  b = left_b;
            float a_step = right_a - left_a,
                  r_step = right_r - left_r,
                  g_step = right_g - left_g,
                  b_step = right_b - left_b;
            if (w > 1) {
                float columns = w - 1;
                a_step /= columns;
                r_step /= columns;
                g_step /= columns;
                b_step /= columns;
            }

            if (is_transparent) {
                for (int x = xi; x <= xt; x++) {
                    int sA = (int) a,
                        sR = (int) r,
                        sG = (int) g,
                        sB = (int) b;

                    int dP = data[di];
                    int dR = (dP & 0xFF0000) >> 16;
                    dR += lookup_transparency_offset(sR - dR, sA);
                    int dG = (dP & 0xFF00) >> 8;
                    dG += lookup_transparency_offset(sG - dG, sA);
                    int dB = dP & 0xFF;
                    dB += lookup_transparency_offset(sB - dB, sA);
                    int dA = ((dP >> 24) & 0xFF) + lookup_transparency_offset(255 - ((dP >> 24) & 0xFF), sA);

                    data[di++] = (dA << 24) | (dR << 16) | (dG << 8) | dB;
                    a += a_step;
                    r += r_step;
                    g += g_step;
                    b += b_step;
                }
            } else {
                for (int x = xi; x <= xt; x++) {
                    data[di++] = ((int) a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
                    a += a_step;
                    r += r_step;
                    g += g_step;
                    b += b_step;
                }
            }

            // next row:
            di += di_right_edge;
            left_a += left_a_step;
            left_r += left_r_step;
            left_g += left_g_step;
            left_b += left_b_step;
            right_a += right_a_step;
            right_r += right_r_step;
            right_g += right_g_step;
            right_b += right_b_step;
        }

    }

	/**
	 * Sets alpha to the average of r, g and b, keeping the colour. For example (30, 60, 90) gives
	 * alpha 60.
	 */
	public void gray_to_alpha() {
		int p_left = width*height;
		while (p_left-- > 0) {
			int c = data[p_left];
			// average of the rgb-components becomes the alpha:
			int gray = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
			data[p_left] &= 0x00FFFFFF;
			data[p_left] |= gray << 24;
		}
	}

	/**
	 * Adds one pixel on each side. The image is drawn blended at the four diagonal offsets and the
	 * centre, then all alpha is cleared, then the original alpha is put back at (1, 1). The
	 * outline pixels end up with colour but alpha 0.
	 */
	public void add_transparent_outline() {
        gkBitmap outlined = new gkBitmap(width + 2, height + 2);
        // smear the image over its one-pixel neighbourhood:
		outlined.draw(this, 0, 0, true);
		outlined.draw(this, 2, 0, true);
		outlined.draw(this, 2, 2, true);
		outlined.draw(this, 0, 2, true);
		outlined.draw(this, 1, 1, true);
		// clear the alpha of the whole image:
		outlined.cls_preserve_color(0);
		// then channel in the original alpha:
		outlined.draw_channel(this, 1, 1, 0xFF000000); // only bring in alpha.
		this.width = outlined.width;
		this.height = outlined.height;
		this.data = outlined.data;
	}

	/**
	 * Tiles are width/tile_columns by height/tile_rows pixels, rounded down. For example 100
	 * columns split into 3 gives tiles 33 wide, and the last pixel column is unused. They are
	 * stored row by row.
	 */
	public gkBitmap[] split_into_tiles(int tile_columns, int tile_rows) {
		gkBitmap[] bitmaps = new gkBitmap[tile_columns * tile_rows];
		int tile_width = width / tile_columns;
		int tile_height = height / tile_rows;

		int q = 0;
		for (int y = 0; y < tile_rows; y++) {
			for (int x = 0; x < tile_columns; x++) {
				bitmaps[q] = new gkBitmap(this, x*tile_width, y*tile_height, tile_width, tile_height);
				q++;
			}
		}

		return(bitmaps);
	}

}
