package com.elnevex.snap.dir;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List rows of icon and text for the DirectoryChooser, in the order the items were added.
 */
public class ThumbnailAndTextListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Only appended to, so a position keeps naming the same item.
	 */
	private List<ThumbnailAndText> mItems = new ArrayList<ThumbnailAndText>();

	/**
	 * Only stores the context: DirectoryChooser creates its first adapter in a field initialiser,
	 * before onCreate.
	 */
	public ThumbnailAndTextListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(ThumbnailAndText item) {
		mItems.add(item);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		// A position outside 0 to getCount() - 1 throws.
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The position serves as id. That holds because items are never inserted or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailAndTextView view;
		if (convertView == null) {
			view = new ThumbnailAndTextView(mContext, mItems.get(position));
		} else {
			// A recycled row gets this item's text and icon, which postLoad may have replaced.
			view = (ThumbnailAndTextView) convertView;
			view.setText(mItems.get(position).getText());
			view.setIcon(mItems.get(position).getIcon());
		}
		return view;
	}
}
