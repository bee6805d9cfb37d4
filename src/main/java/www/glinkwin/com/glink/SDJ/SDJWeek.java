/*
 * One day's schedule entry: an enabled flag, an hour and a minute.
 */
package www.glinkwin.com.glink.SDJ;

public class SDJWeek {
	public boolean on;
	public int hour;
	public int min;
}
