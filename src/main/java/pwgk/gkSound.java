package pwgk;

/**
 * One sound loaded through gk.audio. A sound that failed to load has the slot -1, on which every
 * call does nothing.
 */
public class gkSound {
	protected int sound;
	/** The volume last set, from 0 to 1. */
	public double volume = 1;

	public gkSound(String filename, boolean repeat) {
		// add_sound gives -1 on failure. That slot is kept and passed to every later call.
		sound = gk.audio.add_sound(filename, repeat);
	}

	public void set_repeat(boolean on) { gk.audio.set_repeat(sound, on); }

	public void set_volume(double v) {
		// volume is stored even for a sound that failed to load, so it always reads back the last
		// value set.
		volume = v;
		gk.audio.set_volume(sound, v);
	}

	public boolean is_playing() { return gk.audio.is_playing(sound); }

	public void play() { gk.audio.play(sound); }

	public void play(double v) {
		set_volume(v);
		play();
	}

	public void stop() { gk.audio.stop(sound); }
}
