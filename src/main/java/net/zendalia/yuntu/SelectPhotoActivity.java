/*
 * A grid shows the given md5s as album thumbnails and toggles a check mark on each tap. In single
 * mode a tap finishes at once; in multi mode the add button finishes. Picks are held in a set, and
 * the album list is walked again at finish so that the result keeps album order.
 */
package net.zendalia.yuntu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import net.zendalia.vl.VLActivity;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.model.ModelManager;

/**
 * Picks photos of an album (baby or travel). In: the md5s, as "key_data" or, for long lists, the
 * name of a preferences file holding them under the keys "0".."n-1" ("key_data_from_pre");
 * "key_group_id", "key_group_type" (0 baby, 1 travel), "key_title" and "key_select_mode" (0 many,
 * 1 one). Out: RESULT_OK with the picked md5s, in the album's order, as "key_selected_result".
 */
public class SelectPhotoActivity extends VLActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String KEY_SELECTED_RESULT = "key_selected_result";

    /**
     * Never null after onCreate, so the adapter can read it directly.
     */
    private ArrayList<String> mPhotoMd5s;
    /**
     * Holds only md5s that appear in mPhotoMd5s. Set membership makes each tap a toggle.
     */
    private final Set<String> mSelected = new HashSet<String>();
    private long mGroupId;
    private int mGroupType;
    private boolean mSingle;
    private DataManageModel mDataModel;
    private PhotoAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_photo_main);

        Intent intent = getIntent();
        String preName = intent.getStringExtra("key_data_from_pre");
        // The preferences file takes precedence over "key_data" whenever its name is present.
        mPhotoMd5s = preName != null ? readPhotoMd5s(preName) : intent.getStringArrayListExtra("key_data");
        // With neither extra given, the grid simply shows nothing.
        if (mPhotoMd5s == null) {
            mPhotoMd5s = new ArrayList<String>();
        }
        mGroupId = intent.getLongExtra("key_group_id", 0);
        mGroupType = intent.getIntExtra("key_group_type", 0);
        mSingle = intent.getIntExtra("key_select_mode", 0) == 1;
        mDataModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);

        String title = intent.getStringExtra("key_title");
        ((TextView) findViewById(R.id.title_text)).setText(title != null ? title
                : getString(R.string.select_photo_title));
        findViewById(R.id.select_image_back_btn).setOnClickListener(this);
        View addBtn = findViewById(R.id.select_image_add_btn);
        addBtn.setOnClickListener(this);
        // In single mode a tap already finishes the screen, so the add button is hidden.
        addBtn.setVisibility(mSingle ? View.GONE : View.VISIBLE);

        mAdapter = new PhotoAdapter();
        GridView grid = (GridView) findViewById(R.id.selected_photo_list);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
    }

    private ArrayList<String> readPhotoMd5s(String preName) {
        Map<String, ?> all = getSharedPreferences(preName, MODE_PRIVATE).getAll();
        ArrayList<Map.Entry<String, ?>> entries = new ArrayList<Map.Entry<String, ?>>(all.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, ?>>() {
            @Override
            public int compare(Map.Entry<String, ?> lhs, Map.Entry<String, ?> rhs) {
                // Keys are compared as numbers so that "10" follows "9", which string order would
                // not do. A key that is not a number throws NumberFormatException.
                return Integer.valueOf(lhs.getKey()).compareTo(Integer.valueOf(rhs.getKey()));
            }
        });
        ArrayList<String> md5s = new ArrayList<String>(entries.size());
        for (Map.Entry<String, ?> entry : entries) {
            // Every stored value must be a String, or this cast throws.
            md5s.add((String) entry.getValue());
        }
        return md5s;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String md5 = mPhotoMd5s.get(position);
        if (mSingle) {
            mSelected.clear();
            mSelected.add(md5);
            finishWithSelection();
        } else {
            // remove returns true only if the md5 was picked, so this toggles it. A duplicated md5
            // toggles every cell showing it.
            if (!mSelected.remove(md5)) {
                mSelected.add(md5);
            }
            // Redraws the grid so the check icons follow the set.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_image_add_btn) {
            finishWithSelection();
        } else {
            // The back button, and any other clicked view, cancels.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void finishWithSelection() {
        ArrayList<String> result = new ArrayList<String>();
        // Walking the list rather than the set restores album order. For example, with [a, b, c]
        // and taps on c then a, the result is [a, c]. A duplicated picked md5 appears once per
        // occurrence.
        for (String md5 : mPhotoMd5s) {
            if (mSelected.contains(md5)) {
                result.add(md5);
            }
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_RESULT, result));
        finish();
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPhotoMd5s.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotoMd5s.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so each call must reset every part of the cell.
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectPhotoActivity.this).inflate(
                        R.layout.layout_select_image_item, parent, false);
            }
            String md5 = mPhotoMd5s.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.select_image_item);
            // The model puts the thumbnail into the view itself, keyed by album id and type.
            mDataModel.requestGroupBitmapThumbnail(md5, mGroupId, mGroupType, image);
            // Both states are set because a recycled cell may still show the previous photo's
            // mark.
            convertView.findViewById(R.id.select_image_checked_icon).setVisibility(
                    mSelected.contains(md5) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
