/* Stand-in for the app's modified copy of emilsjolander's StickyListHeaders: the adapter that gives each item's section header. */
package se.emilsjolander.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    /** Items with the same id share one section and one header. */
    long getHeaderId(int position);
}
