package com.gardevex.eqms.tests;

import com.example.eq.eq;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads back what the display stand-in captured: the packets that the display library wrote to the
 * serial port, and the characters their bitmaps show in the glyphs of the installed font files.
 */
public class DisplayCapture {
	static final Path FILE = Paths.get(System.getProperty("display.capture", "/tmp/eqms-display.bin"));
	static final String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%&*()-+=<>?/\\;:'\",.{}";
	static final Map<String, Character> GLYPHS = new HashMap<String, Character>();

	/** One packet: header, frame count, mode bytes per frame, red and green planes, checksum. */
	public static class Packet {
		public final byte[] bytes;
		public final int id, frames;

		Packet(byte[] bytes) {
			this.bytes = bytes;
			id = bytes[3] & 0xFF;
			frames = bytes[8] & 0xFF;
		}

		public int inMode(int frame) { return bytes[9 + 8 * frame]; }
		public int outMode(int frame) { return bytes[9 + 8 * frames + 8 * frame]; }
		public int speed(int frame) { return bytes[9 + 16 * frames + 8 * frame]; }
		public int flash(int frame) { return bytes[9 + 24 * frames + frame]; }
		public int stop(int frame) { return bytes[9 + 25 * frames + frame] & 0xFF; }

		/** The eight characters that a frame shows in a colour plane (0 red, 1 green). */
		public String text(int frame, int plane) {
			StringBuilder text = new StringBuilder();
			for (int column = 0; column < 8; column++) {
				byte[] rows = new byte[16];
				for (int row = 0; row < 16; row++)
					rows[row] = bytes[9 + 26 * frames + 256 * frame + 128 * plane + 8 * row + column];
				Character c = GLYPHS.get(Arrays.toString(rows));
				text.append(c == null ? '?' : c);
			}
			return text.toString();
		}

		public boolean checksumMatches() {
			int sum = 0;
			for (int i = 3; i < bytes.length - 2; i++) sum += bytes[i] & 0xFF;
			// Bytes from index 3 up to the checksum are summed; high then low byte follow, so a
			// sum of 300 gives 1 and 44.
			return (bytes[bytes.length - 2] & 0xFF) == (sum / 256 & 0xFF) && (bytes[bytes.length - 1] & 0xFF) == sum % 256;
		}
	}

	static {
		try {
			readGlyphs("english_fonts.txt", "0123456789");
			readGlyphs("alpha_fonts.txt", ALPHA);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Put last, so an all-blank bitmap reads as a space.
		GLYPHS.put(Arrays.toString(new byte[16]), ' ');
	}

	private static void readGlyphs(String file, String chars) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(eq.MEDIAPATH, file));
		for (int g = 0; g < chars.length(); g++) {
			byte[] rows = new byte[16];
			// Glyph g takes characters 8g to 8g+7 of each of the first 16 lines, read as binary.
			for (int row = 0; row < 16; row++) rows[row] = (byte) Integer.parseInt(lines.get(row).substring(8 * g, 8 * g + 8), 2);
			GLYPHS.put(Arrays.toString(rows), chars.charAt(g));
		}
	}

	/** Where the capture ends now. */
	public static long mark() throws IOException {
		return Files.size(FILE);
	}

	/** Waits for the given number of whole packets written after the mark, and returns them. */
	public static List<Packet> packets(long mark, int count, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		List<Packet> packets;
		do {
			packets = new ArrayList<Packet>();
			byte[] all = Files.readAllBytes(FILE);
			int at = (int) mark;
			// The whole file is reread from the mark on each poll; a packet still being written is
			// left for the next poll.
			while (at + 9 <= all.length) {
				// 9 header and 2 checksum bytes, plus 282 per frame: 26 of modes, speed, flash and
				// stop, 256 of bitmap; 2 frames give 575.
				int length = 11 + 282 * (all[at + 8] & 0xFF);
				if (at + length > all.length) break;
				packets.add(new Packet(Arrays.copyOfRange(all, at, at + length)));
				at += length;
			}
			if (packets.size() >= count) return packets;
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("expected " + count + " display packets, got " + packets.size());
	}
}
