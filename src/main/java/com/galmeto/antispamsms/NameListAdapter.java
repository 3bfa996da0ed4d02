/*
 * Renders each NameListTable row as one list item. getView moves the cursor held by
 * CursorBaseAdapter to the requested position and copies the name, number and type into a recycled
 * or freshly inflated blacklist_item_layout view.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NameListAdapter extends CursorBaseAdapter {

	private Context m_context;

	public NameListAdapter(Context context, Cursor cursor) {
		super(cursor);
		m_context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflates only when the list offers no recycled view. A recycled view is refilled, so
		// every field must be set on each call.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) m_context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.blacklist_item_layout, parent, false);
		} 
		m_cursor.moveToPosition(position);
		String name = m_cursor.getString(m_cursor.getColumnIndex("name"));
		String number = m_cursor.getString(m_cursor.getColumnIndex("number"));
		int type = m_cursor.getInt(m_cursor.getColumnIndex("type"));
		
		// Set black list image
		ImageView iconImageView = (ImageView)v.findViewById(R.id.BlackListItemIconImageView);
		// Rows of the SMS black type get the wrong icon, and every other type gets the right icon.
		iconImageView.setImageResource(type==AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK?R.drawable.wrong:R.drawable.right);

		// Set black list item name
		TextView nameTextView = (TextView)v.findViewById(R.id.BlackListItemNameTextView);
		nameTextView.setText(name);
		
		// Set black list item number
		TextView numberTextView = (TextView)v.findViewById(R.id.BlackListItemNumberTextView);
		numberTextView.setText(number);
		
		return v;
	}

}
