/*
 * Sounds live in native slots addressed by int index. add_sound and add_duplicate_sound take a
 * free slot from get_available_index and fill it through set_sound or set_duplicate_sound, which
 * call the native loaders and record failures with gk.trace. The native play, pause and position
 * calls then act on the returned index.
 */
package pwgk;

public class gkAudio {
    static { System.loadLibrary("pwgk"); }

    public gkAudio() {
    }

    protected native int get_available_index();

    // unload sound:
    public native void unload_sound(int sound);

    // unload all sounds:
    public native void unload_all_sounds();

    // load and duplicate sound:
    native boolean native_set_sound(int sound, String filename, boolean repeat);
    native boolean native_set_duplicate_sound(int sound, int duplicate_source);

    // play/pause/manipulate sound:
    native void play(int sound);
    native void pause(int sound);
    native void set_position(int sound, int millisec);
    native int get_position(int sound);
    native boolean is_playing(int sound);
	native void set_repeat(int sound, boolean is_on);
    native void set_volume(int sound, double new_volume);
    native void set_pan(int sound, double new_pan);
    native void set_pitch_shift(int sound, double new_pitch_shift);

	public void stop(int sound) {
		pause(sound);
		// Rewinding after the pause makes the next play start from the beginning instead of
		// resuming.
		set_position(sound, 0);
	}

	public int add_sound(String filename, boolean repeat) {
		int sound = get_available_index();
		// On failure the caller gets -1, not the slot index.
		if (set_sound(sound, filename, repeat) == false)
			return(-1);
		return(sound);
	}

	public int add_sound(String filename) {
		return(add_sound(filename, false));
	}

	// these do the opening and loading (wrap native function)
	// returns whether succeeded (logs error message on fail.)
	public boolean set_sound(int sound, String filename, boolean repeat) {
		if (native_set_sound(sound, filename, repeat) == false) {
			// gk.trace also adds the message to the on-screen trace list.
			gk.trace("Error loading sound: " + filename);
			return(false);
		}
		return(true);
	}

	public boolean set_sound(int sound, String filename) {
		return(set_sound(sound, filename, false));
	}

	public int add_duplicate_sound(int source) {
		int sound = get_available_index();
		if (set_duplicate_sound(sound, source) == false)
			return(-1);
		return(sound);
	}

	public boolean set_duplicate_sound(int sound, int source) {
		if (native_set_duplicate_sound(sound, source) == false) {
			gk.trace("Error duplicating sound #" + source);
			return(false);
		}
		return(true);
	}
}
