/*
 * Rounds n up to a multiple of x: n=10 and x=4 gives 3 times 4, which is 12.
 */
package com.test;

public class Divisor 
{
	public static int nextDivisor(double n, double x)
	{
		double quotient = n/x;
		quotient = Math.ceil(quotient);
		return (int) (x * quotient);
	}
}
