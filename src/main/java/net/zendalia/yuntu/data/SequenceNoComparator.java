/*
 * Sorts photos by the sequence number of their latest UserInfo, highest first; a missing UserInfo
 * counts as 0.
 */
package net.zendalia.yuntu.data;

import java.util.Comparator;

/**
 * 降序排列
 *
 */
public class SequenceNoComparator implements Comparator<Photo> {

	@Override
	public int compare(Photo lhs, Photo rhs) {

		UserInfo lhsUserInfo = lhs.getLatestUserInfo();
		UserInfo rhsUserInfo = rhs.getLatestUserInfo();
		long lhsSeqNo = (lhsUserInfo == null) ? 0 : lhsUserInfo.getSequenceNo();
		long rhsSeqNo = (rhsUserInfo == null) ? 0 : rhsUserInfo.getSequenceNo();
		// Compares instead of subtracting, so large longs cannot overflow the int result.
		return (lhsSeqNo == rhsSeqNo) ? 0 : (lhsSeqNo > rhsSeqNo) ? -1 : 1;
	}
}
