import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one Player. The owner supplies the volume applied after realize.
 */
final class SoundClip  {
	// Data members
	
	int type; // 1 = melody, 0 = effect
	
	int mimeIndex; // file format
	int clipIndex;
	private boolean playing; // in play loop
	private int loopCount;
	
	Player player;

	private final SoundManager owner;

	// Constructor(s)
	SoundClip(SoundManager owner, int type, int clipIndex, int loopCount) {
		this.owner = owner;
		this.type = type;
		this.clipIndex = clipIndex;
		this.loopCount = loopCount;
		// Player.setLoopCount rejects 0, so 0 is turned into -1, which loops indefinitely.
		if (this.loopCount == 0) {
			this.loopCount = -1;
		}
	}

	
	// Set the volume
	final void setVolume(int level) {
		if (player != null) {
			try {
				((VolumeControl) player.getControl("VolumeControl"))
						.setLevel(level);
				Thread.yield();
			

			} catch (Exception ex) {
			}
		}
	}
	
	// Start the clip
	final boolean start() {
		// Prepare the clip
				int state = 0;
				try {
					state = player.getState();
				} catch (Exception e) {
				}

				// Only mime indexes 0 to 2 are realized and prefetched here. Index 3 relies on
				// start() doing both implicitly.
				prepare:
				switch (mimeIndex) {
				case 0: // x-wav
				case 1: // midi
				case 2: // mpeg
					switch (state) {
					case Player.UNREALIZED:
						try {
							player.realize();
							while (player.getState() != Player.REALIZED) {
								Thread.yield();
							}
						} catch (Exception e) {
						}
						// Applied after realize because controls are unavailable on an unrealized
						// player.
						setVolume(owner.volume);
						break;
					// An already realized player still falls through to prefetch.
					case Player.REALIZED:
						break;
					default:
						// already prefetched or in another state: skip prefetching
						break prepare;
					}
					try {
						player.prefetch();
						while (player.getState() != Player.PREFETCHED) {
							Thread.yield();
						}
					} catch (Exception e) {
					}

					break;
				}
		

			// Set sound file and number of times to loop
			try {
				player.setLoopCount(loopCount);
			} catch (Exception e) {
			}

			// Rewind to beginning
			try {
				player.setMediaTime(0);
			} catch (Exception e) {
			}

			// Start the audio
			try {
				player.start();
				Thread.yield();
				// Read by SoundManager.playClip to space out effects.
				SoundManager.lastStartTime = System.currentTimeMillis();
				
				
			} catch (Exception e) {
				return false;
			}

		return true;
	}

	// Stop the clip
	final boolean stop() {
		try {
			if (player != null) {
				player.stop();
				Thread.yield();
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	// Release system resources associated with this players
	final void release() {
		if (player != null) {
			try {
				player.deallocate();
				Thread.yield();
			} catch (Exception e) {
			}
			try {
				player.close();
				Thread.yield();
			} catch (Exception e) {
			}
			
		}
	}

	// Get running state
	final boolean isPlaying() {
		// Only the STARTED state counts, so a player that finished its loops reports false.
		playing = false;
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					playing = true;
				}
			} catch (Exception ex) {
			}
		}

		return playing;
	}
};
