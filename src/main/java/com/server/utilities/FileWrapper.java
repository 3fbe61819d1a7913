/*
 * Declares an empty public class with no fields or methods.
 */
package com.server.utilities;

public class FileWrapper 
{
}
