/*
 * Maps a number in [0,1] to a color by linear interpolation over a list of position/color control
 * points kept in ascending order of position. put adds a point and re-sorts the list. get finds
 * the point at or below the requested position and blends it with the next one. The static
 * factories each fill a fresh instance with a fixed ramp of points from 0 to 1, and getColormap
 * picks a factory by name through reflection, falling back to the gray ramp. The point list is the
 * only state, and get relies on the ascending order that put maintains, so points must be added
 * before colors are looked up.
 */
package misaren.util.foreign;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * a colormap class similar to Matlabs colormaps.
 * The standard full-range colormaps are provided as static construction methods.
 * can also be convenient used with the static {@link #getColormap(String)} method.
 */
public class Colormap {
	/**
	 * Control points in ascending order of position; put re-sorts after each insertion and get
	 * scans in this order, so adding to the vector by any other route would break lookups. The
	 * Vector synchronizes each single call, but put's contains, remove, add and sort run as
	 * separate steps.
	 */
	private Vector<PosColor> map = new Vector<PosColor>();
	/**
	 * Dynamically creates a standard matlab colormap with a given name, internally calls {@link #JET()} etc. methods
	 * @param name can be HOT, HSV, JET etc. see source method names
	 * @return a colormap with the specified type and initialized, or {@link #GRAY()} if the name is unknown
	 */
	public static Colormap getColormap(String name){
		// Any exception inside this block ends up in the catch, so the method never throws for a
		// bad name; it always returns some map.
		try {
			// Upper-casing with the root locale lets "jet" or "Jet" resolve to JET() whatever the
			// default locale; under Turkish casing rules "prism" would otherwise become a
			// dotted-capital spelling and miss PRISM. Passing no parameter types matches only a
			// method that takes no arguments, so put, get and getColormap itself can never be
			// selected, while any declared no-argument method with that name can.
			Method method = Colormap.class.getDeclaredMethod(name
					.toUpperCase(java.util.Locale.ROOT));
			// invoke(null) works because the factories are static. The cast holds because every
			// no-argument method declared here returns a Colormap.
			return (Colormap)method.invoke(null);
		} catch (Exception e) {
			// An unknown name (NoSuchMethodException), a null name (NullPointerException from
			// toUpperCase) and an exception thrown by a factory (wrapped in
			// InvocationTargetException) all end here; only the message is printed to standard
			// error, and the stack trace is dropped.
			System.err.println(e.getMessage());
		}
		// Reached only after a failure, so an unresolvable name still yields a usable map rather
		// than null; callers cannot tell this fallback from an explicit request for GRAY.
		return GRAY();
	}
	
	/**
	 * generates a new positional color using the given position and color
	 * @param p the position value in [0,1]
	 * @param c the color
	 */
	public void put(double p, Color c){
		// p is not range-checked. A point placed outside [0,1] still sorts into the list, but get
		// answers any p at or below 0 with the first entry and any p at or above 1 with the last
		// entry.
		PosColor pc=new PosColor(p,c);
		// contains and remove rely on PosColor's equals, so an earlier point is replaced only when
		// that equality treats the two as the same; otherwise both are kept and end up next to
		// each other after the sort.
		if (map.contains(pc))
			map.remove(pc);
		// Appending puts the new point at the end, possibly out of order, which is why the sort
		// below must follow before any call to get.
		map.add(pc);
		// Sorting after every add keeps get's scan valid for points added in any order.
		// Collections.sort is stable, so points with equal positions keep their insertion order.
		// The factories add points already in ascending order, so each of their sorts leaves the
		// order unchanged but still walks the whole list.
		Collections.sort( map, new Comparator<PosColor>() {
			public int compare( PosColor pc1, PosColor pc2 ) {
				// Double.compareTo orders by numeric value, placing -0.0 before 0.0 and NaN after
				// every number, so a point with a NaN position sorts last.
				return Double.valueOf(pc1.pos).compareTo(Double.valueOf(pc2.pos));
			}
		});
	}
	/**
	 * returns a color interpolated from the colormap
	 * currently a linear interpolation is used
	 * @param p a value in [0,1]
	 * @return the color corresponding to {@code p}
	 */
	public Color get(double p){
		// Positions at or below 0 return the first entry's stored Color unchanged, with no
		// interpolation. On an empty map, firstElement throws NoSuchElementException.
		if (p <= 0)
			return map.firstElement().color;
		// Clamps positions at or above 1 in the same way. Past these two checks p lies strictly
		// between 0 and 1, and the rest of the method needs at least two entries, because it
		// always reads the entry after minidx.
		if (p >= 1)
			return map.lastElement().color;

		// minidx and mindist track the entry with the smallest non-negative gap p - pos, which is
		// the nearest entry at or below p.
		int minidx = 0;
		// Starting at MAX_VALUE lets the first non-negative gap be accepted.
		double mindist = Double.MAX_VALUE;
		// The loop stops one short of the last entry so that minidx + 1 is always a valid index.
		// In the factory maps the last entry sits at 1.0 and p is below 1 here, so the last entry
		// could never be the one at or below p anyway.
		for (int n = 0; n <(map.size()-1); n++) {
			double dist = p - map.get(n).pos;
			// In ascending order the gap shrinks as n grows while pos <= p, so the last qualifying
			// entry wins; using <= makes the later of two entries at the same position win.
			// Example with JET and p = 0.5: the entry at 0.4920 gives a gap of 0.008, the one at
			// 0.5079 gives a negative gap and is skipped, so minidx points at 0.4920.
			if ((dist >= 0) && (dist <= mindist)) {
				mindist = dist;
				minidx = n;
			}
		}
		// minidx = nearest neighbor below p
		double d=map.get(minidx+1).pos-map.get(minidx).pos;
		// d becomes the fraction of the way from entry minidx to the next entry: 0 at the lower
		// entry, rising toward 1 near the upper. For p = 0.5 in JET, the interval is 0.5079 -
		// 0.4920 = 0.0159, so d = 0.008 / 0.0159 ≈ 0.503. Every factory map has strictly
		// increasing positions from 0 to 1, so for them the interval is never zero and d stays
		// within [0,1].
		d=mindist/d;	// mixing coefficient
		// Each channel is blended separately in RGB space as (1-d)·lower + d·upper. Continuing the
		// example: red = 0.497·128 + 0.503·143 ≈ 135.5, blue = 0.497·128 + 0.503·112 ≈ 119.9, and
		// green stays 255 because both entries have 255.
		double r=(1-d)*map.get(minidx).color.getRed()
				+d*map.get(minidx+1).color.getRed();
		double g=(1-d)*map.get(minidx).color.getGreen()
				+d*map.get(minidx+1).color.getGreen();
		double b=(1-d)*map.get(minidx).color.getBlue()
				+d*map.get(minidx+1).color.getBlue();
		// The int casts truncate rather than round, so the example gives (135, 255, 119), not
		// (136, 255, 120). With d in [0,1] each blend lies between two valid channel values, so
		// Color's 0 to 255 range check is met. A new Color is built on every call here, while the
		// two clamping branches return the stored instances.
		return new Color((int)r,(int)g,(int)b);
	}
	
	/**
	 * Matlabs jet colorscheme
	 */
	public static Colormap JET() {
		// Builds a blue-to-red ramp from 64 points at positions k/63 cut to four decimals (0.0158
		// for 1/63, 0.3333 for 21/63), the spacing used by every factory here except VGA. Blue
		// climbs from 143 to 255 in steps of 16, then green rises, then red rises while blue
		// falls, then green falls, and finally red dims to 128.
		Colormap c = new Colormap();
		// Integer literals with a leading zero, such as 000, are octal in Java. Every such literal
		// in these tables is below 8, so it equals its decimal value; a new entry written as 010
		// would mean 8, and 008 would not compile.
		c.put(0.0000, new Color(000,000,143));
		c.put(0.0158, new Color(000,000,159));
		c.put(0.0317, new Color(000,000,175));
		c.put(0.0476, new Color(000,000,191));
		c.put(0.0634, new Color(000,000,207));
		c.put(0.0793, new Color(000,000,223));
		c.put(0.0952, new Color(000,000,239));
		// Blue reaches 255 here and holds it while green rises 16 per step to 255 at 0.3650.
		c.put(0.1111, new Color(000,000,255));
		c.put(0.1269, new Color(000,16,255));
		c.put(0.1428, new Color(000,32,255));
		c.put(0.1587, new Color(000,48,255));
		c.put(0.1746, new Color(000,64,255));
		c.put(0.1904, new Color(000,80,255));
		c.put(0.2063, new Color(000,96,255));
		c.put(0.2222, new Color(000,112,255));
		c.put(0.2380, new Color(000,128,255));
		c.put(0.2539, new Color(000,143,255));
		c.put(0.2698, new Color(000,159,255));
		c.put(0.2857, new Color(000,175,255));
		c.put(0.3015, new Color(000,191,255));
		c.put(0.3174, new Color(000,207,255));
		c.put(0.3333, new Color(000,223,255));
		c.put(0.3492, new Color(000,239,255));
		// Cyan. From here red climbs by 16 per step while blue falls by the same amount, crossing
		// at (128,255,128) at 0.4920.
		c.put(0.3650, new Color(000,255,255));
		c.put(0.3809, new Color(16,255,239));
		c.put(0.3968, new Color(32,255,223));
		c.put(0.4126, new Color(48,255,207));
		c.put(0.4285, new Color(64,255,191));
		c.put(0.4444, new Color(80,255,175));
		c.put(0.4603, new Color(96,255,159));
		c.put(0.4761, new Color(112,255,143));
		c.put(0.4920, new Color(128,255,128));
		c.put(0.5079, new Color(143,255,112));
		c.put(0.5238, new Color(159,255,96));
		c.put(0.5396, new Color(175,255,80));
		c.put(0.5555, new Color(191,255,64));
		c.put(0.5714, new Color(207,255,48));
		c.put(0.5873, new Color(223,255,32));
		c.put(0.6031, new Color(239,255,16));
		// Yellow. Green now falls by 16 per step until pure red at 0.8730.
		c.put(0.6190, new Color(255,255,000));
		c.put(0.6349, new Color(255,239,000));
		c.put(0.6507, new Color(255,223,000));
		c.put(0.6666, new Color(255,207,000));
		c.put(0.6825, new Color(255,191,000));
		c.put(0.6984, new Color(255,175,000));
		c.put(0.7142, new Color(255,159,000));
		c.put(0.7301, new Color(255,143,000));
		c.put(0.7460, new Color(255,128,000));
		c.put(0.7619, new Color(255,112,000));
		c.put(0.7777, new Color(255,96,000));
		c.put(0.7936, new Color(255,80,000));
		c.put(0.8095, new Color(255,64,000));
		c.put(0.8253, new Color(255,48,000));
		c.put(0.8412, new Color(255,32,000));
		c.put(0.8571, new Color(255,16,000));
		// Pure red. Only red changes from here on, dimming by 16 per step to 128 at 1.0.
		c.put(0.8730, new Color(255,000,000));
		c.put(0.8888, new Color(239,000,000));
		c.put(0.9047, new Color(223,000,000));
		c.put(0.9206, new Color(207,000,000));
		c.put(0.9365, new Color(191,000,000));
		c.put(0.9523, new Color(175,000,000));
		c.put(0.9682, new Color(159,000,000));
		c.put(0.9841, new Color(143,000,000));
		// The last point sits exactly at 1.0 and the first at 0.0, so for any p strictly between
		// them get always finds a lower and an upper neighbour.
		c.put(1.0000, new Color(128,000,000));	
		// Every factory call builds a new instance, so a caller may put further points into the
		// result without affecting maps returned to other callers.
		return c;
	}
	/**
	 * Matlabs HSV Colorscheme
	 */
	public static Colormap HSV() {
		// Builds a hue circle in which channels change by about 24 per step: red, then near yellow
		// at 0.1746, green near 0.3492, cyan exactly at 0.5079, blue near 0.6825, magenta near
		// 0.8412, ending at (255,0,24) instead of wrapping back to pure red.
		Colormap c = new Colormap();
		c.put(0.0000, new Color(255,000,000));
		c.put(0.0158, new Color(255,24,000));
		c.put(0.0317, new Color(255,48,000));
		c.put(0.0476, new Color(255,72,000));
		c.put(0.0634, new Color(255,96,000));
		c.put(0.0793, new Color(255,120,000));
		c.put(0.0952, new Color(255,143,000));
		c.put(0.1111, new Color(255,167,000));
		c.put(0.1269, new Color(255,191,000));
		c.put(0.1428, new Color(255,215,000));
		c.put(0.1587, new Color(255,239,000));
		c.put(0.1746, new Color(247,255,000));
		c.put(0.1904, new Color(223,255,000));
		c.put(0.2063, new Color(199,255,000));
		c.put(0.2222, new Color(175,255,000));
		c.put(0.2380, new Color(151,255,000));
		c.put(0.2539, new Color(128,255,000));
		c.put(0.2698, new Color(104,255,000));
		c.put(0.2857, new Color(80,255,000));
		c.put(0.3015, new Color(56,255,000));
		c.put(0.3174, new Color(32,255,000));
		c.put(0.3333, new Color(8,255,000));
		// Red has just reached 0; from here blue rises by about 24 per step while green holds at
		// 255.
		c.put(0.3492, new Color(000,255,16));
		c.put(0.3650, new Color(000,255,40));
		c.put(0.3809, new Color(000,255,64));
		c.put(0.3968, new Color(000,255,88));
		c.put(0.4126, new Color(000,255,112));
		c.put(0.4285, new Color(000,255,135));
		c.put(0.4444, new Color(000,255,159));
		c.put(0.4603, new Color(000,255,183));
		c.put(0.4761, new Color(000,255,207));
		c.put(0.4920, new Color(000,255,231));
		c.put(0.5079, new Color(000,255,255));
		c.put(0.5238, new Color(000,231,255));
		c.put(0.5396, new Color(000,207,255));
		c.put(0.5555, new Color(000,183,255));
		c.put(0.5714, new Color(000,159,255));
		c.put(0.5873, new Color(000,135,255));
		c.put(0.6031, new Color(000,112,255));
		c.put(0.6190, new Color(000,88,255));
		c.put(0.6349, new Color(000,64,255));
		c.put(0.6507, new Color(000,40,255));
		c.put(0.6666, new Color(000,16,255));
		// Green has just reached 0; red now rises toward magenta while blue holds at 255.
		c.put(0.6825, new Color(8,000,255));
		c.put(0.6984, new Color(32,000,255));
		c.put(0.7142, new Color(56,000,255));
		c.put(0.7301, new Color(80,000,255));
		c.put(0.7460, new Color(104,000,255));
		c.put(0.7619, new Color(128,000,255));
		c.put(0.7777, new Color(151,000,255));
		c.put(0.7936, new Color(175,000,255));
		c.put(0.8095, new Color(199,000,255));
		c.put(0.8253, new Color(223,000,255));
		c.put(0.8412, new Color(247,000,255));
		c.put(0.8571, new Color(255,000,239));
		c.put(0.8730, new Color(255,000,215));
		c.put(0.8888, new Color(255,000,191));
		c.put(0.9047, new Color(255,000,167));
		c.put(0.9206, new Color(255,000,143));
		c.put(0.9365, new Color(255,000,120));
		c.put(0.9523, new Color(255,000,96));
		c.put(0.9682, new Color(255,000,72));
		c.put(0.9841, new Color(255,000,48));
		// Because the final point is not pure red, p = 1 returns (255,0,24) while p = 0 returns
		// (255,0,0); the two ends of the circle differ slightly.
		c.put(1.0000, new Color(255,000,24));	
		return c;
	}
	/**
	 * Matlabs hot colorscheme
	 */
	public static Colormap HOT() {
		// Builds a black-red-yellow-white ramp in three stages: red rises to 255, then green, then
		// blue. The first point is (11,0,0), not black, so p <= 0 returns that dark red.
		Colormap c = new Colormap();
		c.put(0.0000, new Color(11 ,000,000));
		c.put(0.0158, new Color(21 ,000,000));
		c.put(0.0317, new Color(32 ,000,000));
		c.put(0.0476, new Color(43 ,000,000));
		c.put(0.0634, new Color(53 ,000,000));
		c.put(0.0793, new Color(64 ,000,000));
		c.put(0.0952, new Color(74 ,000,000));
		c.put(0.1111, new Color(85 ,000,000));
		c.put(0.1269, new Color(96 ,000,000));
		c.put(0.1428, new Color(106,000,000));
		c.put(0.1587, new Color(117,000,000));
		c.put(0.1746, new Color(128,000,000));
		c.put(0.1904, new Color(138,000,000));
		c.put(0.2063, new Color(149,000,000));
		c.put(0.2222, new Color(159,000,000));
		c.put(0.2380, new Color(170,000,000));
		c.put(0.2539, new Color(181,000,000));
		c.put(0.2698, new Color(191,000,000));
		c.put(0.2857, new Color(202,000,000));
		c.put(0.3015, new Color(212,000,000));
		c.put(0.3174, new Color(223,000,000));
		c.put(0.3333, new Color(234,000,000));
		c.put(0.3492, new Color(244,000,000));
		// Red saturates here; green now rises by 10 or 11 per step, as red did, until 0.7460.
		c.put(0.3650, new Color(255,000,000));
		c.put(0.3809, new Color(255,11,000));
		c.put(0.3968, new Color(255,21,000));
		c.put(0.4126, new Color(255,32,000));
		c.put(0.4285, new Color(255,43,000));
		c.put(0.4444, new Color(255,53,000));
		c.put(0.4603, new Color(255,64,000));
		c.put(0.4761, new Color(255,74,000));
		c.put(0.4920, new Color(255,85,000));
		c.put(0.5079, new Color(255,96,000));
		c.put(0.5238, new Color(255,106,000));
		c.put(0.5396, new Color(255,117,000));
		c.put(0.5555, new Color(255,128,000));
		c.put(0.5714, new Color(255,138,000));
		c.put(0.5873, new Color(255,149,000));
		c.put(0.6031, new Color(255,159,000));
		c.put(0.6190, new Color(255,170,000));
		c.put(0.6349, new Color(255,181,000));
		c.put(0.6507, new Color(255,191,000));
		c.put(0.6666, new Color(255,202,000));
		c.put(0.6825, new Color(255,212,000));
		c.put(0.6984, new Color(255,223,000));
		c.put(0.7142, new Color(255,234,000));
		c.put(0.7301, new Color(255,244,000));
		// Yellow. Blue now rises by 16 per step, reaching white at 1.0.
		c.put(0.7460, new Color(255,255,000));
		c.put(0.7619, new Color(255,255,16));
		c.put(0.7777, new Color(255,255,32));
		c.put(0.7936, new Color(255,255,48));
		c.put(0.8095, new Color(255,255,64));
		c.put(0.8253, new Color(255,255,80));
		c.put(0.8412, new Color(255,255,96));
		c.put(0.8571, new Color(255,255,112));
		c.put(0.8730, new Color(255,255,128));
		c.put(0.8888, new Color(255,255,143));
		c.put(0.9047, new Color(255,255,159));
		c.put(0.9206, new Color(255,255,175));
		c.put(0.9365, new Color(255,255,191));
		c.put(0.9523, new Color(255,255,207));
		c.put(0.9682, new Color(255,255,223));
		c.put(0.9841, new Color(255,255,239));
		c.put(1.0000, new Color(255,255,255));	
		return c;
	}
	/**
	 * Matlabs gray colorscheme
	 */
	public static Colormap GRAY() {
		// Builds equal channels rising from 0 to 255, mostly by 4 per step, with an occasional
		// step of 5 (40 to 45 at 0.1746, 125 to 130 at 0.5079, 210 to 215 at 0.8412) so the last
		// point lands on 255. This is also the map getColormap returns for any name it cannot
		// resolve.
		Colormap c = new Colormap();
		c.put(0.0000,new Color(000, 000,000));
		// 004 is an octal literal equal to 4, the same value in decimal.
		c.put(0.0158,new Color(004, 004,004));
		c.put(0.0317,new Color(8, 8,8));
		c.put(0.0476,new Color(12, 12,12));
		c.put(0.0634,new Color(16, 16,16));
		c.put(0.0793,new Color(20, 20,20));
		c.put(0.0952,new Color(24, 24,24));
		c.put(0.1111,new Color(28, 28,28));
		c.put(0.1269,new Color(32, 32,32));
		c.put(0.1428,new Color(36, 36,36));
		c.put(0.1587,new Color(40, 40,40));
		c.put(0.1746,new Color(45, 45,45));
		c.put(0.1904,new Color(49, 49,49));
		c.put(0.2063,new Color(53, 53,53));
		c.put(0.2222,new Color(57, 57,57));
		c.put(0.2380,new Color(61, 61,61));
		c.put(0.2539,new Color(65, 65,65));
		c.put(0.2698,new Color(69, 69,69));
		c.put(0.2857,new Color(73, 73,73));
		c.put(0.3015,new Color(77, 77,77));
		c.put(0.3174,new Color(81, 81,81));
		c.put(0.3333,new Color(85, 85,85));
		c.put(0.3492,new Color(89, 89,89));
		c.put(0.3650,new Color(93, 93,93));
		c.put(0.3809,new Color(97, 97,97));
		c.put(0.3968,new Color(101, 101,101));
		c.put(0.4126,new Color(105, 105,105));
		c.put(0.4285,new Color(109, 109,109));
		c.put(0.4444,new Color(113, 113,113));
		c.put(0.4603,new Color(117, 117,117));
		c.put(0.4761,new Color(121, 121,121));
		c.put(0.4920,new Color(125, 125,125));
		c.put(0.5079,new Color(130, 130,130));
		c.put(0.5238,new Color(134, 134,134));
		c.put(0.5396,new Color(138, 138,138));
		c.put(0.5555,new Color(142, 142,142));
		c.put(0.5714,new Color(146, 146,146));
		c.put(0.5873,new Color(150, 150,150));
		c.put(0.6031,new Color(154, 154,154));
		c.put(0.6190,new Color(158, 158,158));
		c.put(0.6349,new Color(162, 162,162));
		c.put(0.6507,new Color(166, 166,166));
		c.put(0.6666,new Color(170, 170,170));
		c.put(0.6825,new Color(174, 174,174));
		c.put(0.6984,new Color(178, 178,178));
		c.put(0.7142,new Color(182, 182,182));
		c.put(0.7301,new Color(186, 186,186));
		c.put(0.7460,new Color(190, 190,190));
		c.put(0.7619,new Color(194, 194,194));
		c.put(0.7777,new Color(198, 198,198));
		c.put(0.7936,new Color(202, 202,202));
		c.put(0.8095,new Color(206, 206,206));
		c.put(0.8253,new Color(210, 210,210));
		c.put(0.8412,new Color(215, 215,215));
		c.put(0.8571,new Color(219, 219,219));
		c.put(0.8730,new Color(223, 223,223));
		c.put(0.8888,new Color(227, 227,227));
		c.put(0.9047,new Color(231, 231,231));
		c.put(0.9206,new Color(235, 235,235));
		c.put(0.9365,new Color(239, 239,239));
		c.put(0.9523,new Color(243, 243,243));
		c.put(0.9682,new Color(247, 247,247));
		c.put(0.9841,new Color(251, 251,251));
		c.put(1.0000,new Color(255, 255,255));	
		return c;
	}
	/**
	 * Matlabs summer colorscheme
	 */
	public static Colormap SUMMER() {
		// Builds a green-to-yellow ramp: red climbs from 0 to 255 in the same steps as GRAY, green
		// climbs at half that rate from 128 to 255, and blue holds at 102 throughout.
		Colormap c = new Colormap();
		c.put(0.0000,new Color(000,128,102));
		c.put(0.0158,new Color(004,130,102));
		c.put(0.0317,new Color(8,132,102));
		c.put(0.0476,new Color(12,134,102));
		c.put(0.0634,new Color(16,136,102));
		c.put(0.0793,new Color(20,138,102));
		c.put(0.0952,new Color(24,140,102));
		c.put(0.1111,new Color(28,142,102));
		c.put(0.1269,new Color(32,144,102));
		c.put(0.1428,new Color(36,146,102));
		c.put(0.1587,new Color(40,148,102));
		c.put(0.1746,new Color(45,150,102));
		c.put(0.1904,new Color(49,152,102));
		c.put(0.2063,new Color(53,154,102));
		c.put(0.2222,new Color(57,156,102));
		c.put(0.2380,new Color(61,158,102));
		c.put(0.2539,new Color(65,160,102));
		c.put(0.2698,new Color(69,162,102));
		c.put(0.2857,new Color(73,164,102));
		c.put(0.3015,new Color(77,166,102));
		c.put(0.3174,new Color(81,168,102));
		c.put(0.3333,new Color(85,170,102));
		c.put(0.3492,new Color(89,172,102));
		c.put(0.3650,new Color(93,174,102));
		c.put(0.3809,new Color(97,176,102));
		c.put(0.3968,new Color(101,178,102));
		c.put(0.4126,new Color(105,180,102));
		c.put(0.4285,new Color(109,182,102));
		c.put(0.4444,new Color(113,184,102));
		c.put(0.4603,new Color(117,186,102));
		c.put(0.4761,new Color(121,188,102));
		c.put(0.4920,new Color(125,190,102));
		c.put(0.5079,new Color(130,192,102));
		c.put(0.5238,new Color(134,194,102));
		c.put(0.5396,new Color(138,196,102));
		c.put(0.5555,new Color(142,198,102));
		c.put(0.5714,new Color(146,200,102));
		c.put(0.5873,new Color(150,202,102));
		c.put(0.6031,new Color(154,204,102));
		c.put(0.6190,new Color(158,206,102));
		c.put(0.6349,new Color(162,208,102));
		c.put(0.6507,new Color(166,210,102));
		c.put(0.6666,new Color(170,212,102));
		c.put(0.6825,new Color(174,215,102));
		c.put(0.6984,new Color(178,217,102));
		c.put(0.7142,new Color(182,219,102));
		c.put(0.7301,new Color(186,221,102));
		c.put(0.7460,new Color(190,223,102));
		c.put(0.7619,new Color(194,225,102));
		c.put(0.7777,new Color(198,227,102));
		c.put(0.7936,new Color(202,229,102));
		c.put(0.8095,new Color(206,231,102));
		c.put(0.8253,new Color(210,233,102));
		c.put(0.8412,new Color(215,235,102));
		c.put(0.8571,new Color(219,237,102));
		c.put(0.8730,new Color(223,239,102));
		c.put(0.8888,new Color(227,241,102));
		c.put(0.9047,new Color(231,243,102));
		c.put(0.9206,new Color(235,245,102));
		c.put(0.9365,new Color(239,247,102));
		c.put(0.9523,new Color(243,249,102));
		c.put(0.9682,new Color(247,251,102));
		c.put(0.9841,new Color(251,253,102));
		// Ends at (255,255,102), a light yellow, not white; blue never changes in this map.
		c.put(1.0000,new Color(255,255,102));
		return c;
	}
	/**
	 * Matlabs winter colorscheme
	 */
	public static Colormap WINTER() {
		// Builds a blue-to-green ramp: red stays 0, green climbs in the same steps as GRAY, and
		// blue falls by about 2 per step from 255 to 128.
		Colormap c = new Colormap();
		c.put(0.0000,new Color(000,000,255));
		c.put(0.0158,new Color(000,004,253));
		c.put(0.0317,new Color(000,8,251));
		c.put(0.0476,new Color(000,12,249));
		c.put(0.0634,new Color(000,16,247));
		c.put(0.0793,new Color(000,20,245));
		c.put(0.0952,new Color(000,24,243));
		c.put(0.1111,new Color(000,28,241));
		c.put(0.1269,new Color(000,32,239));
		c.put(0.1428,new Color(000,36,237));
		c.put(0.1587,new Color(000,40,235));
		c.put(0.1746,new Color(000,45,233));
		c.put(0.1904,new Color(000,49,231));
		c.put(0.2063,new Color(000,53,229));
		c.put(0.2222,new Color(000,57,227));
		c.put(0.2380,new Color(000,61,225));
		c.put(0.2539,new Color(000,65,223));
		c.put(0.2698,new Color(000,69,221));
		c.put(0.2857,new Color(000,73,219));
		c.put(0.3015,new Color(000,77,217));
		c.put(0.3174,new Color(000,81,215));
		c.put(0.3333,new Color(000,85,212));
		c.put(0.3492,new Color(000,89,210));
		c.put(0.3650,new Color(000,93,208));
		c.put(0.3809,new Color(000,97,206));
		c.put(0.3968,new Color(000,101,204));
		c.put(0.4126,new Color(000,105,202));
		c.put(0.4285,new Color(000,109,200));
		c.put(0.4444,new Color(000,113,198));
		c.put(0.4603,new Color(000,117,196));
		c.put(0.4761,new Color(000,121,194));
		c.put(0.4920,new Color(000,125,192));
		c.put(0.5079,new Color(000,130,190));
		c.put(0.5238,new Color(000,134,188));
		c.put(0.5396,new Color(000,138,186));
		c.put(0.5555,new Color(000,142,184));
		c.put(0.5714,new Color(000,146,182));
		c.put(0.5873,new Color(000,150,180));
		c.put(0.6031,new Color(000,154,178));
		c.put(0.6190,new Color(000,158,176));
		c.put(0.6349,new Color(000,162,174));
		c.put(0.6507,new Color(000,166,172));
		c.put(0.6666,new Color(000,170,170));
		c.put(0.6825,new Color(000,174,168));
		c.put(0.6984,new Color(000,178,166));
		c.put(0.7142,new Color(000,182,164));
		c.put(0.7301,new Color(000,186,162));
		c.put(0.7460,new Color(000,190,160));
		c.put(0.7619,new Color(000,194,158));
		c.put(0.7777,new Color(000,198,156));
		c.put(0.7936,new Color(000,202,154));
		c.put(0.8095,new Color(000,206,152));
		c.put(0.8253,new Color(000,210,150));
		c.put(0.8412,new Color(000,215,148));
		c.put(0.8571,new Color(000,219,146));
		c.put(0.8730,new Color(000,223,144));
		c.put(0.8888,new Color(000,227,142));
		c.put(0.9047,new Color(000,231,140));
		c.put(0.9206,new Color(000,235,138));
		c.put(0.9365,new Color(000,239,136));
		c.put(0.9523,new Color(000,243,134));
		c.put(0.9682,new Color(000,247,132));
		c.put(0.9841,new Color(000,251,130));
		// The final point (0,255,128) keeps half-strength blue, so p = 1 is not pure green.
		c.put(1.0000,new Color(000,255,128));
		return c;
	}
	/**
	 * Matlabs spring colorscheme
	 */
	public static Colormap SPRING() {
		// Builds a magenta-to-yellow ramp: red is fixed at 255, green climbs from 0 to 255, and
		// blue falls from 255 to 0 as its mirror, crossing between 0.4920 (125 and 130) and 0.5079
		// (130 and 125).
		Colormap c = new Colormap();
		c.put(0.0000,new Color(255, 000,255));
		c.put(0.0158,new Color(255, 004,251));
		c.put(0.0317,new Color(255, 8,247));
		c.put(0.0476,new Color(255, 12,243));
		c.put(0.0634,new Color(255, 16,239));
		c.put(0.0793,new Color(255, 20,235));
		c.put(0.0952,new Color(255, 24,231));
		c.put(0.1111,new Color(255, 28,227));
		c.put(0.1269,new Color(255, 32,223));
		c.put(0.1428,new Color(255, 36,219));
		c.put(0.1587,new Color(255, 40,215));
		c.put(0.1746,new Color(255, 45,210));
		c.put(0.1904,new Color(255, 49,206));
		c.put(0.2063,new Color(255, 53,202));
		c.put(0.2222,new Color(255, 57,198));
		c.put(0.2380,new Color(255, 61,194));
		c.put(0.2539,new Color(255, 65,190));
		c.put(0.2698,new Color(255, 69,186));
		c.put(0.2857,new Color(255, 73,182));
		c.put(0.3015,new Color(255, 77,178));
		c.put(0.3174,new Color(255, 81,174));
		c.put(0.3333,new Color(255, 85,170));
		c.put(0.3492,new Color(255, 89,166));
		c.put(0.3650,new Color(255, 93,162));
		c.put(0.3809,new Color(255, 97,158));
		c.put(0.3968,new Color(255, 101,154));
		c.put(0.4126,new Color(255, 105,150));
		c.put(0.4285,new Color(255, 109,146));
		c.put(0.4444,new Color(255, 113,142));
		c.put(0.4603,new Color(255, 117,138));
		c.put(0.4761,new Color(255, 121,134));
		c.put(0.4920,new Color(255, 125,130));
		c.put(0.5079,new Color(255, 130,125));
		c.put(0.5238,new Color(255, 134,121));
		c.put(0.5396,new Color(255, 138,117));
		c.put(0.5555,new Color(255, 142,113));
		c.put(0.5714,new Color(255, 146,109));
		c.put(0.5873,new Color(255, 150,105));
		c.put(0.6031,new Color(255, 154,101));
		c.put(0.6190,new Color(255, 158,97));
		c.put(0.6349,new Color(255, 162,93));
		c.put(0.6507,new Color(255, 166,89));
		c.put(0.6666,new Color(255, 170,85));
		c.put(0.6825,new Color(255, 174,81));
		c.put(0.6984,new Color(255, 178,77));
		c.put(0.7142,new Color(255, 182,73));
		c.put(0.7301,new Color(255, 186,69));
		c.put(0.7460,new Color(255, 190,65));
		c.put(0.7619,new Color(255, 194,61));
		c.put(0.7777,new Color(255, 198,57));
		c.put(0.7936,new Color(255, 202,53));
		c.put(0.8095,new Color(255, 206,49));
		c.put(0.8253,new Color(255, 210,45));
		c.put(0.8412,new Color(255, 215,40));
		c.put(0.8571,new Color(255, 219,36));
		c.put(0.8730,new Color(255, 223,32));
		c.put(0.8888,new Color(255, 227,28));
		c.put(0.9047,new Color(255, 231,24));
		c.put(0.9206,new Color(255, 235,20));
		c.put(0.9365,new Color(255, 239,16));
		c.put(0.9523,new Color(255, 243,12));
		c.put(0.9682,new Color(255, 247,8));
		c.put(0.9841,new Color(255, 251,004));
		// Every point keeps green plus blue at about 255, so any value get blends from two
		// neighbours keeps that sum too, apart from truncation.
		c.put(1.0000,new Color(255, 255,000));
		return c;
	}
	/**
	 * Matlabs autumn colorscheme
	 */
	public static Colormap AUTUMN() {
		// Builds a red-to-yellow ramp: red stays 255 and blue stays 0, and only green climbs from
		// 0 to 255, so interpolation here only ever changes one channel.
		Colormap c = new Colormap();
		c.put(0.0000,new Color(255, 000, 000));
		c.put(0.0158,new Color(255, 004, 000));
		c.put(0.0317,new Color(255, 8, 000));
		c.put(0.0476,new Color(255, 12, 000));
		c.put(0.0634,new Color(255, 16, 000));
		c.put(0.0793,new Color(255, 20, 000));
		c.put(0.0952,new Color(255, 24, 000));
		c.put(0.1111,new Color(255, 28, 000));
		c.put(0.1269,new Color(255, 32, 000));
		c.put(0.1428,new Color(255, 36, 000));
		c.put(0.1587,new Color(255, 40, 000));
		c.put(0.1746,new Color(255, 45, 000));
		c.put(0.1904,new Color(255, 49, 000));
		c.put(0.2063,new Color(255, 53, 000));
		c.put(0.2222,new Color(255, 57, 000));
		c.put(0.2380,new Color(255, 61, 000));
		c.put(0.2539,new Color(255, 65, 000));
		c.put(0.2698,new Color(255, 69, 000));
		c.put(0.2857,new Color(255, 73, 000));
		c.put(0.3015,new Color(255, 77, 000));
		c.put(0.3174,new Color(255, 81, 000));
		c.put(0.3333,new Color(255, 85, 000));
		c.put(0.3492,new Color(255, 89, 000));
		c.put(0.3650,new Color(255, 93, 000));
		c.put(0.3809,new Color(255, 97, 000));
		c.put(0.3968,new Color(255, 101, 000));
		c.put(0.4126,new Color(255, 105, 000));
		c.put(0.4285,new Color(255, 109, 000));
		c.put(0.4444,new Color(255, 113, 000));
		c.put(0.4603,new Color(255, 117, 000));
		c.put(0.4761,new Color(255, 121, 000));
		c.put(0.4920,new Color(255, 125, 000));
		c.put(0.5079,new Color(255, 130, 000));
		c.put(0.5238,new Color(255, 134, 000));
		c.put(0.5396,new Color(255, 138, 000));
		c.put(0.5555,new Color(255, 142, 000));
		c.put(0.5714,new Color(255, 146, 000));
		c.put(0.5873,new Color(255, 150, 000));
		c.put(0.6031,new Color(255, 154, 000));
		c.put(0.6190,new Color(255, 158, 000));
		c.put(0.6349,new Color(255, 162, 000));
		c.put(0.6507,new Color(255, 166, 000));
		c.put(0.6666,new Color(255, 170, 000));
		c.put(0.6825,new Color(255, 174, 000));
		c.put(0.6984,new Color(255, 178, 000));
		c.put(0.7142,new Color(255, 182, 000));
		c.put(0.7301,new Color(255, 186, 000));
		c.put(0.7460,new Color(255, 190, 000));
		c.put(0.7619,new Color(255, 194, 000));
		c.put(0.7777,new Color(255, 198, 000));
		c.put(0.7936,new Color(255, 202, 000));
		c.put(0.8095,new Color(255, 206, 000));
		c.put(0.8253,new Color(255, 210, 000));
		c.put(0.8412,new Color(255, 215, 000));
		c.put(0.8571,new Color(255, 219, 000));
		c.put(0.8730,new Color(255, 223, 000));
		c.put(0.8888,new Color(255, 227, 000));
		c.put(0.9047,new Color(255, 231, 000));
		c.put(0.9206,new Color(255, 235, 000));
		c.put(0.9365,new Color(255, 239, 000));
		c.put(0.9523,new Color(255, 243, 000));
		c.put(0.9682,new Color(255, 247, 000));
		c.put(0.9841,new Color(255, 251, 000));
		// Ends at pure yellow.
		c.put(1.0000,new Color(255, 255, 000));	
		return c;
	}
	/**
	 * Matlabs cool colorscheme
	 */
	public static Colormap COOL() {
		// Builds a cyan-to-magenta ramp: blue is fixed at 255, red climbs from 0 to 255, and green
		// falls from 255 to 0 as its mirror image.
		Colormap c = new Colormap();
		c.put(0.0000,new Color(000,255,255));
		c.put(0.0158,new Color(004,251,255));
		c.put(0.0317,new Color(8,247,255));
		c.put(0.0476,new Color(12,243,255));
		c.put(0.0634,new Color(16,239,255));
		c.put(0.0793,new Color(20,235,255));
		c.put(0.0952,new Color(24,231,255));
		c.put(0.1111,new Color(28,227,255));
		c.put(0.1269,new Color(32,223,255));
		c.put(0.1428,new Color(36,219,255));
		c.put(0.1587,new Color(40,215,255));
		c.put(0.1746,new Color(45,210,255));
		c.put(0.1904,new Color(49,206,255));
		c.put(0.2063,new Color(53,202,255));
		c.put(0.2222,new Color(57,198,255));
		c.put(0.2380,new Color(61,194,255));
		c.put(0.2539,new Color(65,190,255));
		c.put(0.2698,new Color(69,186,255));
		c.put(0.2857,new Color(73,182,255));
		c.put(0.3015,new Color(77,178,255));
		c.put(0.3174,new Color(81,174,255));
		c.put(0.3333,new Color(85,170,255));
		c.put(0.3492,new Color(89,166,255));
		c.put(0.3650,new Color(93,162,255));
		c.put(0.3809,new Color(97,158,255));
		c.put(0.3968,new Color(101,154,255));
		c.put(0.4126,new Color(105,150,255));
		c.put(0.4285,new Color(109,146,255));
		c.put(0.4444,new Color(113,142,255));
		c.put(0.4603,new Color(117,138,255));
		c.put(0.4761,new Color(121,134,255));
		c.put(0.4920,new Color(125,130,255));
		c.put(0.5079,new Color(130,125,255));
		c.put(0.5238,new Color(134,121,255));
		c.put(0.5396,new Color(138,117,255));
		c.put(0.5555,new Color(142,113,255));
		c.put(0.5714,new Color(146,109,255));
		c.put(0.5873,new Color(150,105,255));
		c.put(0.6031,new Color(154,101,255));
		c.put(0.6190,new Color(158,97,255));
		c.put(0.6349,new Color(162,93,255));
		c.put(0.6507,new Color(166,89,255));
		c.put(0.6666,new Color(170,85,255));
		c.put(0.6825,new Color(174,81,255));
		c.put(0.6984,new Color(178,77,255));
		c.put(0.7142,new Color(182,73,255));
		c.put(0.7301,new Color(186,69,255));
		c.put(0.7460,new Color(190,65,255));
		c.put(0.7619,new Color(194,61,255));
		c.put(0.7777,new Color(198,57,255));
		c.put(0.7936,new Color(202,53,255));
		c.put(0.8095,new Color(206,49,255));
		c.put(0.8253,new Color(210,45,255));
		c.put(0.8412,new Color(215,40,255));
		c.put(0.8571,new Color(219,36,255));
		c.put(0.8730,new Color(223,32,255));
		c.put(0.8888,new Color(227,28,255));
		c.put(0.9047,new Color(231,24,255));
		c.put(0.9206,new Color(235,20,255));
		c.put(0.9365,new Color(239,16,255));
		c.put(0.9523,new Color(243,12,255));
		c.put(0.9682,new Color(247,8,255));
		c.put(0.9841,new Color(251,004,255));
		// Ends at pure magenta (255,0,255).
		c.put(1.0000,new Color(255,000,255));
		return c;
	}
	/**
	 * Matlabs prism colorscheme
	 */
	public static Colormap PRISM() {
		// Builds a cycle of six colours repeated in order: red, orange (255,128,0), yellow, green,
		// blue and violet (170,0,255), with green at 1.0 ending a partial cycle. get interpolates,
		// so a position between two points gives a blend rather than a solid band: p = 0.0079,
		// halfway from red to orange, returns roughly (255,64,0).
		Colormap c = new Colormap();
		c.put(0.0000,new Color(255,000,000));
		c.put(0.0158,new Color(255,128,000));
		c.put(0.0317,new Color(255,255,000));
		c.put(0.0476,new Color(000,255,000));
		c.put(0.0634,new Color(000,000,255));
		c.put(0.0793,new Color(170,000,255));
		// The second cycle starts here with red again; each cycle spans six points, about 0.095 of
		// the range.
		c.put(0.0952,new Color(255,000,000));
		c.put(0.1111,new Color(255,128,000));
		c.put(0.1269,new Color(255,255,000));
		c.put(0.1428,new Color(000,255,000));
		c.put(0.1587,new Color(000,000,255));
		c.put(0.1746,new Color(170,000,255));
		c.put(0.1904,new Color(255,000,000));
		c.put(0.2063,new Color(255,128,000));
		c.put(0.2222,new Color(255,255,000));
		c.put(0.2380,new Color(000,255,000));
		c.put(0.2539,new Color(000,000,255));
		c.put(0.2698,new Color(170,000,255));
		c.put(0.2857,new Color(255,000,000));
		c.put(0.3015,new Color(255,128,000));
		c.put(0.3174,new Color(255,255,000));
		c.put(0.3333,new Color(000,255,000));
		c.put(0.3492,new Color(000,000,255));
		c.put(0.3650,new Color(170,000,255));
		c.put(0.3809,new Color(255,000,000));
		c.put(0.3968,new Color(255,128,000));
		c.put(0.4126,new Color(255,255,000));
		c.put(0.4285,new Color(000,255,000));
		c.put(0.4444,new Color(000,000,255));
		c.put(0.4603,new Color(170,000,255));
		c.put(0.4761,new Color(255,000,000));
		c.put(0.4920,new Color(255,128,000));
		c.put(0.5079,new Color(255,255,000));
		c.put(0.5238,new Color(000,255,000));
		c.put(0.5396,new Color(000,000,255));
		c.put(0.5555,new Color(170,000,255));
		c.put(0.5714,new Color(255,000,000));
		c.put(0.5873,new Color(255,128,000));
		c.put(0.6031,new Color(255,255,000));
		c.put(0.6190,new Color(000,255,000));
		c.put(0.6349,new Color(000,000,255));
		c.put(0.6507,new Color(170,000,255));
		c.put(0.6666,new Color(255,000,000));
		c.put(0.6825,new Color(255,128,000));
		c.put(0.6984,new Color(255,255,000));
		c.put(0.7142,new Color(000,255,000));
		c.put(0.7301,new Color(000,000,255));
		c.put(0.7460,new Color(170,000,255));
		c.put(0.7619,new Color(255,000,000));
		c.put(0.7777,new Color(255,128,000));
		c.put(0.7936,new Color(255,255,000));
		c.put(0.8095,new Color(000,255,000));
		c.put(0.8253,new Color(000,000,255));
		c.put(0.8412,new Color(170,000,255));
		c.put(0.8571,new Color(255,000,000));
		c.put(0.8730,new Color(255,128,000));
		c.put(0.8888,new Color(255,255,000));
		c.put(0.9047,new Color(000,255,000));
		c.put(0.9206,new Color(000,000,255));
		c.put(0.9365,new Color(170,000,255));
		c.put(0.9523,new Color(255,000,000));
		c.put(0.9682,new Color(255,128,000));
		c.put(0.9841,new Color(255,255,000));
		// With the final point at green, p = 1 returns green while p just below 1 blends yellow
		// toward green.
		c.put(1.0000,new Color(000,255,000));
		return c;
	}
	/**
	 * Matlabs VGA colorscheme
	 */
	public static Colormap VGA() {
		// Builds sixteen points spaced k/15 (0.0666 for 1/15) instead of the 1/63 spacing used
		// elsewhere: white, light gray, the six bright primaries and secondaries, black, mid gray,
		// then the same six at half intensity (128). get still interpolates, so p = 0.5 lands
		// between magenta at 0.4666 and black at 0.5333 and returns roughly (127,0,127), not one
		// of the sixteen listed colours.
		Colormap c = new Colormap();
		c.put(0.0000,new Color( 255, 255, 255));
		c.put(0.0666,new Color( 191, 191, 191));
		c.put(0.1333,new Color( 255, 000, 000));
		c.put(0.2000,new Color( 255, 255, 000));
		c.put(0.2666,new Color( 000, 255, 000));
		c.put(0.3333,new Color( 000, 255, 255));
		c.put(0.4000,new Color( 000, 000, 255));
		c.put(0.4666,new Color( 255, 000, 255));
		// Black sits in the middle of the range, so positions just either side of 0.5333 blend
		// toward dark versions of magenta and gray.
		c.put(0.5333,new Color( 000, 000, 000));
		c.put(0.6000,new Color( 128, 128, 128));
		c.put(0.6666,new Color( 128, 000, 000));
		c.put(0.7333,new Color( 128, 128, 000));
		c.put(0.8000,new Color( 000, 128, 000));
		c.put(0.8666,new Color( 000, 128, 128));
		c.put(0.9333,new Color( 000, 000, 128));
		c.put(1.0000,new Color( 128, 000, 128));
		return c;
	}
	/**
	 * Matlabs colorcube colorscheme
	 */
	public static Colormap COLORCUBE() {
		// Builds the first 38 points, up to 0.5873, stepping through channel combinations on
		// levels 0, 85, 170 and 255 for red and green and 0, 128 and 255 for blue. After them come
		// separate ramps of pure red, pure green and pure blue in steps of about 43, and finally a
		// gray ramp from black to white.
		Colormap c = new Colormap();
		c.put(0.0000,new Color(85, 85, 000));
		c.put(0.0158,new Color(85, 170, 000));
		c.put(0.0317,new Color(85, 255, 000));
		c.put(0.0476,new Color(170, 85, 000));
		c.put(0.0634,new Color(170, 170, 000));
		c.put(0.0793,new Color(170, 255, 000));
		c.put(0.0952,new Color(255, 85, 000));
		c.put(0.1111,new Color(255, 170, 000));
		c.put(0.1269,new Color(255, 255, 000));
		// Blue moves up to 128 here and red restarts at 0, so neighbouring points are not close in
		// colour and interpolated values between them can be colours that appear nowhere in the
		// list.
		c.put(0.1428,new Color(000, 85, 128));
		c.put(0.1587,new Color(000, 170, 128));
		c.put(0.1746,new Color(000, 255, 128));
		c.put(0.1904,new Color(85, 000, 128));
		c.put(0.2063,new Color(85, 85, 128));
		c.put(0.2222,new Color(85, 170, 128));
		c.put(0.2380,new Color(85, 255, 128));
		c.put(0.2539,new Color(170, 000, 128));
		c.put(0.2698,new Color(170, 85, 128));
		c.put(0.2857,new Color(170, 170, 128));
		c.put(0.3015,new Color(170, 255, 128));
		c.put(0.3174,new Color(255, 000, 128));
		c.put(0.3333,new Color(255, 85, 128));
		c.put(0.3492,new Color(255, 170, 128));
		c.put(0.3650,new Color(255, 255, 128));
		c.put(0.3809,new Color(000, 85, 255));
		c.put(0.3968,new Color(000, 170, 255));
		c.put(0.4126,new Color(000, 255, 255));
		c.put(0.4285,new Color(85, 000, 255));
		c.put(0.4444,new Color(85, 85, 255));
		c.put(0.4603,new Color(85, 170, 255));
		c.put(0.4761,new Color(85, 255, 255));
		c.put(0.4920,new Color(170, 000, 255));
		c.put(0.5079,new Color(170, 85, 255));
		c.put(0.5238,new Color(170, 170, 255));
		c.put(0.5396,new Color(170, 255, 255));
		c.put(0.5555,new Color(255, 000, 255));
		c.put(0.5714,new Color(255, 85, 255));
		c.put(0.5873,new Color(255, 170, 255));
		// Start of the pure red ramp (43 up to 255 by 0.6825). Positions between 0.5873 and here
		// blend (255,170,255) with (43,0,0).
		c.put(0.6031,new Color(43, 000, 000));
		c.put(0.6190,new Color(85, 000, 000));
		c.put(0.6349,new Color(128, 000, 000));
		c.put(0.6507,new Color(170, 000, 000));
		c.put(0.6666,new Color(212, 000, 000));
		c.put(0.6825,new Color(255, 000, 000));
		// Pure green ramp, from 43 up to 255 by 0.7777.
		c.put(0.6984,new Color(000, 43, 000));
		c.put(0.7142,new Color(000, 85, 000));
		c.put(0.7301,new Color(000, 128, 000));
		c.put(0.7460,new Color(000, 170, 000));
		c.put(0.7619,new Color(000, 212, 000));
		c.put(0.7777,new Color(000, 255, 000));
		// Pure blue ramp, from 43 up to 255 by 0.8730.
		c.put(0.7936,new Color(000, 000, 43));
		c.put(0.8095,new Color(000, 000, 85));
		c.put(0.8253,new Color(000, 000, 128));
		c.put(0.8412,new Color(000, 000, 170));
		c.put(0.8571,new Color(000, 000, 212));
		c.put(0.8730,new Color(000, 000, 255));
		// Gray ramp from black to white, rising about 36 or 37 per step and ending at
		// (255,255,255) at 1.0.
		c.put(0.8888,new Color(000, 000, 000));
		c.put(0.9047,new Color( 36, 36, 36));
		c.put(0.9206,new Color( 73, 73, 73));
		c.put(0.9365,new Color( 109, 109, 109));
		c.put(0.9523,new Color( 146, 146, 146));
		c.put(0.9682,new Color( 182, 182, 182));
		c.put(0.9841,new Color( 219, 219, 219));
		c.put(1.0000,new Color( 255, 255, 255));
		return c;
	}
	/**
	 * Matlabs lines colorscheme
	 */
	public static Colormap LINES() {
		// Builds seven colours repeated every seven points: blue, dark green (0,128,0), red,
		// (0,191,191), (191,0,191), (191,191,0) and dark gray (64,64,64). The 64th point at 1.0 is
		// blue again. As with PRISM, get blends neighbouring entries for positions between points.
		Colormap c = new Colormap();
		c.put(0.0000,new Color( 000,000,255));
		c.put(0.0158,new Color( 000,128,000));
		c.put(0.0317,new Color( 255,000,000));
		c.put(0.0476,new Color( 000,191,191));
		c.put(0.0634,new Color( 191,000,191));
		c.put(0.0793,new Color( 191,191,000));
		// The dark gray closes each cycle; the next point at 0.1111 starts the cycle again with
		// blue.
		c.put(0.0952,new Color( 64,64,64));
		c.put(0.1111,new Color( 000,000,255));
		c.put(0.1269,new Color( 000,128,000));
		c.put(0.1428,new Color( 255,000,000));
		c.put(0.1587,new Color( 000,191,191));
		c.put(0.1746,new Color( 191,000,191));
		c.put(0.1904,new Color( 191,191,000));
		c.put(0.2063,new Color( 64,64,64));
		c.put(0.2222,new Color( 000,000,255));
		c.put(0.2380,new Color( 000,128,000));
		c.put(0.2539,new Color( 255,000,000));
		c.put(0.2698,new Color( 000,191,191));
		c.put(0.2857,new Color( 191,000,191));
		c.put(0.3015,new Color( 191,191,000));
		c.put(0.3174,new Color( 64,64,64));
		c.put(0.3333,new Color( 000,000,255));
		c.put(0.3492,new Color( 000,128,000));
		c.put(0.3650,new Color( 255,000,000));
		c.put(0.3809,new Color( 000,191,191));
		c.put(0.3968,new Color( 191,000,191));
		c.put(0.4126,new Color( 191,191,000));
		c.put(0.4285,new Color( 64,64,64));
		c.put(0.4444,new Color( 000,000,255));
		c.put(0.4603,new Color( 000,128,000));
		c.put(0.4761,new Color( 255,000,000));
		c.put(0.4920,new Color( 000,191,191));
		c.put(0.5079,new Color( 191,000,191));
		c.put(0.5238,new Color( 191,191,000));
		c.put(0.5396,new Color( 64,64,64));
		c.put(0.5555,new Color( 000,000,255));
		c.put(0.5714,new Color( 000,128,000));
		c.put(0.5873,new Color( 255,000,000));
		c.put(0.6031,new Color( 000,191,191));
		c.put(0.6190,new Color( 191,000,191));
		c.put(0.6349,new Color( 191,191,000));
		c.put(0.6507,new Color( 64,64,64));
		c.put(0.6666,new Color( 000,000,255));
		c.put(0.6825,new Color( 000,128,000));
		c.put(0.6984,new Color( 255,000,000));
		c.put(0.7142,new Color( 000,191,191));
		c.put(0.7301,new Color( 191,000,191));
		c.put(0.7460,new Color( 191,191,000));
		c.put(0.7619,new Color( 64,64,64));
		c.put(0.7777,new Color( 000,000,255));
		c.put(0.7936,new Color( 000,128,000));
		c.put(0.8095,new Color( 255,000,000));
		c.put(0.8253,new Color( 000,191,191));
		c.put(0.8412,new Color( 191,000,191));
		c.put(0.8571,new Color( 191,191,000));
		c.put(0.8730,new Color( 64,64,64));
		c.put(0.8888,new Color( 000,000,255));
		c.put(0.9047,new Color( 000,128,000));
		c.put(0.9206,new Color( 255,000,000));
		c.put(0.9365,new Color( 000,191,191));
		c.put(0.9523,new Color( 191,000,191));
		c.put(0.9682,new Color( 191,191,000));
		c.put(0.9841,new Color( 64,64,64));
		c.put(1.0000,new Color( 000,000,255));
		return c;
	}
	/**
	 * Matlabs flag colorscheme
	 */
	public static Colormap FLAG() {
		// Builds red, white, blue and black repeated every four points, giving sixteen full cycles
		// that end with black at 1.0. Between points get blends, so positions between red and
		// white come out pink and between blue and black a dark blue.
		Colormap c = new Colormap();
		c.put(0.0000,new Color(255,000,000));
		c.put(0.0158,new Color(255,255,255));
		c.put(0.0317,new Color(000,000,255));
		c.put(0.0476,new Color(000,000,000));
		c.put(0.0634,new Color(255,000,000));
		c.put(0.0793,new Color(255,255,255));
		c.put(0.0952,new Color(000,000,255));
		c.put(0.1111,new Color(000,000,000));
		c.put(0.1269,new Color(255,000,000));
		c.put(0.1428,new Color(255,255,255));
		c.put(0.1587,new Color(000,000,255));
		c.put(0.1746,new Color(000,000,000));
		c.put(0.1904,new Color(255,000,000));
		c.put(0.2063,new Color(255,255,255));
		c.put(0.2222,new Color(000,000,255));
		c.put(0.2380,new Color(000,000,000));
		c.put(0.2539,new Color(255,000,000));
		c.put(0.2698,new Color(255,255,255));
		c.put(0.2857,new Color(000,000,255));
		c.put(0.3015,new Color(000,000,000));
		c.put(0.3174,new Color(255,000,000));
		c.put(0.3333,new Color(255,255,255));
		c.put(0.3492,new Color(000,000,255));
		c.put(0.3650,new Color(000,000,000));
		c.put(0.3809,new Color(255,000,000));
		c.put(0.3968,new Color(255,255,255));
		c.put(0.4126,new Color(000,000,255));
		c.put(0.4285,new Color(000,000,000));
		c.put(0.4444,new Color(255,000,000));
		c.put(0.4603,new Color(255,255,255));
		c.put(0.4761,new Color(000,000,255));
		c.put(0.4920,new Color(000,000,000));
		c.put(0.5079,new Color(255,000,000));
		c.put(0.5238,new Color(255,255,255));
		c.put(0.5396,new Color(000,000,255));
		c.put(0.5555,new Color(000,000,000));
		c.put(0.5714,new Color(255,000,000));
		c.put(0.5873,new Color(255,255,255));
		c.put(0.6031,new Color(000,000,255));
		c.put(0.6190,new Color(000,000,000));
		c.put(0.6349,new Color(255,000,000));
		c.put(0.6507,new Color(255,255,255));
		c.put(0.6666,new Color(000,000,255));
		c.put(0.6825,new Color(000,000,000));
		c.put(0.6984,new Color(255,000,000));
		c.put(0.7142,new Color(255,255,255));
		c.put(0.7301,new Color(000,000,255));
		c.put(0.7460,new Color(000,000,000));
		c.put(0.7619,new Color(255,000,000));
		c.put(0.7777,new Color(255,255,255));
		c.put(0.7936,new Color(000,000,255));
		c.put(0.8095,new Color(000,000,000));
		c.put(0.8253,new Color(255,000,000));
		c.put(0.8412,new Color(255,255,255));
		c.put(0.8571,new Color(000,000,255));
		c.put(0.8730,new Color(000,000,000));
		c.put(0.8888,new Color(255,000,000));
		c.put(0.9047,new Color(255,255,255));
		c.put(0.9206,new Color(000,000,255));
		c.put(0.9365,new Color(000,000,000));
		c.put(0.9523,new Color(255,000,000));
		c.put(0.9682,new Color(255,255,255));
		c.put(0.9841,new Color(000,000,255));
		// Black at 1.0 means p >= 1 returns black, while p <= 0 returns red.
		c.put(1.0000,new Color(000,000,000));
		return c;
	}	
	/**
	 * Matlabs pink colorscheme
	 */
	public static Colormap PINK() {
		// Builds a ramp from (30,0,0) to white whose steps shrink along the way (red goes 30, 50,
		// 64, 75, 85, ...). Green and blue stay equal up to 0.3650 while red leads. Green then
		// catches red at (232,232,180) at 0.7460, and blue catches both by 1.0.
		Colormap c = new Colormap();
		c.put(0.0000,new Color( 30,000,000));
		c.put(0.0158,new Color( 50,26,26));
		c.put(0.0317,new Color( 64,37,37));
		c.put(0.0476,new Color( 75,45,45));
		c.put(0.0634,new Color( 85,52,52));
		c.put(0.0793,new Color( 94,59,59));
		c.put(0.0952,new Color( 102,64,64));
		c.put(0.1111,new Color( 110,69,69));
		c.put(0.1269,new Color( 117,74,74));
		c.put(0.1428,new Color( 123,79,79));
		c.put(0.1587,new Color( 130,83,83));
		c.put(0.1746,new Color( 136,87,87));
		c.put(0.1904,new Color( 141,91,91));
		c.put(0.2063,new Color( 147,95,95));
		c.put(0.2222,new Color( 152,98,98));
		c.put(0.2380,new Color( 157,102,102));
		c.put(0.2539,new Color( 162,105,105));
		c.put(0.2698,new Color( 167,108,108));
		c.put(0.2857,new Color( 172,111,111));
		c.put(0.3015,new Color( 176,114,114));
		c.put(0.3174,new Color( 181,117,117));
		c.put(0.3333,new Color( 185,120,120));
		c.put(0.3492,new Color( 189,123,123));
		c.put(0.3650,new Color( 194,126,126));
		// From here green rises by about 5 or 6 per step and blue by about 2, both faster than
		// red's 1 or 2 per step.
		c.put(0.3809,new Color( 195,132,129));
		c.put(0.3968,new Color( 197,138,131));
		c.put(0.4126,new Color( 199,144,134));
		c.put(0.4285,new Color( 201,149,136));
		c.put(0.4444,new Color( 202,154,139));
		c.put(0.4603,new Color( 204,159,141));
		c.put(0.4761,new Color( 206,164,144));
		c.put(0.4920,new Color( 207,169,146));
		c.put(0.5079,new Color( 209,174,148));
		c.put(0.5238,new Color( 211,178,151));
		c.put(0.5396,new Color( 212,183,153));
		c.put(0.5555,new Color( 214,187,155));
		c.put(0.5714,new Color( 216,191,157));
		c.put(0.5873,new Color( 217,195,160));
		c.put(0.6031,new Color( 219,199,162));
		c.put(0.6190,new Color( 220,203,164));
		c.put(0.6349,new Color( 222,207,166));
		c.put(0.6507,new Color( 223,211,168));
		c.put(0.6666,new Color( 225,215,170));
		c.put(0.6825,new Color( 226,218,172));
		c.put(0.6984,new Color( 228,222,174));
		c.put(0.7142,new Color( 229,225,176));
		c.put(0.7301,new Color( 231,229,178));
		c.put(0.7460,new Color( 232,232,180));
		// Red and green now move together; blue climbs by about 5 per step to close the gap to
		// white.
		c.put(0.7619,new Color( 234,234,185));
		c.put(0.7777,new Color( 235,235,191));
		c.put(0.7936,new Color( 237,237,196));
		c.put(0.8095,new Color( 238,238,201));
		c.put(0.8253,new Color( 240,240,206));
		c.put(0.8412,new Color( 241,241,211));
		c.put(0.8571,new Color( 243,243,216));
		c.put(0.8730,new Color( 244,244,221));
		c.put(0.8888,new Color( 245,245,225));
		c.put(0.9047,new Color( 247,247,230));
		c.put(0.9206,new Color( 248,248,234));
		c.put(0.9365,new Color( 250,250,238));
		c.put(0.9523,new Color( 251,251,243));
		c.put(0.9682,new Color( 252,252,247));
		c.put(0.9841,new Color( 254,254,251));
		c.put(1.0000,new Color( 255,255,255));
		return c;
	}
	/**
	 * Matlabs copper colorscheme
	 */
	public static Colormap COPPER() {
		// Builds a ramp from black to copper in which red, green and blue grow roughly in the
		// ratio 5 to 3 to 2 per step. Red reaches 253 at 0.7936 and then holds at 255, while green
		// and blue keep rising to 199 and 127 at 1.0.
		Colormap c = new Colormap();
		c.put(0.0000,new Color( 000,000,000));
		// 005, 003, 002 and the similar literals below are octal, all under 8, so they equal their
		// decimal values.
		c.put(0.0158,new Color( 005,003,002));
		c.put(0.0317,new Color( 10,006,004));
		c.put(0.0476,new Color( 15,9,006));
		c.put(0.0634,new Color( 20,13,8));
		c.put(0.0793,new Color( 25,16,10));
		c.put(0.0952,new Color( 30,19,12));
		c.put(0.1111,new Color( 35,22,14));
		c.put(0.1269,new Color( 40,25,16));
		c.put(0.1428,new Color( 46,28,18));
		c.put(0.1587,new Color( 51,32,20));
		c.put(0.1746,new Color( 56,35,22));
		c.put(0.1904,new Color( 61,38,24));
		c.put(0.2063,new Color( 66,41,26));
		c.put(0.2222,new Color( 71,44,28));
		c.put(0.2380,new Color( 76,47,30));
		c.put(0.2539,new Color( 81,51,32));
		c.put(0.2698,new Color( 86,54,34));
		c.put(0.2857,new Color( 91,57,36));
		c.put(0.3015,new Color( 96,60,38));
		c.put(0.3174,new Color( 101,63,40));
		c.put(0.3333,new Color( 106,66,42));
		c.put(0.3492,new Color( 111,70,44));
		c.put(0.3650,new Color( 116,73,46));
		c.put(0.3809,new Color( 121,76,48));
		c.put(0.3968,new Color( 126,79,50));
		c.put(0.4126,new Color( 132,82,52));
		c.put(0.4285,new Color( 137,85,54));
		c.put(0.4444,new Color( 142,89,56));
		c.put(0.4603,new Color( 147,92,58));
		c.put(0.4761,new Color( 152,95,60));
		c.put(0.4920,new Color( 157,98,62));
		c.put(0.5079,new Color( 162,101,64));
		c.put(0.5238,new Color( 167,104,66));
		c.put(0.5396,new Color( 172,108,68));
		c.put(0.5555,new Color( 177,111,70));
		c.put(0.5714,new Color( 182,114,72));
		c.put(0.5873,new Color( 187,117,75));
		c.put(0.6031,new Color( 192,120,77));
		c.put(0.6190,new Color( 197,123,79));
		c.put(0.6349,new Color( 202,126,81));
		c.put(0.6507,new Color( 207,130,83));
		c.put(0.6666,new Color( 212,133,85));
		c.put(0.6825,new Color( 218,136,87));
		c.put(0.6984,new Color( 223,139,89));
		c.put(0.7142,new Color( 228,142,91));
		c.put(0.7301,new Color( 233,145,93));
		c.put(0.7460,new Color( 238,149,95));
		c.put(0.7619,new Color( 243,152,97));
		c.put(0.7777,new Color( 248,155,99));
		c.put(0.7936,new Color( 253,158,101));
		// Red saturates here; from this point only green and blue change.
		c.put(0.8095,new Color( 255,161,103));
		c.put(0.8253,new Color( 255,164,105));
		c.put(0.8412,new Color( 255,168,107));
		c.put(0.8571,new Color( 255,171,109));
		c.put(0.8730,new Color( 255,174,111));
		c.put(0.8888,new Color( 255,177,113));
		c.put(0.9047,new Color( 255,180,115));
		c.put(0.9206,new Color( 255,183,117));
		c.put(0.9365,new Color( 255,187,119));
		c.put(0.9523,new Color( 255,190,121));
		c.put(0.9682,new Color( 255,193,123));
		c.put(0.9841,new Color( 255,196,125));
		c.put(1.0000,new Color( 255,199,127));
		return c;
	}
	/**
	 * Matlabs bone colorscheme
	 */
	public static Colormap BONE() {
		// Builds a ramp from near black to white in three stages: blue runs ahead of equal red and
		// green up to 0.3650, green then rises fastest until it meets blue at (166,198,198) at
		// 0.7460, and red then closes the gap to reach white at 1.0.
		Colormap c = new Colormap();
		// The first point is (0,0,1), so p <= 0 returns a blue of 1 rather than pure black; 001,
		// 006 and 007 are octal literals equal to their decimal values.
		c.put(0.0000,new Color( 000,000,001));
		c.put(0.0158,new Color( 004,004,006));
		c.put(0.0317,new Color( 007,007,11));
		c.put(0.0476,new Color( 11,11,16));
		c.put(0.0634,new Color( 14,14,21));
		c.put(0.0793,new Color( 18,18,26));
		c.put(0.0952,new Color( 21,21,31));
		c.put(0.1111,new Color( 25,25,35));
		c.put(0.1269,new Color( 28,28,40));
		c.put(0.1428,new Color( 32,32,45));
		c.put(0.1587,new Color( 35,35,50));
		c.put(0.1746,new Color( 39,39,55));
		c.put(0.1904,new Color( 43,43,60));
		c.put(0.2063,new Color( 46,46,65));
		c.put(0.2222,new Color( 50,50,70));
		c.put(0.2380,new Color( 53,53,74));
		c.put(0.2539,new Color( 57,57,79));
		c.put(0.2698,new Color( 60,60,84));
		c.put(0.2857,new Color( 64,64,89));
		c.put(0.3015,new Color( 67,67,94));
		c.put(0.3174,new Color( 71,71,99));
		c.put(0.3333,new Color( 74,74,104));
		c.put(0.3492,new Color( 78,78,108));
		c.put(0.3650,new Color( 81,81,113));
		// Green starts pulling ahead of red here, rising about 5 per step while blue slows to 3 or
		// 4.
		c.put(0.3809,new Color( 85,86,117));
		c.put(0.3968,new Color( 89,91,120));
		c.put(0.4126,new Color( 92,96,124));
		c.put(0.4285,new Color( 96,101,128));
		c.put(0.4444,new Color( 99,106,131));
		c.put(0.4603,new Color( 103,111,135));
		c.put(0.4761,new Color( 106,116,138));
		c.put(0.4920,new Color( 110,120,142));
		c.put(0.5079,new Color( 113,125,145));
		c.put(0.5238,new Color( 117,130,149));
		c.put(0.5396,new Color( 120,135,152));
		c.put(0.5555,new Color( 124,140,156));
		c.put(0.5714,new Color( 128,145,159));
		c.put(0.5873,new Color( 131,150,163));
		c.put(0.6031,new Color( 135,155,166));
		c.put(0.6190,new Color( 138,159,170));
		c.put(0.6349,new Color( 142,164,174));
		c.put(0.6507,new Color( 145,169,177));
		c.put(0.6666,new Color( 149,174,181));
		c.put(0.6825,new Color( 152,179,184));
		c.put(0.6984,new Color( 156,184,188));
		c.put(0.7142,new Color( 159,189,191));
		c.put(0.7301,new Color( 163,193,195));
		c.put(0.7460,new Color( 166,198,198));
		// Green and blue are equal from 0.7460 on; red now rises by 5 or 6 per step and green and
		// blue by 3 or 4, meeting at 255 at 1.0.
		c.put(0.7619,new Color( 172,202,202));
		c.put(0.7777,new Color( 178,205,205));
		c.put(0.7936,new Color( 183,209,209));
		c.put(0.8095,new Color( 189,212,212));
		c.put(0.8253,new Color( 194,216,216));
		c.put(0.8412,new Color( 200,220,220));
		c.put(0.8571,new Color( 205,223,223));
		c.put(0.8730,new Color( 211,227,227));
		c.put(0.8888,new Color( 216,230,230));
		c.put(0.9047,new Color( 222,234,234));
		c.put(0.9206,new Color( 227,237,237));
		c.put(0.9365,new Color( 233,241,241));
		c.put(0.9523,new Color( 238,244,244));
		c.put(0.9682,new Color( 244,248,248));
		c.put(0.9841,new Color( 249,251,251));
		c.put(1.0000,new Color( 255,255,255));
		return c;
	}
}
