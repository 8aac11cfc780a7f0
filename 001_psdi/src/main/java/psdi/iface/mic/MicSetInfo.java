package psdi.iface.mic;

import psdi.iface.mos.MosDetailInfo;

/**
 * One level of an object structure as the inbound processing classes see it.
 */
public class MicSetInfo {

	/**
	 * Set once in the constructor; nothing replaces it.
	 */
	private MosDetailInfo mosDetailInfo;

	public MicSetInfo(MosDetailInfo mosDetailInfo) {
		this.mosDetailInfo = mosDetailInfo;
	}

	public MosDetailInfo getMosDetailInfo() {
		return mosDetailInfo;
	}
}
