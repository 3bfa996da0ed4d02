/*
 * Supplies grid cells, each an image button with a caption, from one flat array of resource ID
 * pairs: even slots hold drawable IDs and odd slots hold string IDs. getCount, getItem and getView
 * all index that array by position * 2, so cell n uses entries 2n and 2n+1.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

public class ButtonTextGridViewAdapter extends BaseAdapter 
{
	private int[] m_resourceIdPairs;
	private Context m_context;

	public 
	ButtonTextGridViewAdapter(Context context, int[] resource_ids) 
	{
		m_context = context;
		m_resourceIdPairs = resource_ids;
    }
	
	public int 
	getCount()
	{
         // Integer division ignores a trailing unpaired ID; for example, 7 entries give 3 cells.
         return m_resourceIdPairs.length / 2;
    }

    public Object 
    getItem(int position) 
    {
         // Gives the pair's string ID, not the drawable; position 2 reads entry 5.
         return m_resourceIdPairs[position * 2 + 1];
    }

    public long 
    getItemId(int position) 
    {
         return position;
    }
    
    public View 
    getView(int position, 
    		View convertView, 
    		ViewGroup parent) 
    {
    	if (convertView == null) 
    	{
    		LayoutInflater inflater = 
    			(LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = 
				inflater.inflate(
						R.layout.button_text_layout, 
    					parent, 
    					false);
		}
    	
		ImageButton imageButton =
			(ImageButton)convertView.findViewById(R.id.ImageButton);
		imageButton.setImageResource(m_resourceIdPairs[position * 2]);
		// Tagging the button with the caption's string ID lets a click listener on the button tell
		// which cell was pressed without knowing its position.
		imageButton.setTag(m_resourceIdPairs[position * 2 + 1]);
		
		TextView textView = 
			(TextView)convertView.findViewById(R.id.ButtonText);
		textView.setText(m_resourceIdPairs[position * 2 + 1]);

		return convertView;
	}
}
