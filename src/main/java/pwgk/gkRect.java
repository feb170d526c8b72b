/*
 * Holds a rectangle as four doubles and returns its corner and its size, each as a new gkCoord
 * built on every call, so changing one does not move the rectangle.
 */
package pwgk;

/**
 * A rectangle given by its top-left corner and its size.
 */
public class gkRect {
	protected double x1, y1, width, height;

	public gkRect(double x1, double y1, double width, double height) {
		this.x1 = x1;
		this.y1 = y1;
		this.width = width;
		this.height = height;
	}

	public double get_x1() { return x1; }
	public double get_y1() { return y1; }
	public double get_width() { return width; }
	public double get_height() { return height; }
	public gkCoord get_top_left() { return new gkCoord(x1, y1); }
	public gkCoord get_size() { return new gkCoord(width, height); }
}
