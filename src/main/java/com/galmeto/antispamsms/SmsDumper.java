/*
 * Exports one blocked SMS, chosen by its summary-table _id, as an index.html page under dxbb/mms
 * on external storage. dump opens the database and reads the matching row. It then creates the
 * folder through createDumpDir and the file through createNewFile, and writes the header, the
 * converted body and the footer. Text goes through PlainTextConverter and then
 * ReplaceHtmlSpecialChars, the same order SmilToHtmlConverter uses for inlined text. getHeader
 * separately builds a sender-and-date line from a cursor positioned on a message row.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsDumper {
	public int m_id;
	public final String DumpPath = "dxbb/mms";
	public final String IndexFile = "index.html";
	public Context m_context;
	
	public SmsDumper(int id,Context context) {
		m_id = id;
		m_context = context;
	}
	
	public String getHeader(Cursor c) {
		String address;
		
		// A null or empty address is replaced by the localized hidden-number text. The name column
		// is shown in brackets only when it is non-empty.
		address = c.getString(c.getColumnIndex("address"));
		if (address == null || address.length() == 0) {
			 address = m_context.getString(R.string.hidden_number);
		}
		
		String name;						
		name = c.getString(c.getColumnIndex("name"));
		
		long timeLong;
		// The date column is read as epoch milliseconds and formatted with the pattern held in the
		// displayDateTimeFormat string resource.
		timeLong = c.getLong(c.getColumnIndex("date"));
		//convert to date
		Date timeDate = new Date(timeLong);
		DateFormat  df = new SimpleDateFormat(m_context.getString(R.string.displayDateTimeFormat));
		
		String time = df.format(timeDate);
		//address
		String ret = "<b>" + m_context.getString(R.string.header_sender) + "</b>" + address;
		//name if it exists
		if (name != null && name.length() > 0) {
			//append the name in brackets
			ret += " (" + name + ")";
		}
		// append a new line
		ret += "<br>";
		//append date and time
		ret += ("<b>" + m_context.getString(R.string.header_date) + "</b>") + time;

		return ret;
	}
	
	public String dump() throws Exception {
		String path = null;
		
		AntiSpamDatabase database = null;
		SQLiteDatabase db = null;
		Cursor sumCur = null;
		try {
			database = new AntiSpamDatabase(m_context);
			db = database.getReadableDatabase();
			
			// m_id is an int, so the selection is a plain numeric comparison such as "_id = 42".
			String sumSelection = "_id = " + m_id;
			//now traverse the summary table
			sumCur = db.query("BlockedSMSSummaryTable", 
					            null, 
					            sumSelection, 
					            null, 
					            null, 
					            null,
					            null);
			
			FileWriter writer = null;
			// When no row matches, nothing is written and dump returns null, so callers must treat
			// null as no export.
			if( sumCur.moveToFirst() ) {
				
				//create the directory
				String folder = createDumpDir();
				
				//create index.html
				path = folder + "/" + IndexFile;
				File indexFile = createNewFile(path);
				
				try {
					// FileWriter truncates an existing file, so each dump replaces the index.html
					// left by the previous one in the same fixed folder.
					writer = new FileWriter(indexFile);
					writer.write(HtmlHeader);
					
					//append the body
					String body = sumCur.getString(sumCur.getColumnIndex("body"));
					//convert plain text to HTML text
					PlainTextConverter converter = new PlainTextConverter(body == null ? "" : body);
					body = converter.Process();
					//replace special html character
					body = ReplaceHtmlSpecialChars(body);
					//wrap with <p> and </p>
					body = "<p>" + body + "</p>";
					writer.write(body);
					writer.write(HtmlFooter);
					
				 } finally {
					 if (writer != null) {
						 try {
							 writer.close();
						 } catch (IOException e) {
							 //ignore
						 }
					}
				}
			}					
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes in reverse order of opening, first the cursor, then the SQLiteDatabase, then
			// the helper, whether the export succeeded or threw.
			if (sumCur != null) {
				sumCur.close();
			}
			if (db != null) {
				db.close();
			}
			if (database != null) {
				database.close();
			}
		}
		
		return path;
	}
	
	public String createDumpDir() throws Exception {		
		String folder = Environment.getExternalStorageDirectory() + "/" + DumpPath;
		
		//create the directory
		File file = new File(folder);
		if (file.exists() == false) {
			// Existence is checked again after mkdirs, and only a folder that is still missing
			// raises the localized error. A folder that already exists is reused as it is.
			file.mkdirs();
			if (file.exists() == false) {
				throw new Exception(m_context.getString(R.string.cannot_create_dir_err_msg));
			}
		}
		
		return folder;
	}

	public File createNewFile(String fileName) {
		File file = new File(fileName);		
		try {
			file.createNewFile();
		} catch (IOException e) {			
			// On failure null is returned instead of an exception. An existing file is kept,
			// because createNewFile then just returns false.
			file = null;
		}
		
		return file;
	}
	
	public static String ReplaceHtmlSpecialChars(String input) {
		String output = "";
		
		if (input != null && input.length() > 0) {
			//do it by iteration
			final String[] maps = {"\n","<br>"};
			output = input;
			for (int i=0;i<maps.length;i+=2) {
				output = output.replaceAll(maps[i], maps[i+1]);
			}
		}
		
		return output;
	}

	public final String HtmlHeader = "<html><head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'/></head><body>";
	public final String HtmlFooter = "</body></html>"; 

}
