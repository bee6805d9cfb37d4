/*
 * Plain holder for one map point: index, type tag, coordinates and angle.
 */
package www.glinkwin.com.glink.SDJ;

public class MapCell{
	short	index;
	byte	type;
	int		x;
	int		y;
	byte	angle;
}
