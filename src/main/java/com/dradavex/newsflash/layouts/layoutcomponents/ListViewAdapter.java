/*
 * Binds ListViewItem rows to a ListView. Each row shows the ad's icon, title and action button,
 * using a layout whose name joins "scrollviewwithfeature", the orientation of the row's activity
 * and "_listitem"; a click on the button opens that row's ad in a new FeatureView. getView
 * inflates and tags a ViewHolder for a new row or reuses the tagged holder of a recycled one. In
 * both cases it finds the views by name again, sets the texts and the listener, and decodes the
 * icon from its file. Errors are logged and the row is returned as far as it got.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.layouts.FeatureView;

import java.util.List;

public class ListViewAdapter extends BaseAdapter {

	public static String LOG_TAG = "ListViewAdapter";

	Context context;
	/**
	 * Held by reference; its size and order define the rows.
	 */
	List<ListViewItem> rowItems;

	public ListViewAdapter(Context context, List<ListViewItem> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	/**
	 * ListViewItem does not override equals, so this is the first index holding the same object,
	 * which is position when each item appears once.
	 */
	@Override
	public long getItemId(int position) {
		return rowItems.indexOf(getItem(position));
	}

	/**
	 * Kept as the row view's tag so a recycled row returns the same holder.
	 */
	private class ViewHolder {
		ImageView game_icon;
		TextView game_text;
		Button game_button;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this.context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ListViewItem item;

		if (convertView == null) {
			ViewHolder holder = null;

			try {
				item = rowItems.get(position);   

				convertView = inflater.inflate(this.context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_"+NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity())+"_listitem", "layout", this.context.getApplicationContext().getPackageName()), null);
				holder = new ViewHolder();
				// Tagged at once, so that a row that fails below can still be recycled.
				convertView.setTag(holder);

				holder.game_button = (Button) convertView.findViewById(this.context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_"+NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity())+"_listItem_gameBtn", "id", this.context.getApplicationContext().getPackageName()));
				holder.game_icon = (ImageView) convertView.findViewById(this.context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_"+NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity())+"_listItem_gameIcon", "id", this.context.getApplicationContext().getPackageName()));
				holder.game_text = (TextView) convertView.findViewById(this.context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_"+NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity())+"_listItem_titleText", "id", this.context.getApplicationContext().getPackageName()));


				// A view missing from the layout makes these calls throw, and the catch logs it
				// and returns the partly built row.
				holder.game_button.setText(item.getButtonText());
				holder.game_text.setText(item.getTitleText());

				// The listener is set before the icon, so a row whose icon fails still opens its ad.
				holder.game_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// item is final, so each listener keeps the ad of the position it was
						// bound for.
						FeatureView f = new FeatureView();
						f.show(item.getNativeAd());
					}
				});

				ImageView icon = holder.game_icon;


				if (icon == null) {
					throw new Exception("ImageView is null");
				}
				// decodeFile returns null for a missing or undecodable file, and that is thrown so
				// it reaches the log.
				Bitmap image = BitmapFactory.decodeFile(item.getIconPath());
				if (image == null) {
					throw new Exception("Bitmap is null");
				}
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), image);
				if (drawable == null) {
					throw new Exception("Drawable is null");
				}
				icon.setImageDrawable(drawable); 

			} catch (Exception e) {
				NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception Null View: " + e.getMessage());
				return convertView;
			}
		} else {
			try {
				item = rowItems.get(position);   

				// The holder's fields are overwritten with views found again in this row, so the
				// names must match the current orientation.
				final ViewHolder holder = (ViewHolder) convertView.getTag();

				holder.game_button = (Button) convertView.findViewById(this.context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_"+NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity())+"_listItem_gameBtn", "id", this.context.getApplicationContext().getPackageName()));
				holder.game_icon = (ImageView) convertView.findViewById(this.context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_"+NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity())+"_listItem_gameIcon", "id", this.context.getApplicationContext().getPackageName()));
				holder.game_text = (TextView) convertView.findViewById(this.context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_"+NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity())+"_listItem_titleText", "id", this.context.getApplicationContext().getPackageName()));

				holder.game_button.setText(item.getButtonText());
				holder.game_text.setText(item.getTitleText());

				// Replaces the listener of the previous binding, so a click opens the ad now at
				// this position.
				holder.game_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						FeatureView f = new FeatureView();
						f.show(item.getNativeAd());
					}
				});

				ImageView icon = holder.game_icon;

				if (icon == null) {
					throw new Exception("ImageView is null");
				}
				// The previous row's icon goes first, so a failing icon leaves none.
				icon.setImageDrawable(null);
				Bitmap image = BitmapFactory.decodeFile(item.getIconPath());
				if (image == null) {
					throw new Exception("Bitmap is null");
				}
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), image);
				if (drawable == null) {
					throw new Exception("Drawable is null");
				}
				icon.setImageDrawable(drawable); 


			} catch (Exception e) {
				NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception Recycled View: " + e.getMessage());
			}
		}

		// A recycled row is returned even after a logged failure, keeping whatever texts were set
		// before it.
		return convertView;  
	}
}
