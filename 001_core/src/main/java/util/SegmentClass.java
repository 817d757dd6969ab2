/*
 * Pair of ints; the short constructor zero-extends, so (short)-1 becomes 65535.
 */
package util;

public class SegmentClass {
	
	public int a;
	public int b;

	public SegmentClass(int a,int b) {
			this.a=a;
			this.b=b;
	}
	
	public SegmentClass(short a,short b) {
			this.a=0xFFFF&a;
			this.b=0xFFFF&b;
	}
}
