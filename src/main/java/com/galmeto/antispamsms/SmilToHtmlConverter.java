/*
 * Turns a SMIL layout, fed through a SAX parser, into one HTML file inside m_dir. startDocument
 * creates that file, opens m_fos and writes the page head plus m_sub and a rule. Each text or img
 * element that has a src then appends its content to the same stream. endDocument writes the
 * closing tags and closes the stream. m_fos is opened only in startDocument, so placeImg and
 * inlineTextFile depend on the parser having started the document first.
 */
package com.galmeto.antispamsms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmilToHtmlConverter extends DefaultHandler {
	private String m_htmlFileName;
	private String m_dir;
	private FileOutputStream m_fos;
	private String m_sub;
	
	public SmilToHtmlConverter(String dir,String htmlFileName,String sub) {
		m_htmlFileName = htmlFileName;
		m_dir = dir;
		m_fos = null;
		m_sub = sub;
	}
	
	public void startDocument() throws SAXException {
		super.startDocument();
		//create html
		String htmlHeader = "<html><head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'/></head><body>";
		File file = new File(m_dir + "/" + m_htmlFileName);
		try {
			file.createNewFile();
			m_fos = new FileOutputStream(file);
			m_fos.write(htmlHeader.getBytes());
			m_fos.write((m_sub + "<hr>").getBytes());
		} catch (FileNotFoundException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
	
	public void endDocument() throws SAXException {
		super.endDocument();
		String htmlFooter = "</body></html>";
		//release resources
		if (m_fos != null) {
			try {
				m_fos.write(htmlFooter.getBytes());
				m_fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startElement(String uri,
            String localName,
            String name,
            Attributes atts)
     throws SAXException {
		super.startElement(uri, localName, name, atts);
		//check which object should be processed
		if (localName.equalsIgnoreCase("text")) {
			// getIndex gives -1 when there is no src attribute, and SAX getValue(-1) returns null,
			// so the null check below covers a missing attribute as well as a blank one. Element
			// names match case-insensitively, so TEXT and Img count too.
			String textFileName = atts.getValue(atts.getIndex("src"));
			if (textFileName != null && textFileName.trim().length() > 0) {
				inlineTextFile(textFileName);
			}
		} else if (localName.equalsIgnoreCase("img")) {
			//image
			String imgFileName = atts.getValue(atts.getIndex("src"));
			if (imgFileName != null && imgFileName.trim().length() > 0) {
				placeImg(imgFileName);
			}
		}
	}
	
	/**
	 * Every "cid:" in the reference is removed, so "cid:pic.jpg" becomes src="pic.jpg", a name
	 * relative to the HTML file in m_dir. A write error is printed and the image is left out.
	 */
	public void placeImg(String imgFileName) {
		//remove the special string "cid:" if exists
		String imgLine = "<div align=\"center\"><img src=\"" + PlainTextConverter.escapeHtml(imgFileName.replaceAll("cid\\:", "")) + "\"></div>";
		//write to html file
		try {
			m_fos.write(imgLine.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	private boolean isInsideDir(File file) throws IOException {
		String basePath = new File(m_dir + "/").getCanonicalPath();
		// The trailing separator stops a sibling such as /data/mms2/x from matching a base of
		// /data/mms, because /data/mms/ is not a prefix of it.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// Both paths are canonical, so ".." parts and symbolic links are resolved before the
		// prefix test.
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	public void inlineTextFile(String textFileName) {
		File textFile = new File(m_dir + "/" + textFileName.replaceAll("cid\\:", ""));
		FileInputStream fis = null;
		try {
			// A text file whose resolved path falls outside m_dir is skipped silently, and nothing
			// is written for it.
			if (!isInsideDir(textFile)) {
				return;
			}
			fis = new FileInputStream(textFile);
			ByteArrayBuffer buffer = new ByteArrayBuffer(1024);			
			byte[] temp = new byte[256];
			int len = 0;
			// Reads 256-byte chunks into a buffer that starts at 1024 bytes and grows, stopping
			// when read returns -1. The bytes are then decoded with the platform default charset.
			while( (len = fis.read(temp)) > 0) {
				buffer.append(temp, 0, len);
			}
			
			//now buffer contains all content of the string file
			String str = new String(buffer.buffer(), 0, buffer.length());
			
			//do plain text conversion first, so the text stays escaped
			PlainTextConverter converter = new PlainTextConverter(str);
			str = converter.Process();

			//then replace html special characters with HTML tag
			str = SmsDumper.ReplaceHtmlSpecialChars(str);

			//surround string with HTML tag <p> </p>
			str = "<p>" + str + "</p>";
			
			//inline text file
			byte[]bytes = str.getBytes();
			// The finished paragraph is appended to the shared output stream after whatever
			// earlier elements wrote. Any read or write failure is printed, the element is left
			// out, and the finally block closes the input in every case.
			this.m_fos.write(bytes,0,bytes.length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			//clean up
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();					
				}
			}			
		}
	}
}
