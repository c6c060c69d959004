/*
 * Sends a map of named input streams as one zip archive in a multipart HTTP body. The archive is
 * built lazily into a temp file on the first call to getContentLength or writeTo, and later calls
 * reuse that file. writeTo copies the file out, and clean deletes it.
 */
package com.zendavel.qnote.api.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class ZipFileBody extends AbstractContentBody {
	/**
	 * Keys become entry names in the map's iteration order; each stream is read to its end and
	 * closed while the archive is built.
	 */
	private Map<String, InputStream> files;
	private File tmpFile;

	public ZipFileBody(Map<String, InputStream> files) {
		super("application/zip");
		this.files = files;
	}

	// Builds the zip archive in a temp file on first use and reuses it afterwards.
	private File getTmpZipFile() {
		OutputStream os = null;

		// Null means the archive has not been built, or the last attempt failed.
		if (tmpFile == null) {
			boolean done = false;
			try {
				tmpFile = File.createTempFile("qnote", ".zip");
				os = new FileOutputStream(tmpFile);
				ZipOutputStream stream = writeToZip(os);
				// Closing the zip stream writes the archive's closing directory and also closes
				// os, so the following close has no further effect.
				stream.close();
				os.close();
				done = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// On any failure the stream is closed, the partial file is deleted and tmpFile
				// stays null, so the method returns null and callers report the failure.
				if (!done) {
					IOUtils.closeQuietly(os);
					if (tmpFile != null) {
						tmpFile.delete();
						tmpFile = null;
					}
				}
			}
		}
		return tmpFile;
	}

	/**
	 * Returns the stream unclosed; the caller must close it to finish the archive.
	 */
	private ZipOutputStream writeToZip(OutputStream os) throws IOException,
			FileNotFoundException {
		final int BUFFER = 4096;
		InputStream is;
		BufferedInputStream origin;
		ZipOutputStream stream;
		byte data[];
		ZipEntry entry;

		stream = new ZipOutputStream(os);
		for (Map.Entry<String, InputStream> file : files.entrySet()) {
			entry = new ZipEntry(file.getKey());
			stream.putNextEntry(entry);

			is = file.getValue();
			origin = new BufferedInputStream(is, BUFFER);

			data = new byte[BUFFER];
			int count;
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				stream.write(data, 0, count);
			}
			// Closing the buffer also closes the caller's source stream.
			origin.close();
			stream.closeEntry();
		}
		return stream;
	}

	@Override
	public String getCharset() {
		return null;
	}

	@Override
	public long getContentLength() {
		File file = getTmpZipFile();
		// -1 marks the length as unknown when the archive could not be built.
		long length = file == null ? -1 : file.length();
		return length;
	}

	@Override
	public String getFilename() {
		// Milliseconds since the epoch, so each call can give a different name.
		return new Date().getTime() + ".zip";
	}

	@Override
	public String getTransferEncoding() {
		return "binary";
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		int count;
		final int BUFFER = 4096;
		File file = getTmpZipFile();
		if (file == null) {
			throw new IOException("Could not build the zip archive");
		}
		FileInputStream is = new FileInputStream(file);
		BufferedInputStream origin = new BufferedInputStream(is, BUFFER);
		try {
			byte data[] = new byte[BUFFER];
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
		} finally {
			origin.close();
		}
	}

	/**
	 * Deletes the temp file and resets the cache.
	 */
	public void clean() {
		if (tmpFile != null) {
			tmpFile.delete();
			tmpFile = null;
		}
	}
}
