import java.util.Vector;

import javax.microedition.media.Manager;

/**
 * Tracks active clips. While running is false the manager is paused and nothing new starts.
 */
final class SoundManager extends GameContext {
	/**
	 * Collection of currently active clip threads
	 */
	private Vector activeClips = new Vector(); // active SoundClip's

	/**
	 * Clips queued to play on the next frame
	 */
	Vector queuedClips = new Vector(); // queued SoundClip's


	/**
	 * The number of sound clips
	 */
	private int clipCount;

	/**
	 * Volume setting. Range 0 to 100.
	 */
	public int volume = 60;

	/**
	 * Running state. True if not paused.
	 */
	public boolean running;

	/**
	 * Time when audio clip was last started.
	 */
	public static long lastStartTime; // forced spacing b/w clips

	/**
	 * Sound resource ids
	 */
	private int[] clipIds;

	/**
	 * Flag indicating if mixing is supported.
	 */
	private boolean mixingSupported;

	// Detect mixing support and store the clip resource ids
	public final boolean load(int[] resourceIds) {
		// Determine if mixing is supported
		String soundProp = System.getProperty("supports.mixing");
		// If the property is absent, mixingSupported keeps its previous value, which starts as
		// false.
		if (soundProp != null) {
			mixingSupported = soundProp.toLowerCase().equals("true");
		}

		// Keep the clip resource ids
		clipIds = resourceIds;
		// SoundRegistry.register() must run first. Loading fails if the id count differs from the
		// number of registered sounds.
		clipCount =SoundRegistry.soundNames.size();
		if (clipCount != clipIds.length) {
			return false;
		}

		// Empty vectors
		queuedClips.removeAllElements();
		activeClips.removeAllElements();

		return true;
	}

	// Create a player for the clip
	private boolean createPlayer(SoundClip clip) {
		try {
			// Get clip's path from resource collection
			int i = clip.clipIndex;
			if (i < 0 || i >= clipCount) {
				return false;
			}
			String path;
			if ((path = SoundRegistry.getSoundPath(clipIds[i])) == null) {
				return false;
			}

			// Construct the player
			String mime;
			// Takes the lower-cased text after the last dot. Anything other than mid, midi or mp3
			// keeps mimeIndex 0. For example, "/line.mp3" gives "audio/mpeg".
			mime = path.toLowerCase().substring(path.lastIndexOf('.') + 1);
			if (mime.compareTo("mid") == 0 || mime.compareTo("midi") == 0) {
				clip.mimeIndex = 1;
			}
			if (mime.compareTo("mp3") == 0) {
				clip.mimeIndex = 2;
			}
			final String[] mimes = { "x-wav", "midi", "mpeg", "amr" };
			mime = "audio/" + mimes[clip.mimeIndex];

			clip.player = Manager.createPlayer(DeviceInfo.loadResource(path),
					mime);

			

		}

		catch (Exception e) {
			
			
			// Any failure, including an unregistered id, leaves the player null.
			return false;
		}

		return true;
	}

	// Play audio clip as a melody with the given loop count.
	public final boolean playLoop(int clipIndex, int loopCount) {
		if (clipIndex >= 0 && clipIndex < clipCount) {
			return playClip(new SoundClip(this, 1, clipIndex, loopCount));
		}
		return false;
	}

	// Play audio clip once as an effect.
	public final boolean playEffect(int clipIndex) {
		if (clipIndex >= 0 && clipIndex < clipCount) {
			return playClip(new SoundClip(this, 0, clipIndex, 1));
		}
		return false;
	}

