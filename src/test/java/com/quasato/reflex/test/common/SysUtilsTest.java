/*
 * Tests the SysUtils date helpers: parsing and formatting with the same pattern round-trip,
 * updateDate adds a signed amount to a Calendar field, and unparsable text gives null.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class SysUtilsTest {

	@Test
	public void formatAndParseRoundTrip() {
		// 2024 is a leap year, so the 29th of February parses and formats back unchanged.
		Date date = SysUtils.getDate("yyyy-MM-dd HH:mm:ss", "2024-02-29 13:45:10");
		assertEquals("2024-02-29 13:45:10", SysUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	public void updateDateRollsOverMonthEnd() {
		// 30 January plus 2 days gives 1 February; 1 March 2023 minus 1 day gives 28 February,
		// since 2023 is not a leap year.
		Date date = SysUtils.updateDate(Calendar.DAY_OF_MONTH, 2, SysUtils.getDate("yyyy-MM-dd", "2023-01-30"));
		assertEquals("2023-02-01", SysUtils.formatDate(date, "yyyy-MM-dd"));
		date = SysUtils.updateDate(Calendar.DAY_OF_MONTH, -1, SysUtils.getDate("yyyy-MM-dd", "2023-03-01"));
		assertEquals("2023-02-28", SysUtils.formatDate(date, "yyyy-MM-dd"));
	}

	@Test
	public void unparsableDateGivesNull() {
		assertNull(SysUtils.getDate("yyyy-MM-dd", "not a date"));
	}
}
