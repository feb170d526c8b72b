package pwgk;

public class gkMath {
	/**
	 * The remainder of a by b, always in [0, b): -1 by 4 gives 3.
	 */
	public static double mod_non_neg(double a, double b) {
		double r = a % b;
		// Java's % takes the sign of a, so -1 % 4 is -1. Adding b gives 3.
		return (r < 0) ? r + b : r;
	}
}
