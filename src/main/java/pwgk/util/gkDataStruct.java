package pwgk.util;

public class gkDataStruct {
	/**
	 * A growable list of ints.
	 */
	public static class IntVector {
		protected int[] data = new int[16];
		protected int size = 0;

		/** Grows the list to at least n entries; new entries are 0. */
		public void ensure_size(int n) {
			if (n > size) set_size(n);
		}

		/** Sets the number of entries; entries past the old size are 0. */
		public void set_size(int n) {
			if (n > data.length)
				data = java.util.Arrays.copyOf(data, Math.max(n, data.length * 2));
			// Entries left over from a larger earlier size are cleared, so growing again reads 0
			// and not old values.
			for (int i = size; i < n; i++)
				data[i] = 0;
			size = n;
		}

		/** An entry past the size reads as 0. */
		public int get(int i) {
			return i < size ? data[i] : 0;
		}

		/** Setting an entry past the size grows the list to hold it. */
		public void set(int i, int value) {
			// Setting index i makes the list at least i + 1 long, and the entries in between
			// become 0.
			ensure_size(i + 1);
			data[i] = value;
		}
	}
}
