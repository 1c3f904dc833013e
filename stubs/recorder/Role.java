package recorder;

/**
 * The recorder's three services, one port each: live on P, playback on P+1, setup on P+2. A
 * connection's role comes from the port that accepted it; the client does not say it.
 */
public enum Role {
	LIVE(1, "live"),
	PLAYBACK(2, "playback"),
	SETUP(3, "setup");

	/** The profile number in the Sync's ProfileList option. */
	public final int profile;
	/** The role's name in the log. */
	public final String label;

	Role(int profile, String label) {
		this.profile = profile;
		this.label = label;
	}

	/** The port's distance from the live port P. */
	public int portOffset() {
		return ordinal();
	}
}
