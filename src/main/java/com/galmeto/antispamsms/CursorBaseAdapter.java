/*
 * Exposes a cursor's rows as adapter items. getItem and getItemId both move the one shared cursor,
 * so the cursor returned by getItem points at that row only until the next call repositions it.
 */
package com.galmeto.antispamsms;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CursorBaseAdapter extends BaseAdapter {
    public Cursor m_cursor;
    public CursorBaseAdapter(Cursor cursor) {
        m_cursor = cursor;
    }
    public int getCount() {
        return m_cursor.getCount();
    }
    public Object getItem(int position) {
        m_cursor.moveToPosition(position);
        return m_cursor;
    }
    public long getItemId(int position) {
        m_cursor.moveToPosition(position);
        // Requires the cursor to have an "_id" column.
        return m_cursor.getInt(m_cursor.getColumnIndex("_id"));
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
