/*
 * Returns the text after a path's last dot, or an empty string when there is no dot or a separator
 * follows it.
 */
package com.server.utilities;

public class FileName 
{
	public static String getExtension(String path)
	{
		String ext = "";
		int i = path.lastIndexOf('.');
		int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (i > p)
			ext = path.substring(i+1);
		return ext;
	}
}
