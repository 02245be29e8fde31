/*
 * Pins down ForecastHelper's per-slot storage. Day abbreviations in any letter case are stored as
 * full English names, and unknown names read back as null. Only slots 0 to 3 hold values; writes
 * to slot 4 are dropped, and unset temperatures read as Integer.MIN_VALUE.
 */
package com.tellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ForecastHelperTest extends TellaFenTestCase {

	@Test
	public void dayNamesAreStoredInFullSundayFirst() {
		ForecastHelper helper = new ForecastHelper(app);
		helper.setDayofWeek(0, "sun");
		helper.setDayofWeek(3, "SAT");
		assertEquals("Sunday", helper.getDayofWeek(0));
		assertEquals("Saturday", helper.getDayofWeek(3));
		// An unrecognised name replaces the earlier Saturday with null rather than being ignored.
		helper.setDayofWeek(3, "Someday");
		assertNull(helper.getDayofWeek(3));
	}

	@Test
	public void onlyFourSlotsExistAndUnsetTemperaturesReadAsMissing() {
		ForecastHelper helper = new ForecastHelper(app);
		assertEquals(Integer.MIN_VALUE, helper.getHigh(1));
		helper.setHigh(1, 70);
		helper.setLow(1, 50);
		// Slot 4 lies past the four slots, so this write and the condition below leave nothing
		// readable.
		helper.setHigh(4, 99);
		helper.setCondition(4, "Rain");
		assertEquals(70, helper.getHigh(1));
		assertEquals(50, helper.getLow(1));
		assertEquals(Integer.MIN_VALUE, helper.getHigh(4));
		assertNull(helper.getCondition(4));
		assertEquals(Integer.MIN_VALUE, helper.getLow(0));
	}
}
