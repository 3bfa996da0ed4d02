/*
 * Writes streams to files under the external storage root, read once per object into SDPATH;
 * callers pass paths relative to it, and write2SDFromInput makes the folders, copies the stream
 * and deletes the file again if copying fails.
 */
package com.galmeto.antispamsms;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under external storage; every path given is relative to its root, eg: dir1/dir2/.
 */
public class FileUtils {
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";

	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	/**
	 * Writes the stream to path + fileName, creating the folders. Returns the file, or null when
	 * writing fails, in which case nothing is left behind.
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		new File(SDPATH + path).mkdirs();
		File file = new File(SDPATH + path + fileName);
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			// A 4 KiB buffer; read returns -1 only at end of stream, and each pass writes just the
			// len bytes it read.
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
