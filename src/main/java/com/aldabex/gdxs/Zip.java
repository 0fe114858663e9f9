package com.aldabex.gdxs;

import java.io.File;

/**
 * Reads entries of the password-protected .mix archives. The archives hide the game's resources,
 * so no decoder is written here: every resource ships as a plain file instead.
 */
public final class Zip {
	private Zip() {}

	public static byte[] decrypt(File archive, String entry, String password) throws Exception {
		throw new UnsupportedOperationException("encrypted archive " + archive.getName() + " is not read: " + entry);
	}
}
