/*
 * Shows a dialog whose rows are the strings of the given resource ids, and reports the tapped
 * row's id to a listener. The constructor turns each id into a one-entry map under ItemKey, and
 * SimpleAdapter binds that entry to menu_item_text. Rows keep the order of idArrays, so a click
 * position maps straight back to an id.
 */
package com.galmeto.antispamsms;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuDialog extends Dialog {
    
    interface MenuItemClickListener {
        public void onItemClick(Dialog dlg, int resStrId);
    }

    public MenuDialog (Context context, ArrayList<Integer> idArrays, MenuItemClickListener listener) {
        super(context);
        // Hides the dialog's built-in title view so only the list is shown.
        View titleView = this.findViewById(android.R.id.title);
        titleView.setVisibility(View.GONE);
        m_idArrays = idArrays;
        m_menuItemClickListener = listener;
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for(Integer resId : idArrays) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(ItemKey, context.getString(resId));
            data.add(item);
        }
        ListView listView = new ListView(context);
        SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.menu_item_layout, new String[] {ItemKey}, new int[] {R.id.menu_item_text});
        listView.setAdapter(adapter);
        // Rows are separated by an opaque white divider two pixels high.
        listView.setDivider(new ColorDrawable(0xffffffff));
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(new ListItemClickListener());
        setContentView(listView);
    }
    
    class ListItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(m_menuItemClickListener != null) {
                // With no listener, taps do nothing; this handler never dismisses the dialog
                // itself, so the listener gets the dialog in order to do that.
                m_menuItemClickListener.onItemClick(MenuDialog.this, m_idArrays.get(position));
            }
        }
        
    }

    private static final String ItemKey = "ItemKey";
    private ArrayList<Integer> m_idArrays;
    private MenuItemClickListener m_menuItemClickListener;
}
