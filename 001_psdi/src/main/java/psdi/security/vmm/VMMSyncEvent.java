package psdi.security.vmm;

import java.util.Set;

/**
 * A change of the member manager handed to the adapter: a user with the data map of its tables,
 * or a group with its data map, the map of its member table and its members' account names.
 */
public class VMMSyncEvent {

	private VMMDataMap userDataMap;
	private VMMSyncData userSyncData;
	private VMMDataMap groupDataMap;
	private VMMSyncData groupSyncData;
	private MemberDataMap groupMemberDataMap;
	private Set groupMembers;

	/**
	 * A user event leaves the group fields null, and a group event leaves the user fields null.
	 * The getters of the other kind return null.
	 */
	public VMMSyncEvent(VMMDataMap userDataMap, VMMSyncData userSyncData) {
		this.userDataMap = userDataMap;
		this.userSyncData = userSyncData;
	}

	public VMMSyncEvent(VMMDataMap groupDataMap, VMMSyncData groupSyncData, MemberDataMap groupMemberDataMap, Set groupMembers) {
		this.groupDataMap = groupDataMap;
		this.groupSyncData = groupSyncData;
		this.groupMemberDataMap = groupMemberDataMap;
		// The member set is kept as given, not copied.
		this.groupMembers = groupMembers;
	}

	public VMMDataMap getUserDataMap() {
		return userDataMap;
	}

	public VMMSyncData getUserSyncData() {
		return userSyncData;
	}

	public VMMDataMap getGroupDataMap() {
		return groupDataMap;
	}

	public VMMSyncData getGroupSyncData() {
		return groupSyncData;
	}

	public MemberDataMap getGroupMemberDataMap() {
		return groupMemberDataMap;
	}

	public Set getGroupMembers() {
		return groupMembers;
	}
}
