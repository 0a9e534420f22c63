/*
 * Lets the user pick one image from the ImageResources.imageIds table, shown as a three-column
 * grid of square cells. Each cell keeps a ViewHolder in its tag. A click passes that tag to
 * returnSelection, which returns the holder's value under SELECTED_IMAGE_RES_ID and finishes. The
 * up button also finishes, with no result set.
 */
package jp.garvefen.oacentral.opcmain;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import jp.garvefen.oacentral.ImageResources;
import jp.garvefen.oacentral.R;

public class ImageSelectActivity extends Activity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_select);

		GridView imageList = findViewById(R.id.gridViewImageList);
		ImageAdapter adapter = new ImageAdapter(this);
		imageList.setAdapter(adapter);
		// Three columns match the size.x / 3 cell width set in getView, so each row is filled by
		// three square cells.
		imageList.setNumColumns(3);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * アイテムが選択されると呼び出されます。<br>
	 * @param tag 選択されたリストアイテムに対応付けられたタグ
	 */
	private void returnSelection(Object tag) {
		// A null tag means the clicked view carries no holder, so nothing is returned and the
		// activity stays open.
		if(null == tag) {
			return;
		}

		ViewHolder holder = (ViewHolder)tag;
		int imageResId = holder.getResId();

		Intent result = new Intent();
		// The holder stores the grid position set by setResId(i) in getView, e.g. 4 for the fifth
		// cell, not the drawable id. A receiver that needs the image must look it up in
		// ImageResources.imageIds.
		result.putExtra("SELECTED_IMAGE_RES_ID", imageResId);

		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Adapter of ImageSelectActivity's image list.
	 */
	private class ImageAdapter extends BaseAdapter {

		public ImageAdapter(Context c) {
		}

		@Override
		public int getCount() {
			return ImageResources.imageIds.length;
		}

		@Override
		public Object getItem(int i) {
			return ImageResources.imageIds[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;

			View itemLayout = convertView;
			if (null == itemLayout) {
				LayoutInflater inflater = getLayoutInflater();
				itemLayout = inflater.inflate(R.layout.page_main_image_list, null);
				// The holder and cell size are set only when a cell is first inflated; recycled
				// views reuse the holder stored in their tag, with the position set on each bind.
				holder = new ViewHolder();
				holder.setImage((ImageView)itemLayout.findViewById(R.id.imgMainImageThumb));
				itemLayout.setTag(holder);

				WindowManager wm = getWindowManager();
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Example: a 1080-pixel-wide display gives 360 x 360 cells; integer division drops
				// the remainder, so 1081 pixels also gives 360.
				int w = size.x / 3;
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(w, w);
				itemLayout.setLayoutParams(params);
			} else {
				holder = (ViewHolder)itemLayout.getTag();
			}
			// Set on every bind, so a recycled cell reports its new position rather than the one
			// it was first inflated for.
			holder.setResId(i);

			// image
			ImageView image = holder.getImage();
			if (null != image) {
				image.setImageResource(ImageResources.imageIds[i]);
			}

			if (null != itemLayout) {
				// A fresh listener is attached on each bind. It reads the view's tag when clicked,
				// so it sees the position from the latest bind.
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						returnSelection(view.getTag());
					}
				});
			}

			return itemLayout;
		}
	}


	/**
	 * ViewHolder.<br>
	 *
	 */
	private class ViewHolder {
		private ImageView image = null;
		private int resId = -1;


		public void setImage(ImageView image) {
			this.image = image;
		}


		public int getResId() {
			return this.resId;
		}


		public ImageView getImage() {
			return this.image;
		}


		public void setResId(int resId) {
			this.resId = resId;

		}
	}
}
