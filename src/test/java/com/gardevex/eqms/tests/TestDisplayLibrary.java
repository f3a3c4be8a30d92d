/*
 * Calls the display library directly and reads what it wrote to the serial capture, checking
 * header bytes, per-frame modes, flash, speed and stop values and the text of each row. The one
 * helper waits for a single packet and checks its checksum, so each test sees only what its own
 * call produced after its mark.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.eq.eq;

import com.example.firstsample.serial;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FirstSample;

/** The display library: what its calls put on the serial port of an ARMBOX, read off the stand-in. */
public class TestDisplayLibrary {

	/**
	 * Set before any test runs, so every library call below uses the ARMBOX hardware type.
	 */
	@BeforeClass
	public static void armbox() {
		eq.hardwareType = eq.HardwareType.ARMBOX;
	}

	/**
	 * Fails unless exactly one packet arrives after the mark within the wait and its checksum
	 * matches.
	 */
	static DisplayCapture.Packet one(long mark) throws Exception {
		List<DisplayCapture.Packet> packets = DisplayCapture.packets(mark, 1, 10000);
		assertEquals(1, packets.size());
		assertTrue(packets.get(0).checksumMatches());
		return packets.get(0);
	}

	@Test
	public void firstSampleBlinksItsTicketOnCounterDisplayOne() throws Throwable {
		long mark = DisplayCapture.mark();
		FirstSample.main(new String[0]);
		DisplayCapture.Packet p = one(mark);
		assertEquals("[85, -86, -6, 1, 32, 8, 4, 0, 1]", java.util.Arrays.toString(java.util.Arrays.copyOf(p.bytes, 9)));
		assertEquals(0, p.inMode(0));
		assertEquals(1, p.outMode(0));
		assertEquals(5, p.flash(0));
		assertEquals("C0101   ", p.text(0, 1));
		assertEquals("        ", p.text(0, 0));
	}

	@Test
	public void aStringGoesToThePortWithItsLineEnd() throws Throwable {
		long mark = DisplayCapture.mark();
		serial.write("PING");
		String written = "";
		// Rereads the whole capture every 100 ms for up to 10 seconds; ISO-8859-1 maps each byte
		// to one character, so the mark, a byte offset, also works as a string index.
		for (long end = System.currentTimeMillis() + 10000; !written.contains("PING\r\n") && System.currentTimeMillis() < end; Thread.sleep(100))
			written = new String(java.nio.file.Files.readAllBytes(DisplayCapture.FILE), java.nio.charset.StandardCharsets.ISO_8859_1).substring((int) mark);
		assertTrue(written, written.endsWith("PING\r\n"));
	}

	@Test
	public void aPrefixedTicketTakesItsColoursByColumn() throws Throwable {
		long mark = DisplayCapture.mark();
		eq.staticTicketNumberOnCDUwithPrefix(2, 'A', eq.red, 7, eq.orange, eq.English);
		DisplayCapture.Packet p = one(mark);
		assertEquals(2, p.id);
		assertEquals(1, p.stop(0));
		// The prefix column is lit only in row 0, while the digit columns are lit in both rows.
		assertEquals("A0007   ", p.text(0, 0));
		assertEquals(" 0007   ", p.text(0, 1));
	}

	@Test
	public void textIsPaddedToWholeFramesAndScrolls() throws Throwable {
		long mark = DisplayCapture.mark();
		eq.scrollingTextOnCDU(3, "COUNTER CLOSED", eq.red, eq.English);
		DisplayCapture.Packet p = one(mark);
		// "COUNTER CLOSED" has 14 characters, so two spaces pad it to two 8-character frames; row
		// 1 stays blank.
		assertEquals(2, p.frames);
		assertEquals("COUNTER CLOSED  ", p.text(0, 0) + p.text(1, 0));
		assertEquals("                ", p.text(0, 1) + p.text(1, 1));
		assertEquals(1, p.inMode(1));
		assertEquals(0, p.outMode(0));
		assertEquals(1, p.outMode(1));
	}

	@Test
	public void aBarSduShowsTicketCounterAndArrowInTheirColours() throws Throwable {
		long mark = DisplayCapture.mark();
		eq.blinkTicketNumberOnBarSDU(101, 7, eq.green, 42, eq.red, eq.right, '>', eq.orange, eq.English);
		DisplayCapture.Packet p = one(mark);
		assertEquals(101, p.id);
		assertEquals(5, p.speed(0));
		assertEquals(2, p.flash(0));
		assertEquals(255, p.stop(0));
		// Counter 42 is written with four digits in row 0 and ticket 7 with two digits in row 1,
		// and the arrow ends both rows.
		assertEquals("0042   >", p.text(0, 0));
		assertEquals("     07>", p.text(0, 1));
	}

	@Test
	public void aCubeSduShowsTheCurrentCallAboveThePrevious() throws Throwable {
		long mark = DisplayCapture.mark();
		eq.blinkTicketNumberOnTwoLineCubeSDU(101, 3, 2, eq.green, 15, 14, eq.green, eq.left, '<', eq.green, eq.English);
		// One call emits two packets: 101 gets the current call, ticket 15 at counter 3, and 131
		// the previous one, ticket 14 at counter 2, each led by the left arrow.
		List<DisplayCapture.Packet> packets = DisplayCapture.packets(mark, 2, 10000);
		assertEquals(101, packets.get(0).id);
		assertEquals("<0015 03", packets.get(0).text(0, 1));
		assertEquals(131, packets.get(1).id);
		assertEquals("<0014 02", packets.get(1).text(0, 1));
	}
}
