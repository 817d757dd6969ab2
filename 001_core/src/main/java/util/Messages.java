/*
 * Prints messages to standard error or standard output without adding a newline.
 */
package util;

public class Messages{
	public static void error(String m){
		System.err.print(m);
	}
	
	public static void info(String m){
		System.out.print(m);
	}
}
