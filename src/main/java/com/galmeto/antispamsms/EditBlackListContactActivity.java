/*
 * Lets the user create or edit one name-list entry, a name plus a number, and saves it to
 * NameListTable. The launching intent may supply the starting name and number, the IsNew flag and
 * the list type, and the pick-contact button can fill both fields through onActivityResult. Every
 * number that is shown or stored passes through canonizeNumber. On OK, the edited row and any row
 * with the same number are deleted before the new row is inserted, so after a save that number
 * appears in the table at most once.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class EditBlackListContactActivity 
	extends 
		Activity
	implements 
		View.OnClickListener, 
		DialogInterface.OnClickListener,
		View.OnFocusChangeListener
{
	private Button m_okButton;
	private Button m_pickContactButton;
	private Button m_cancelButton;
	private EditText m_numberEditText;
	private EditText m_nameEditText;
	private boolean m_isNew;
	private Intent m_intent;
	
	/**
	 * Keys for the intent extras read in onCreate and onOkButton.
	 */
	public static final String ID = "ID";
	public static final String Name = "Name";
	public static final String Number = "Number";	
	public static final String Type = "Type";
	public static final String IsNew = "IsNew";
	
	/**
	 * Request code for the contact picker; onActivityResult matches on it.
	 */
	public static final int PICK_CONTACT = 1;
	/**
	 * Dialog ID shown by onOkButton when the number has no digits left after canonizing.
	 */
	private static final int EMPTY_NUMBER_DLG = 0;

	protected Dialog 
	onCreateDialog(int id) 
	{
	    Dialog dialog;
	    switch(id) 
	    {
	    case EMPTY_NUMBER_DLG:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(R.string.errorText);
		    	builder.setMessage(R.string.number_cannot_be_empty);
		    	// The activity itself handles the button press in onClick(DialogInterface, int).
		    	builder.setPositiveButton(getString(R.string.okText), this);
		    	dialog = builder.create();
	    	}
	    	
	    	break;
	    	
	    default:	
	    	dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	
	
	protected void 
	onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_black_list_contact_layout);
		
		m_okButton = (Button)findViewById(R.id.okButton);
		m_okButton.setOnClickListener(this);
		m_cancelButton = (Button)findViewById(R.id.cancelButton);
		m_cancelButton.setOnClickListener(this);
		m_pickContactButton = (Button)findViewById(R.id.pickContactButton);
		m_pickContactButton.setOnClickListener(this);
		m_nameEditText = (EditText)findViewById(R.id.NameEditText);
		m_numberEditText = (EditText)findViewById(R.id.NumberEditText);
		m_numberEditText.setOnFocusChangeListener(this);
		
		m_intent = getIntent();
		// If the IsNew extra is missing, it defaults to true, so the entry is treated as new.
		m_isNew = m_intent.getBooleanExtra(IsNew, true);
		
		String origName = m_intent.getStringExtra(Name);
		if (origName != null)
		{
			m_nameEditText.setText(origName);
		}
		
		String origNumber = m_intent.getStringExtra(Number);
		if (origNumber != null)
		{
			// The starting number is shown canonized; for example, "+1 (555) 010-2000" appears as
			// "15550102000".
			m_numberEditText.setText(canonizeNumber(origNumber));
		}
		
		if (m_isNew)
		{
			setTitle(R.string.newBlackListContactTitle);
		}else
		{
			setTitle(R.string.editBlackListContactTitle);
		}
	}
	
	public void 
	onAttachedToWindow()
	{
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	public void 
	onClick(View v)
	{
		switch (v.getId())	
		{
		case R.id.okButton:
			onOkButton();
			break;

		case R.id.pickContactButton:
			onPickContactButton();
			break;

		case R.id.cancelButton:
			onCancelButton();
			break;
		}
	}
	
	private void 
	onPickContactButton() 
	{
	    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	    startActivityForResult(intent, PICK_CONTACT);
	}
		
	private void 
	onCancelButton()
	{
		finish();
	}
	
	private void 
	onOkButton()
	{
		String number = m_numberEditText.getText().toString();
		String name = m_nameEditText.getText().toString();
		
		if (number != null)
		{
			number = number.trim();
			number = canonizeNumber(number);
		}
		
		if (name != null)
		{
			name = name.trim();
		}
		
		// Input with no digits, such as "abc", canonizes to "" and shows the error dialog instead
		// of saving.
		if (number == null || number.length() == 0)
		{
			showDialog(EMPTY_NUMBER_DLG);
		}else
		{
			AntiSpamDatabase antiSpamDatabase = new AntiSpamDatabase(this);
			SQLiteDatabase db = antiSpamDatabase.getWritableDatabase();
			
			if (!m_isNew)
			{
				// When editing, the old row is removed by the number exactly as it came in the
				// intent. If that text differs from what is stored, nothing is deleted here.
				String originalNumber = getIntent().getStringExtra(Number);
				if (originalNumber != null)
				{
					db.delete("NameListTable", "number=?", new String[] { originalNumber });
				}
			}
			
			// Removes any other row with the same canonized number, so a save replaces that entry
			// instead of adding a duplicate. The toast tells the user an existing entry was
			// replaced.
			int deletedCount = db.delete("NameListTable", "number='" + number + "'", null);
			if (deletedCount > 0)
			{
				Toast.makeText(this, 
						R.string.change_existing_name_list_item, 
						Toast.LENGTH_LONG).show();
			}
			
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("number", number);
			// If the launching intent gives no Type, the entry goes to the SMS black list.
			values.put("type", 
					m_intent.getIntExtra(Type, AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK));
			
			db.insert("NameListTable", null, values);
			
			db.close();
			antiSpamDatabase.close();

			finish();
		}
	}
	
	public void 
	onClick(DialogInterface dialog, 
			int which) 
	{
		switch(which)
		{
		case 0:
			dialog.dismiss();
			break;
		}
	}
    
    protected void 
    onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        {
        case PICK_CONTACT:
    		if (resultCode == Activity.RESULT_OK) 
    		{   
    			Uri contactData = data.getData(); 
    			if (contactData != null) 
    			{
	    			// managedQuery ties this cursor's lifecycle to the activity, which is why only
	    			// the phones cursor is closed here.
	    			Cursor cur = managedQuery(contactData, null, null, null, null);
	    			if (cur.moveToFirst()) 
	    			{
	    				String name = "";
	    				int columnIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	    				if (columnIndex != -1)
	    				{
	    					name = cur.getString(columnIndex);
	    				}
	    				
	    				m_nameEditText.setText(name);
	    				
	    				String number = "";
	    		        
	    				// Phone rows are looked up by the contact's _ID, and only the first phone
	    				// returned is used. A contact with no phone numbers leaves the number
	    				// field empty.
	    				int id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID)); 
	    		        Cursor phones = getContentResolver().query(
	    		        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	    		        		null,
	    		        		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, 
	    		                null, 
	    		                null);
	    		        
	    		        if (phones.getCount() > 0) 
	    		        {   
	    		            phones.moveToFirst();
	    		            number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    		        }
	    		        phones.close();
	    				
	    				m_numberEditText.setText(canonizeNumber(number));
	    			}
    			}
    		}
            break;
        }
    }
    
    public void
    onFocusChange(View view,
    		      boolean hasFocus)
    {
    	// Canonizes the number when its field loses focus, so the user sees the stored form before
    	// pressing OK.
    	if (
    			(view.getId() == R.id.NumberEditText) && 
    			!hasFocus)
    	{
    		Editable numberEditable = m_numberEditText.getText();
    		if (numberEditable != null)
    		{
    			String canonizedNumber = canonizeNumber(numberEditable.toString());
    			if (canonizedNumber == null)
    			{
    				canonizedNumber = "";
    			}
    			
    			m_numberEditText.setText(canonizedNumber);
    		}
    	}
    }
    
    /**
     * Keeps only the characters '0' to '9', in their original order, and drops everything else,
     * including '+', spaces and dashes; for example, "+44 20-7946" becomes "44207946". Null or
     * digit-free input gives "".
     */
    static String
    canonizeNumber(
    		String number)
    {
    	String canonized_number = "";
    	if (number != null)
    	{
    		StringBuilder stringBuilder = new StringBuilder(number.length() + 1);
    		for (int i = 0; i < number.length(); i++)
    		{
    			char ch = number.charAt(i);
    			if (('0' <= ch && ch <= '9'))
    			{
    				stringBuilder.append(ch);
    			}
    		}
    		
    		canonized_number = stringBuilder.toString();
    	}
    	
    	return canonized_number;
    }
}