	// Create and start clip
	final boolean playClip(SoundClip newClip) {
		if (running) {
			SoundClip lastClip = null;

			// Stop any stopped, release any unused, null out any that are null
			for (int i = activeClips.size() - 1; i >= 0; i--) {
				SoundClip clip = (SoundClip) activeClips.elementAt(i);
				if (clip != null) {
					if (clip.isPlaying()) {
						continue;
					}

					clip.stop();
					clip.release();
				}

				activeClips.removeElementAt(i);
			}

			// Retrieve the clip playing most recently, if one exists
			if (activeClips.size() > 0) {
				lastClip = (SoundClip) activeClips.lastElement();
			}

			// Test if this new effect was just playing
			if (newClip.type == 0 && lastClip != null) {
				// An effect is refused within 200 ms of the last start, or within 500 ms if it is
				// the same clip as the newest active one. A repeat after 300 ms is refused; a
				// different clip after 300 ms plays.
				long interval = GameView.currentTime() - lastStartTime;
				long threshold = 200;

				// Compare times
				if (lastClip.clipIndex == newClip.clipIndex) {
					threshold = 500;
				}

				// Don't start if played recently.
				if (interval < threshold) {
					return false;
				}
			}

			// With mixing
			if (mixingSupported) {
				// Purge last instance of melodies
				if (newClip.type == 1) {
					// Only the most recent active instance of the same melody is released.
					int clipIndex = newClip.clipIndex;
					SoundClip clip = null;
					for (int i = activeClips.size() - 1; i >= 0; i--) {
						clip = (SoundClip) activeClips.elementAt(i);
						if (clip.clipIndex == clipIndex) {
							break;
						}
						clip = null;
					}

					// Stop the previous background melody clip
					if (clip != null) {
						releaseClip(clip);
					}
				}

				// Stop first sound effect(s) if MAX_CONCURRENT_SOUNDS are
				// playing
				for (int i = 0; i < activeClips.size(); i++) {
					// Caps active clips at 4, releasing the oldest effects first. i-- compensates
					// for the removal. Melodies are never released here, so more than 4 can
					// remain.
					if (activeClips.size() < /* MAX_CONCURRENT_SOUNDS */4) {
						break;
					}

					// Stop effects
					SoundClip clip = (SoundClip) activeClips.elementAt(i);
					if (clip.type == 0) {
						if (releaseClip(clip)) {
							i--;
						}
					}
				}
			} else if (lastClip != null) { // Without mixing
				// Without mixing, the newest surviving clip is released before the new one starts.
				releaseClip(lastClip);
			}

			// Create and start a new clip
			createPlayer(newClip);
			if (newClip.start()) {
				activeClips.addElement(newClip);
				return true;
			}
			newClip.release();
		} else if (newClip.type == 1) {
			activeClips.removeAllElements();
			activeClips.addElement(newClip);
		}
		return false;
	}

	// Release a stopped clip
	private boolean releaseClip(SoundClip clip) {

		// Does nothing while paused or before a player exists, and returns false. The effect cap
		// loop relies on this to decide whether to step back.
		if (!(running && clip.player != null)) {

			return false;
		}
		clip.stop();
		clip.release();
		activeClips.removeElement(clip);

		return true;
	}

	// Mutator for volume
	public final void setVolume(int newVolume) {
		// Set attribute
		volume = newVolume;

		// Account for bounds
		if (volume < 0) {
			// Clamped to 0..100; for example, 150 becomes 100.
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
		}

		// Set volume for active audio objects
		for (int i = activeClips.size() - 1; i >= 0; i--) {
			((SoundClip) activeClips.elementAt(i)).setVolume(volume);
		}
	}

	// Reset the sound system
	public final void clear() {
		stopAll();
		activeClips.removeAllElements();
		queuedClips.removeAllElements();
	}

	// Stop all audio clip threads
	final void stopAll() {
		SoundClip clip;
		// Stops and releases players but leaves the list intact; callers clear it.
		for (int i = activeClips.size() - 1; i >= 0; i--) {
			clip = (SoundClip) activeClips.elementAt(i);
			clip.stop();
			clip.release();
		}
	}

	// Pause or resume all clip threads
	public final void toggle() {
		// Stop active clips
		if (running) {
			// Stop before flipping the flag. resume() must run after running is true, because
			// playClip only starts clips while running.
			stopAll();
		}

		// Toggle running flag
		running = !running;

		// Resume clip thread execution
		if (running) {
			resume();
		}
	}

	// Resume audio thread object execution
	final void resume() {
		boolean hasMelody = false;
		SoundClip newClip = null;

		// Retrieve melody clip
		for (int i = activeClips.size() - 1; !hasMelody && i >= 0; i--) {
			newClip = (SoundClip) activeClips.elementAt(i);
			if ((newClip.type == 1)) {
				hasMelody = true;
			}
		}

		// Stop all current clips & reset collection
		stopAll();
		activeClips.removeAllElements();

		// Recreate melody clip (if one existed)
		if (hasMelody) {
			// Reuses the clip object. Its old player was released, and playClip creates a new one.
			playClip(newClip);
		}
	}

};
