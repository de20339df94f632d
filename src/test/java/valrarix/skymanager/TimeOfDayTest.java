/*
 * Tests TimeOfDay's sorting of minutes of the day into night 0, dawn 1, day 2 and dusk 3, and its
 * blending between neighbouring periods. The JVM default time zone is pinned before each test and
 * restored after, so results do not depend on the machine. Each test starts from
 * calculateTimeTable(52, 13), and some recompute it with other arguments.
 */
package valrarix.skymanager;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeOfDayTest
{
	private TimeZone _saved;
	private final TimeOfDay _tod = new TimeOfDay();

	@Before
	public void setUp()
	{
		_saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		_tod.calculateTimeTable(52, 13);
	}

	@After
	public void tearDown()
	{
		TimeZone.setDefault(_saved);
	}

	// Scalar stand-in for the colour tables: night 0, dawn 1, day 2, dusk 3.
	private float mix(int minutes)
	{
		_tod.update(minutes, true);
		float a = _tod.getBlendAmount();
		// Blends linearly between the two indices; for example, main 1, blend 2 and amount 0.25
		// give 1.25.
		return _tod.getMainIndex() * (1 - a) + _tod.getBlendIndex() * a;
	}

	private int firstLight()
	{
		int m = 0;
		// Steps one minute at a time until the main index leaves night, returning the first such
		// minute.
		for(_tod.update(m, true); _tod.getMainIndex() == 0; _tod.update(++m, true));
		return m;
	}

	@Test
	public void noonIsDayAndTwoAmIsNight()
	{
		_tod.update(12 * 60, true);
		assertEquals(2, _tod.getMainIndex());
		_tod.update(2 * 60, true);
		assertEquals(0, _tod.getMainIndex());
	}

	@Test
	public void morningRisesSmoothlyThroughDawn()
	{
		boolean dawn = false;
		float prev = mix(0);
		assertEquals(0, prev, 0);
		for(int m = 1; m <= 720; m++){
			float cur = mix(m);
			// The value must never fall and may rise at most 0.05 per minute, so a whole period
			// change takes at least 20 minutes.
			assertTrue("jump at " + m, cur >= prev && cur - prev <= 0.05f);
			dawn |= _tod.getMainIndex() == 1 && _tod.getBlendAmount() == 0;
			prev = cur;
		}
		assertTrue(dawn);
		assertEquals(2, prev, 0);
	}

	@Test
	public void noBlendWhenOff()
	{
		// Starts 30 minutes before first light so that the dawn transition is covered.
		for(int m = firstLight() - 30; m < 720; m++){
			_tod.update(m, false);
			assertEquals(0, _tod.getBlendAmount(), 0);
			assertEquals(_tod.getMainIndex(), _tod.getBlendIndex());
		}
	}

	@Test
	public void fartherWestHasLaterSunrise()
	{
		int east = firstLight();
		_tod.calculateTimeTable(52, 6);
		// Moving the second argument from 13 to 6 is seven degrees, about 28 minutes, which is why
		// the test allows 26–30.
		int delay = firstLight() - east;
		// Four minutes per degree of longitude.
		assertTrue("delay " + delay, delay >= 26 && delay <= 30);
	}

	@Test
	public void polarLatitudeKeepsEveryPeriod()
	{
		_tod.calculateTimeTable(89, 13);
		boolean[] seen = new boolean[4];
		for(int m = 0; m < 24 * 60; m++){
			_tod.update(m, true);
			seen[_tod.getMainIndex()] = true;
		}
		for(boolean s : seen)
			assertTrue(s);
	}
}
