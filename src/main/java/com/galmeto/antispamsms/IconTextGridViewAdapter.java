/*
 * Feeds a grid from a flat array of resource ID pairs, with a drawable ID at each even index and a
 * string ID at each odd index, and shows each pair as an icon and a caption. Cell n reads entries
 * 2n and 2n+1, so getCount ignores a trailing unpaired entry; for example, 5 entries give 2 cells.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class IconTextGridViewAdapter extends BaseAdapter 
{
	private int[] m_resourceIdPairs;
	private Context m_context;

	public 
	IconTextGridViewAdapter(Context context, int[] resource_ids) 
	{
		m_context = context;
		m_resourceIdPairs = resource_ids;
    }
	
	public int 
	getCount()
	{
         return m_resourceIdPairs.length / 2;
    }

    public Object 
    getItem(int position) 
    {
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
    	// A recycled view is reused as it is; the image and the text are both set again for every
    	// position, so no content from an earlier cell remains.
    	if (convertView == null) 
    	{
    		LayoutInflater inflater = 
    			(LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = 
				inflater.inflate(
						R.layout.icon_text_layout, 
    					parent, 
    					false);
		}
    	
		ImageView imageView =
			(ImageView)convertView.findViewById(R.id.ImageView01); 
		imageView.setImageResource(m_resourceIdPairs[position * 2]);
		
		TextView textView = 
			(TextView)convertView.findViewById(R.id.TextView01);
		textView.setText(m_resourceIdPairs[position * 2 + 1]);

		return convertView;
	}
}
