/*
 * Checks that Version compares dot-separated parts as numbers, treats missing trailing parts as
 * zero, trims surrounding spaces and refuses non-numeric parts.
 */
package com.torlelin.manager.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void comparesPartsAsNumbers() {
		// Compared as text, 12.10.0 would sort below 12.9.3; compared as numbers, 10 is greater
		// than 9.
		assertTrue(new Version("12.10.0").compareTo(new Version("12.9.3")) > 0);
		assertTrue(new Version("11.6.0").compareTo(new Version("12.6.0")) < 0);
		assertEquals(0, new Version("12.6").compareTo(new Version("12.6.0")));
		assertTrue(new Version("12.6.1").compareTo(new Version("12.6")) > 0);
		assertEquals("12.6.0", new Version(" 12.6.0 ").toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesText() {
		new Version("12.x");
	}
}
