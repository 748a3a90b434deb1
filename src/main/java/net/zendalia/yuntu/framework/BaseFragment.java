/*
 * Progress-dialog calls that reach a hosting VLActivity. They do nothing when the fragment is
 * detached, because getActivity() is then null, or when it is hosted by another activity.
 */
package net.zendalia.yuntu.framework;

import android.support.v4.app.Fragment;

import net.zendalia.vl.VLActivity;

/**
 * A fragment that shows its progress dialog through its VLActivity.
 */
public class BaseFragment extends Fragment {

    public void showProgressDialog(String title, String message) {
        if (getActivity() instanceof VLActivity) {
            ((VLActivity) getActivity()).showProgressDialog(title, message, false);
        }
    }

    public void hideProgressDialog() {
        if (getActivity() instanceof VLActivity) {
            ((VLActivity) getActivity()).hideProgressDialog();
        }
    }
}
