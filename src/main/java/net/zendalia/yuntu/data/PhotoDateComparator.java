/*
 * Orders photos newest first: a larger group time sorts earlier, a tie is broken by the larger
 * otime, and equal values in both give 0. Example: group times 5 and 3 put the 5 first.
 */
package net.zendalia.yuntu.data;

import java.util.Comparator;

public class PhotoDateComparator implements Comparator<Photo> {

    @Override
    public int compare(Photo lhs, Photo rhs) {
        int ret = -1;
        long l1 = lhs.getGroupTime();
        long l2 = rhs.getGroupTime();
        long o1 = lhs.getOtime();
        long o2 = rhs.getOtime();

        if (l1 > l2) {
            ret = -1;
        } else if (l1 < l2) {
            ret = 1;
        } else if (o1 > o2) {
            ret = -1;
        } else {
            ret = o1 < o2 ? 1 : 0;
        }
        return ret;
    }
}
