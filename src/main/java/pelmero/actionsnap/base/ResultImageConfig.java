/*
 * Plain holder of the output settings that the image tasks read: layout mode, effect mode, size
 * limits, orientation and ratio.
 */
package pelmero.actionsnap.base;

public class ResultImageConfig {
	public static final int DEFAULT_SIDE = 1024;
	public static final int DEFAULT_AREA = 1600000;
	
	int imageMode;
	int effectMode;
	int side = DEFAULT_SIDE;
	int area = DEFAULT_AREA;
	int orientation = 0;
	int ratio1 = -1;
	int ratio2 = -1;
}
