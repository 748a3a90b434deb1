/*
 * Orders photo partitions by descending sort key, largest first; equal keys compare as 0.
 */
package net.zendalia.yuntu.data;

import java.util.Comparator;

public class PartitionComparator implements Comparator<PhotoPartition> {

	public int compare(PhotoPartition lhs, PhotoPartition rhs) {
		long lhsDate = lhs.getSortKey();
		long rhsDate = rhs.getSortKey();
		return (lhsDate > rhsDate ? -1 : (lhsDate < rhsDate ? 1 : 0));
	}
}
