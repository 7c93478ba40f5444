/*
 * Static file helpers: copying a URL's content to a file, deleting a file tree, and hashing a
 * string to a hex digest. downloadToFile picks the stream source by URL kind, buffers the whole
 * body in memory, then writes it in one call.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class Downloader {

	Downloader() {
	}

	/**
	 * The whole source is read into memory before toFile is created. Local file URLs without a
	 * host go through SoundPlayer.openStream.
	 */
	static void downloadToFile(URL url, File toFile, Context context) throws IOException {
		InputStream input;

		if (Utils.isLocalFileUrl(url)) {
			input = SoundPlayer.openStream(context, url.toString());
		} else {
			URLConnection connection = url.openConnection();
			input = connection.getInputStream();
		}

		BufferedInputStream buffInput = new BufferedInputStream(input);

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

		byte[] buffer = new byte[50];
		int len = 0;
		try {
			// Reads in 50-byte chunks until read returns -1 at end of stream.
			while ((len = buffInput.read(buffer, 0, buffer.length)) != -1) {
				byteArray.write(buffer, 0, len);
			}
		} finally {
			buffInput.close();
			input.close();
		}

		// Opening the stream creates or truncates toFile, which happens only after the whole read
		// has succeeded.
		FileOutputStream fileOutputStream = new FileOutputStream(toFile);

		try {
			fileOutputStream.write(byteArray.toByteArray());
		} finally {
			fileOutputStream.close();
		}
	}

	public static void deleteRecursively(File file) {
		// Children are deleted first, because File.delete fails on a non-empty directory.
		if (file.isDirectory())
			for (File f : file.listFiles())
				deleteRecursively(f);
		file.delete();
	}

	@SuppressWarnings("boxing")
	public static String md5Hash(final String message) {
		String messageDigest;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = message.getBytes();
			md.update(bytes, 0, bytes.length);
			// Signum 1 makes the digest a positive number, and toString(16) gives lowercase hex
			// with no leading zeros.
			BigInteger bi = new BigInteger(1, md.digest());
			messageDigest = bi.toString(16);
		} catch (Exception e) {
			// On any failure, the string's hashCode in decimal is returned instead.
			messageDigest = String.valueOf(message.hashCode());
		}
		return messageDigest;
	}
}
