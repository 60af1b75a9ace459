/*
 * Reads a whole file into memory, returning null when the path is missing, is not a regular file,
 * or fails to read. Successful reads log their length and, for files of at least four bytes, the
 * first four byte values.
 */
package com.brirario.tabbycat;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class StorageHelper
{
	public static byte[] readBytes(String path)
	{
		byte[] bytes = null;
		File file = new File(path);
		if (file.exists() && file.isFile())
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(file);
				bytes = IOUtils.toByteArray(in);
			}
			catch (IOException e)
			{
				Log.e("StorageHelper", e.getMessage() + "", e);
			}
			finally
			{
				// Runs on success and failure alike.
				IOUtils.closeQuietly(in);
			}
			

			Log.i("StorageHelper", "bytes are " + (bytes == null ? "null" : "not null"));
			if (bytes != null)
			{
				Log.i("StorageHelper", "bytes len: " + bytes.length);
				if (bytes.length >= 4)
					Log.i("StorageHelper", "bytes: " + bytes[0] + ", " + bytes[1] + ", " + bytes[2] + ", " + bytes[3]);
			}
		}

		return bytes;
	}
}
