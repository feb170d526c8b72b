package pwgk;

import java.util.Vector;

/**
 * Packs rectangular tiles onto sheets of a fixed size, in rows: each tile goes to the right of the
 * one before it, a tile that does not fit starts a new row below the tallest tile of the row, and
 * a row that does not fit starts a new sheet.
 */
public class gkTileLayout {
	public static class TileInfo {
		public Object user_data;
		public int width, height;
		public int handle_x;
		public int sheet_x, sheet_y, sheet_number;

		public TileInfo(Object user_data, int width, int height) {
			this.user_data = user_data;
			this.width = width;
			this.height = height;
		}
	}

	protected int sheet_width, sheet_height;

	public gkTileLayout(int sheet_width, int sheet_height) {
		this.sheet_width = sheet_width;
		this.sheet_height = sheet_height;
	}

	/**
	 * Places every tile, adds each to placed, and returns the number of sheets used. A tile larger
	 * than a sheet gets a sheet of its own.
	 */
	public int layout(Vector tiles, Vector placed) {
		// Placement state: current sheet, cursor within it, and the height of the tallest tile in
		// the current row.
		int sheet = 0, x = 0, y = 0, row_height = 0;
		for (int i = 0; i < tiles.size(); i++) {
			TileInfo t = (TileInfo) tiles.get(i);
			// The x > 0 check means a tile wider than the sheet never opens an empty row first. It
			// goes at x 0 and runs past the edge.
			if (x + t.width > sheet_width && x > 0) {
				// next row:
				x = 0;
				// The next row starts below the tallest tile of the finished row, not below the
				// last tile placed.
				y += row_height;
				row_height = 0;
			}
			// The y > 0 check means a tile taller than the sheet stays on a fresh sheet by itself
			// instead of opening another empty one.
			if (y + t.height > sheet_height && y > 0) {
				// next sheet:
				sheet++;
				x = 0;
				y = 0;
				row_height = 0;
			}
			t.sheet_number = sheet;
			t.sheet_x = x;
			t.sheet_y = y;
			x += t.width;
			row_height = Math.max(row_height, t.height);
			placed.add(t);
		}
		// sheet is the index of the last sheet, so the count is one more. No tiles means no
		// sheets.
		return tiles.isEmpty() ? 0 : sheet + 1;
	}
}
