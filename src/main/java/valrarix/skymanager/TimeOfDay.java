/*
 * Computes today's sunrise and sunset for a place and turns them into four period start minutes.
 * For a given minute of the day, it then reports the current period, the next one, and how far the
 * blend toward it has gone. calculateTimeTable replaces the default 6:00 and 18:00 table. update
 * must run before the getters, which only return its last result.
 */
package valrarix.skymanager;

import java.util.Calendar;
import java.util.TimeZone;

// Splits the local day into night, dawn, day and dusk from today's sunrise and sunset
// (NOAA sunrise equation). Indices match IsolatedRenderer's sky, light and fog tables.
//
public class TimeOfDay
{
	// Dawn and dusk last from EDGE minutes before to EDGE minutes after sunrise and sunset.
	private static final int EDGE = 60;
	// Each period blends toward the next one over its last BLEND minutes.
	private static final int BLEND = 30;
	private static final int DAY = 24 * 60;

	// Start minute of each period: 0 night, 1 dawn, 2 day, 3 dusk.
	private final int[] _start = new int[4];
	private int _main;
	private int _blend;
	private float _amount;

	public TimeOfDay()
	{
		setTable(6 * 60, 18 * 60);
	}

	public void calculateTimeTable(float latitude, float longitude)
	{
		Calendar cal = Calendar.getInstance();
		double g = 2 * Math.PI / 365 * (cal.get(Calendar.DAY_OF_YEAR) - 1);
		// Equation of time in minutes. g is the fractional year in radians, and decl is the sun's
		// declination in radians.
		double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
		double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g)
				- 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
				- 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		double lat = Math.toRadians(latitude);
		// 90.833 degrees is the sun's zenith angle at sunrise and sunset in this equation.
		double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl))
				- Math.tan(lat) * Math.tan(decl);
		// Hour angle in degrees. Clamped so that even polar day or night keeps every period
		// at least an hour long.
		double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
		// At the lower bound, sunrise to sunset spans 4 * 2 * 22.5 = 180 minutes. Taking the two
		// EDGE hours leaves a 60-minute day.
		ha = Math.max(22.5, Math.min(157.5, ha));
		// Local solar noon in minutes, with today's time zone offset including DST.
		int offset = TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 60000;
		// Longitude counts 4 minutes per degree. Longitude 15 with offset 60 and eqTime 0 gives
		// noon at 720, and an hour angle of 90 then puts sunrise at 360 and sunset at 1080.
		double noon = 720 - 4 * longitude - eqTime + offset;
		setTable((int)Math.round(noon - 4 * ha), (int)Math.round(noon + 4 * ha));
	}

	private void setTable(int sunrise, int sunset)
	{
		_start[1] = sunrise - EDGE;
		_start[2] = sunrise + EDGE;
		_start[3] = sunset - EDGE;
		// Starts may fall below 0 or past DAY; update wraps them with floorMod.
		_start[0] = sunset + EDGE;
	}

	public void update(int minutes, boolean blend)
	{
		// The current period is the one that started the fewest minutes ago.
		int since = DAY;
		for(int i = 0; i < 4; i++){
			// With the default table (dawn 300, day 420, dusk 1020, night 1140), minute 410 is 110
			// minutes past dawn, the smallest gap, so dawn is main.
			int s = Math.floorMod(minutes - _start[i], DAY);
			if(s < since){
				since = s;
				_main = i;
			}
		}
		int next = (_main + 1) % 4;
		int left = Math.floorMod(_start[next] - minutes, DAY);
		_blend = blend ? next : _main;
		// In that example, day starts 10 minutes later, which is under BLEND, so amount is (30 -
		// 10) / 30 = 0.667.
		_amount = blend && left < BLEND ? (float)(BLEND - left) / BLEND : 0;
	}

	public int getMainIndex()
	{
		return _main;
	}

	public int getBlendIndex()
	{
		return _blend;
	}

	public float getBlendAmount()
	{
		return _amount;
	}
}
