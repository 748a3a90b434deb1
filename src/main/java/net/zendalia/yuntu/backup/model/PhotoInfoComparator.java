/*
 * Orders PhotoInfo messages by ascending sequence number.
 */
package net.zendalia.yuntu.backup.model;

import java.util.Comparator;

import net.zendalia.yuntu.protocol.XmanCs;

public class PhotoInfoComparator implements Comparator<XmanCs.PhotoInfo> {

	@Override
	public int compare(XmanCs.PhotoInfo lhs, XmanCs.PhotoInfo rhs) {
		long thisSeq = lhs.getSeqno();
		long comSeq = rhs.getSeqno();
		// Compares explicitly rather than subtracting, so large long values cannot give a wrong
		// sign.
		return thisSeq > comSeq ? 1 : (thisSeq < comSeq ? -1 : 0);
	}

}
