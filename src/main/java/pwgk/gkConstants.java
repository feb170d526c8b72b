package pwgk;

/**
 * Groups of engine constants, implemented by the classes that use them. No line reads a constant
 * from them yet, so the groups are empty.
 */
public interface gkConstants {
	/**
	 * Each group is its own interface, so a class implements only the groups it uses.
	 */
	public interface Gfx { }
	public interface Keys { }
	public interface GUI { }
}
