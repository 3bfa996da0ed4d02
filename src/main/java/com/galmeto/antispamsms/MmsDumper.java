/*
 * Exports a blocked MMS into a dump directory and builds an index.html page for it from its SMIL
 * layout. dump creates the directory with the inherited createDumpDir. DumpFiles finds the blocked
 * summary row for m_id, stores an escaped title header in m_header, and writes each MMS part from
 * the system provider to a file. SmilToHtml then parses smil.xml with SmilToHtmlConverter, which
 * writes index.html using m_header. DumpFiles must therefore run before SmilToHtml, or the header
 * stays null.
 */
package com.galmeto.antispamsms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MmsDumper extends SmsDumper {
	private final static String  m_SmilFileName = "smil.xml";
    private String m_header = null;

	public MmsDumper(int id, Context ctx) {
		super(id, ctx);
		this.m_header = null;
	}

	/**
	 * Returns the path of index.html, or null when no smil.xml was written or parsing failed; a
	 * missing message is thrown as an exception instead.
	 */
	public String dump() throws Exception {
        String dumpPath = createDumpDir();
        String indexFilePath = null;
        // DumpFiles either returns true or throws, so conversion runs whenever no exception
        // escapes.
        if(DumpFiles(m_id, dumpPath)) {
            indexFilePath = SmilToHtml(dumpPath);
        }
	    return indexFilePath;
	}

	public boolean DumpFiles(int _id, 
            String outputPathString) throws Exception {
        AntiSpamDatabase antiSpamDb = new AntiSpamDatabase(m_context);
        SQLiteDatabase db = antiSpamDb.getReadableDatabase();
        String selection = "_id=" + _id;
        Cursor cursor = db.query("BlockedSMSSummaryTable", null, selection, null, null, null, null);
        // No summary row for this id: every handle is closed before the deleted-message error is
        // thrown.
        if(cursor.moveToFirst() == false) {
            cursor.close();
            db.close();
            antiSpamDb.close();
            throw new Exception(m_context.getString(R.string.show_deleted_msg_err_msg));
        }
        String title = AntiSpamDatabase.getMMSTitle(m_context, cursor);
        // A null or empty title falls back to the untitled string.
        if(title == null || title.length() == 0) {
            title = m_context.getString(R.string.untitled_mms);
        }
        // make a header.
        m_header = "<div align=\"center\">";
        m_header += PlainTextConverter.escapeHtml(title);
        m_header += "</div>";
        
        // msg_id links the summary row to the message in the MMS provider; it is read before the
        // cursor is closed.
        int mm_id = cursor.getInt(cursor.getColumnIndex("msg_id"));
        
        cursor.close();
        db.close();
        antiSpamDb.close();

        ContentResolver cr = m_context.getContentResolver();
        selection = "mid=" + mm_id;

        cursor = cr.query(Uri.parse("content://mms/part"), null, selection, null, null);
        // A message with no parts counts as deleted.
        if(cursor.getCount() == 0) {
            cursor.close();
            throw new Exception(m_context.getString(R.string.show_deleted_msg_err_msg));
        }

        while(cursor.moveToNext()) {
            String dbId = cursor.getString(cursor.getColumnIndex("_id"));
            Uri uri = Uri.parse("content://mms/part/" + dbId);
            String contentType = cursor.getString(cursor.getColumnIndex("ct"));
            // The content type picks how each part is written: SMIL and plain text come from the
            // text column, and everything else is copied from the part's URI.
            boolean isSmil = contentType.equalsIgnoreCase("application/smil");
            boolean isText = contentType.equalsIgnoreCase("text/plain");
            String fileName = cursor.getString(cursor.getColumnIndex("cl"));
            if(isSmil) {
                // The SMIL part always gets the fixed name, so SmilToHtml can find it whatever its
                // cl value was.
                fileName = m_SmilFileName;
            }
            FileOutputStream out = null;
            InputStream in = null;
            byte[] buf;
            try {
                File fout = new File(outputPathString + "/" + fileName);
                try {
                    // Parts whose cl value leads outside the dump directory are skipped; for
                    // example "../x" resolves above the base and fails the prefix check.
                    if(!isInsideDir(outputPathString, fout)) {
                        continue;
                    }
                    fout.createNewFile();
                    // FileOutputStream truncates the file, so a part with the same name as an
                    // earlier one replaces it.
                    out = new FileOutputStream(fout);
                    if(isSmil) {
                        String xmlContent = cursor.getString(cursor.getColumnIndex("text"));
                        // An XML declaration is prepended only when "<?xml" appears nowhere in the
                        // content.
                        if(xmlContent.indexOf("<?xml") == -1) {
                            String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
                            buf = header.getBytes();
                            out.write(buf);
                        }
                        buf = xmlContent.getBytes();
                        // it's smil
                        out.write(buf, 0, buf.length);
                    } else if(isText) {
                        String textContent = cursor.getString(cursor.getColumnIndex("text"));
                        buf = textContent.getBytes();
                        out.write(buf, 0, buf.length);
                    } else {
                        in = cr.openInputStream(uri);
                        byte[] buffer = new byte[256];
                        int len = 0;
                        // Other parts are copied in 256-byte chunks until read returns no more
                        // data.
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Write errors are only printed, so a failed part leaves a partial or empty
                    // file and the loop moves on to the next part.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        cursor.close();

        return true;
    }

    private static boolean isInsideDir(String dirPath, File file) throws IOException {
        // The base path is canonicalised and given a trailing separator so a sibling directory
        // cannot pass; for example "/d/dump2/x" does not start with "/d/dump/".
        String base = new File(dirPath + "/").getCanonicalPath();
        if(!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public String SmilToHtml(String path) {
        String smilPath = path + "/" + m_SmilFileName;
        File smilFile = new File(smilPath);
        String htmlPath = null;
        // Without smil.xml no page is built and null is returned.
        if(smilFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(smilPath));
                SAXParserFactory factory = SAXParserFactory.newInstance();  
                // the converter reads localName, which only a namespace-aware parser fills
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();  
                // external entities and DTDs resolve to nothing
                xmlReader.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                // The converter gets the dump directory, the output name and the header stored by
                // DumpFiles.
                xmlReader.setContentHandler(new SmilToHtmlConverter(path, "index.html", m_header));  
                xmlReader.parse(new InputSource(fis));                    
                // The path is set only after parsing finishes; any exception above leaves it null.
                htmlPath = path + "/" + "index.html";
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return htmlPath;
    }
}
