package com.telvevia.logger;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Example: writes the lines of a session through SessionLogWriter past a small maxFileSize, so that
 * the files rotate, and prints the files it left. Run: mvn -q test -Dtest=SessionLogExample
 */
public class SessionLogExample {

	@Test
	public void run() throws Exception {
		File directory = Files.createTempDirectory("logs").toFile();
		SessionLogWriter writer = new SessionLogWriter("2026-12-12", "main", directory.getPath(), 3, 50, 40);
		// Each line is 15 or 16 bytes, 183 in all for twelve, which is far past the small limit,
		// so the files rotate.
		for (int line = 1; line <= 12; line++) {
			writer.write("session line " + line + "\n");
		}
		File[] files = directory.listFiles();
		// listFiles gives no order, so the files are sorted to make the output repeatable.
		Arrays.sort(files);
		for (File file : files) {
			System.out.println("== " + file.getName() + " (" + file.length() + " bytes)");
			System.out.print(new String(Files.readAllBytes(file.toPath())));
			System.out.println();
		}
	}
}
