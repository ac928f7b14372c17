package com.dorvovik;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The on-disk cache of the resources fetched from the server. A file's last-modified time is
 * the server's last_modified of that resource.
 */
public class ResourceFileStore {
	private File file;

	public static File getResourceFolder() {
		Re4ctorApplication app = Re4ctorApplication.currentApp;
		File base = app.getRe4ctorConfig().resourceCacheUsesSDCard ? app.getExternalFilesDir(null) : app.getFilesDir();
		File folder = new File(base, "resources");
		folder.mkdirs();
		return folder;
	}

	public static File getResourceFile(String res_id) {
		return new File(getResourceFolder(), res_id.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	static void saveResource(String res_id, byte[] data, long last_modified) {
		File f = getResourceFile(res_id);
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			f.setLastModified(last_modified > 0 ? last_modified : System.currentTimeMillis());
		} catch (Exception e) {
			Console.println("Could not store resource " + res_id, e);
		}
	}

	public void openStore(String res_id) {
		file = getResourceFile(res_id);
	}

	public long getLastModified() {
		return file.exists() ? file.lastModified() : 0;
	}

	public byte[] getData() {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			Console.println("Could not read resource " + file, e);
			return null;
		}
	}
}
