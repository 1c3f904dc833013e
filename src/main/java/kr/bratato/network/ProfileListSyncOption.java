/*
 * Decodes a profile-list sync option: a uint8 count followed by three-byte entries (type, version
 * and a backward-compatible flag). The entries are kept in a fixed array of 16 reused Profile
 * objects, which supportsProfile scans.
 */
package kr.bratato.network;

public class ProfileListSyncOption extends SyncOption {

	private final int kMaxProfileCount = 16;

	public static enum ProfileType {
		ProfileTypeUnknown,
		ProfileTypeLive,
		ProfileTypePlayback,
		ProfileTypeSetup,
		MaxProfileType
	}

	public static ProfileType ParseProfileType(int dataByte) {

		ProfileType[] allProfileTypes = ProfileType.values();

		if (0 < dataByte
				&& dataByte < ProfileType.MaxProfileType.ordinal()) {
			return allProfileTypes[dataByte];
		}

		return ProfileType.ProfileTypeUnknown;
	}

	int profileCount;
	
	public class Profile {
		
		ProfileType type;
		int version;
		boolean backwardCompatible;
	};
	
	Profile[] profiles;

	public ProfileListSyncOption() {
		
		profiles = new Profile[kMaxProfileCount];
		
		for(int i = 0; i < kMaxProfileCount; ++i) {
			profiles[i] = new Profile();
		}
	}

	public ProfileListSyncOption initWithPacket(Packet p, int length)
	{		
		initWithType(SyncOptionType.SyncOptionTypeProfileList, length);

        int count = p.getUint8();
        // Entries past 16 are still read, so the packet position ends after the whole list, but
        // they are dropped: a count of 20 consumes 60 bytes and keeps 16.
        profileCount = Math.min(count, kMaxProfileCount);
        
        for(int i = 0; i < count; ++i)
        {
        	ProfileType type = ParseProfileType(p.getUint8());
        	int version = p.getUint8();
        	boolean backwardCompatible = p.getBool();
        	
        	if (i < kMaxProfileCount)
        	{
        		profiles[i].type = type;
        		profiles[i].version = version;
        		profiles[i].backwardCompatible = backwardCompatible;
        	}
        }
		
        return this;
	}
	
	public boolean supportsProfile(ProfileType type) {
		
		// Only the first profileCount slots are checked; entries left over from an earlier
		// initWithPacket are ignored.
		for (int i = 0; i < profileCount; i++)
        {
            if (profiles[i].type == type)
                return true;
        }
		
		return false;
	}
}
