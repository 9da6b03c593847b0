/*
 * Feeds a grid of thumbnails with captions and supports filtering by name. The name list given to
 * the constructor is also the adapter's backing list, so filter clears and refills it in place
 * from a full copy taken at construction. getView finds each shown name's bitmap by that name's
 * position in the copy. Each cell is a CheckableLayout, which draws a frame while it is checked.
 */
package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomGalleryAdapter extends ArrayAdapter {
	private final Context context;
	/**
	 * The same list object the superclass holds, which filter edits in place.
	 */
	private final List<String> fileName;
	/**
	 * The full name list, unchanged after construction. bitmap is indexed in parallel with it.
	 */
	private final List<String> fileNameOrig;
	private final List<Bitmap> bitmap;

	public CustomGalleryAdapter(Context context, int textViewResourceId, List<String> itemname, List<Bitmap> bmp) {
		super(context, textViewResourceId, itemname);       
		this.fileName=itemname;
		fileNameOrig = new ArrayList<String>();
		fileNameOrig.addAll(itemname);
		this.bitmap=bmp;
		this.context=context;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	public View getView(int position,View view,ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new layout is inflated on each call. When no view is recycled, its image and text
		// views are moved into a new CheckableLayout. Otherwise the recycled cell's first two
		// children are reused.
		View gridView = inflater.inflate(R.layout.grid_view_thumbnail, null);
		TextView textView = (TextView) gridView.findViewById(R.id.textView);
		ImageView imageView= (ImageView) gridView.findViewById(R.id.imageView);
		CheckableLayout l;
		if (view == null)
		{

			l = new CheckableLayout(context);
			l.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT));


			if (imageView.getParent() != null) {
				((ViewGroup)imageView.getParent()).removeView(imageView);
			}
			l.addView(imageView);

			if (textView.getParent() != null) {
				((ViewGroup)textView.getParent()).removeView(textView);
			}
			l.addView(textView);
		}
		else
		{
			l = (CheckableLayout) view;
			imageView = (ImageView) l.getChildAt(0);
			textView = (TextView) l.getChildAt(1);
		}

		textView.setText(fileName.get(position));
		// indexOf returns the first match, so every repeat of a name shows the bitmap of its first
		// occurrence.
		int index=fileNameOrig.indexOf(fileName.get(position));
		imageView.setImageBitmap(bitmap.get(index));
		return l;
	}

	/**
	 * Implements Checkable so a list view in choice mode can mark cells. Checking sets a framed
	 * background, and unchecking removes it.
	 */
	public class CheckableLayout extends RelativeLayout implements Checkable
	{
		private boolean mChecked;

		public CheckableLayout(Context context)
		{
			super(context);
		}

		public void setChecked(boolean checked)
		{
			mChecked = checked;
			setBackgroundDrawable(checked ? getResources().getDrawable(R.drawable.round_frame_color) : null);
		}

		public boolean isChecked()
		{
			return mChecked;
		}

		public void toggle()
		{
			setChecked(!mChecked);
		}
	}

	/**
	 * Matches substrings case-insensitively in the default locale, so "scan" keeps "MyScan_1". An
	 * empty string restores every name, and the change notice makes the grid redraw from the new
	 * list.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		fileName.clear();
		if (charText.length() == 0) {
			fileName.addAll(fileNameOrig);
		}
		else
		{
			for (String wp : fileNameOrig)
			{
				if (wp.toLowerCase(Locale.getDefault()).contains(charText))
				{
					fileName.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}
}
