/*
 * Tests a writer that spreads text over numbered files log-<buffer>-<session>-<n>.txt in one
 * folder. File 1 holds the newest text, and on rotation the older files are renumbered upward. The
 * tests check where lines are cut between files, how many files one session keeps, which files are
 * deleted when the whole folder passes its limit, and the last-line check.
 */
package com.telvevia.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionLogWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String read(String name) throws Exception {
		// Decodes with the platform charset, which is enough for the ASCII text written here.
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
	}

	private String[] names() {
		String[] names = folder.getRoot().list();
		// File.list gives no set order, so sorting lets the tests compare arrays.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void writeCutsAtTheNextNewlineAndRotates() throws Exception {
		SessionLogWriter writer = new SessionLogWriter("7", "main", folder.getRoot().getPath(), 5, 50, 10);
		// With this writer the text splits into line1\nline2, now renumbered 2, and line3\n as the
		// new file 1.
		writer.write("line1\nline2\nline3\n");
		assertEquals("line1\nline2", read("log-main-7-2.txt"));
		assertEquals("line3\n", read("log-main-7-1.txt"));

		// with no newline past the room left, all is written and the file grows past the limit
		writer.write("0123456789");
		assertEquals("line3\n0123456789", read("log-main-7-1.txt"));
		assertEquals(2, names().length);
	}

	@Test
	public void rotationRenumbersAndKeepsMaxSessionFiles() throws Exception {
		SessionLogWriter writer = new SessionLogWriter("7", "main", folder.getRoot().getPath(), 3, 50, 2);
		// Five short lines fill three files of two lines each at most: 1\n2, 3\n4, then 5\n as
		// file 1.
		writer.write("1\n2\n3\n4\n5\n");
		assertEquals("1\n2", read("log-main-7-3.txt"));
		assertEquals("3\n4", read("log-main-7-2.txt"));
		assertEquals("5\n", read("log-main-7-1.txt"));

		// Writing again leaves three files: the oldest text, 1\n2, is gone and 3\n4 now sits at
		// number 3.
		writer.write("6\n7\n");
		assertArrayEquals(new String[] {"log-main-7-1.txt", "log-main-7-2.txt", "log-main-7-3.txt"}, names());
		assertEquals("3\n4", read("log-main-7-3.txt"));
		assertEquals("5\n6", read("log-main-7-2.txt"));
		assertEquals("7\n", read("log-main-7-1.txt"));
	}

	@Test
	public void pastMaxTotalFilesTheOldestAreDeleted() throws Exception {
		for (String name : new String[] {"main-01-1", "main-01-2", "radio-01-1", "other-01-1"}) {
			assertTrue(new File(folder.getRoot(), "log-" + name + ".txt").createNewFile());
		}
		// With a three-file total across all sessions, the new session's two files leave room for
		// one old file only.
		SessionLogWriter writer = new SessionLogWriter("02", "main", folder.getRoot().getPath(), 5, 3, 2);
		writer.write("ab\ncd");
		// oldest first: earlier session, higher sequence, unknown buffer, then radio < event < main
		assertArrayEquals(new String[] {"log-main-01-1.txt", "log-main-02-1.txt", "log-main-02-2.txt"}, names());
	}

	@Test
	public void isLastLine() {
		// Built without limits, only to check the stored last line.
		SessionLogWriter writer = new SessionLogWriter("7", "main", folder.getRoot().getPath());
		// Before setLastLine no line matches.
		assertFalse(writer.isLastLine("a"));
		writer.setLastLine("a");
		assertTrue(writer.isLastLine("a"));
		assertFalse(writer.isLastLine("b"));
	}
}
