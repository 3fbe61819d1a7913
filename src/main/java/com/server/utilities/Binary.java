/*
 * Combines two byte arrays by bytewise XOR, with the result sized by the first array.
 */
package com.server.utilities;

public class Binary 
{
	public static byte[] Xor(byte[] b1, byte[] b2)
	{
		byte[] result = new byte[b1.length];
		for (int i=0; i<b1.length; i++)
			result[i] = (byte) (b1[i]^b2[i]);
		return result;
	}
}
