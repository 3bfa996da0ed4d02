/*
 * Fetches HTTP resources through HttpURLConnection. download reads a text response line by line
 * into one string. downFile streams a response into a file through FileUtils, skipping the
 * download when the file already exists, and opens its stream through getInputStreamFromUrl. Both
 * methods store the parsed URL in the url field, print any exception and report failure through
 * their return value instead of throwing.
 */
package com.galmeto.antispamsms;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader 
{
	private URL url = null;

	 public String 
	 download(String urlStr) 
	 {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try 
		{
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		
			// readLine strips line terminators, so lines are joined without separators; "a\nb"
			// comes back as "ab".
			while ((line = buffer.readLine()) != null) 
			{
				sb.append(line);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		} finally 
		{
			try 
			{
				buffer.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		// After a failure, whatever text was read before it is returned, which may be "".
		return sb.toString();
	}

	/**
	 * 下载文件并写入到SD卡。
	 * 
	 * @param urlStr
	 * @param path
	 *            写入到SD卡的路径，eg：/dir1/dir2/
	 * @param fileName
	 *            文件名。
	 * @return -1：下载过程中出现异常，0：成功下载，1：文件已存在
	 */
	public int 
	downFile(
			String urlStr, 
			String path,
			String fileName) 
	{
		InputStream inputStream = null;
		try 
		{
			FileUtils fileUtils = new FileUtils();
			// 如果目标文件已经存在，则不下载。文件名一样，则认为是同一个文件。
			if (fileUtils.isFileExist(path + fileName)) 
			return 1;

			inputStream = getInputStreamFromUrl(urlStr);
			File resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream);
			if (resultFile == null) 
			{
				return -1;
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		} finally 
		{
			try 
			{
				inputStream.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return 0;
	}

	public InputStream 
	getInputStreamFromUrl(
			String urlStr)
		throws 
			MalformedURLException, 
			IOException 
	{
		url = new URL(urlStr);
		// The caller owns the returned stream and must close it; downFile does this in its finally
		// block.
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlConn.getInputStream();
		
		return inputStream;
	}
}
