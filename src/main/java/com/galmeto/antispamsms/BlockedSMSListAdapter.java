/*
 * Turns each row of a cursor over the blocked-message summary table into a list item. Each item
 * shows an unread or read icon, the sender's number and name, the formatted time, and either the
 * SMS body or the MMS subject. Views are recycled through a ViewHolder kept in the view's tag, and
 * the cursor is moved to the requested position on every call.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BlockedSMSListAdapter extends CursorBaseAdapter
{	
	/**
	 * Used for the inflater, the string resources and the MMS subject lookup.
	 */
	private Context m_context;
	
	public BlockedSMSListAdapter(Context context, Cursor cursor)
	{
		super(cursor);
		m_context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;		
		// A view is inflated only when none is offered for reuse, and the holder caches its child
		// views so findViewById runs once per view.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.blocked_sms_item_layout, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.m_imageView = (ImageView) convertView.findViewById(R.id.ImageView01);
			viewHolder.m_addrTextView = (TextView) convertView.findViewById(R.id.MsgAddressTextView);
			viewHolder.m_nameTextView = (TextView) convertView.findViewById(R.id.MsgDisplayNameTextView);
			viewHolder.m_timeTextView = (TextView) convertView.findViewById(R.id.MsgDisplayDateTimeTextView);
			viewHolder.m_bodyTextView = (TextView) convertView.findViewById(R.id.MsgBodyTextView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// When the cursor is missing, closed or cannot reach the position, the view is returned
		// without being filled.
		if((m_cursor != null) && !m_cursor.isClosed() && m_cursor.moveToPosition(position))
		{
			int read = m_cursor.getInt(m_cursor.getColumnIndex(AntiSpamDatabase.SUM_TAB_READ));
			// A read value of 0 selects the unread icon, and any other value selects the read
			// icon.
			viewHolder.m_imageView.setImageResource(read == 0? R.drawable.blocked_message_unread : R.drawable.blocked_message);
			
			String addr = m_cursor.getString(m_cursor.getColumnIndex(AntiSpamDatabase.SUM_TAB_ADDRESS));
			// A null or empty address is shown as the hidden-number text.
			if(addr == null || addr.length() == 0)
				addr = m_context.getString(R.string.hidden_number);
			viewHolder.m_addrTextView.setText(addr);
			
			String name = m_cursor.getString(m_cursor.getColumnIndex(AntiSpamDatabase.SUM_TAB_NAME));
			if(name == null)
				name = "";
			viewHolder.m_nameTextView.setText(name);
			
			long timeLong = m_cursor.getLong(m_cursor.getColumnIndex(AntiSpamDatabase.SUM_TAB_DATE));
			Date timeDate = new Date(timeLong);
			// The pattern comes from a string resource, so the time shown follows the format set
			// for each locale.
			String timeText  = new SimpleDateFormat(m_context.getString(R.string.displayDateTimeFormat)).format(timeDate);
			viewHolder.m_timeTextView.setText(timeText);	
			int type = m_cursor.getInt(m_cursor.getColumnIndex(AntiSpamDatabase.SUM_TAB_TYPE));
			if(type == AntiSpamDatabase.SUM_TAB_TYPE_SMS)
			{
				String body = m_cursor.getString(m_cursor.getColumnIndex(AntiSpamDatabase.SUM_TAB_BODY));
				if(body == null)
					body = "";
				viewHolder.m_bodyTextView.setText(body);
			}
			else
			{
				// For an MMS, the subject is queried from the system provider for each row shown,
				// and the generic mms label is used when the subject is empty.
				String sub = AntiSpamDatabase.getMMSTitle(m_context, m_cursor);
				if(sub == null || sub.length() == 0)
					viewHolder.m_bodyTextView.setText(R.string.mms);
				else
					viewHolder.m_bodyTextView.setText(sub);
			}
		}
		return convertView;
	}
	
	/**
	 * Holds the child views of one inflated row.
	 */
	class ViewHolder
	{
		ImageView m_imageView;
		TextView m_addrTextView;
		TextView m_nameTextView;
		TextView m_timeTextView;
		TextView m_bodyTextView;
	}
}
