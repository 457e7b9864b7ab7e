/*
 * Reads basic metadata from an MP4 file: the movie duration from the mvhd header inside the
 * top-level moov box, a capture time parsed from the file name, and the file size. getMeta opens
 * or rewinds the shared RandomAccessFile, the private parsers read from it, and it is closed
 * before returning. Parse failures give 0 fields, and an I/O error makes getMeta return null.
 */
package com.lorrifen.wms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;

public class Mp4Parser {
	private File file;

	public class MetaData {
		public int duration;
		public long captureTime;
		public long fileSize;

		public MetaData(int duration, long captureTime, long fileSize) {
			this.duration = duration;
			this.captureTime = captureTime;
			this.fileSize = fileSize;
		}
	}

	/**
	 * Opened by getMeta and closed and reset to null after a successful read.
	 */
	private RandomAccessFile fd = null;

	public Mp4Parser(File file) {
		this.file = file;
	}

	public MetaData getMeta() {
		try {
			if (fd == null) {
				fd = new RandomAccessFile(file, "r");
			} else {
				fd.seek(0);
			}
			// Arguments are evaluated left to right, so the box walk reads from offset 0 and the
			// length is taken before the close.
			MetaData meta = new MetaData(parseDuration(), parseCaptureTime(), fd.length());
			fd.close();
			fd = null;
			return meta;
		} catch (IOException e) {
			return null;
		}
	}

	private long parseCaptureTime() {
		String[] parts = file.getName().split("_");
		// A name like a_b or a_b_c passes this check; its second part must then match the pattern
		// below, or 0 is returned.
		if (parts.length != 2 && parts.length != 3) {
			return 0;
		}

		try {
			String timeStr = parts[1];
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS-z");
			return df.parse(timeStr).getTime();
		} catch (Exception e) {
			System.out.println("catch exception  " + e.getMessage());
		}
		return 0;
	}

	private boolean seekToMoovBox() {
		try {
			byte[] nameBuf = new byte[4];
			boolean foundMoov = false;
			long curPos = 0L;

			do {
				// the 32-bit size is unsigned
				long length = fd.readInt() & 0xFFFFFFFFL;
				if (length < 8 && length != 1) {
					break;
				}
				if (4 == fd.read(nameBuf)) {
					// On a match the pointer sits just past moov's 8-byte header, where
					// parseDuration expects the mvhd box.
					if (new String(nameBuf).equals("moov")) {
						foundMoov = true;
						break;
					} else {
						// a size of 1 means a 64-bit size follows the box type
						if (length == 1) {
							long biglength = fd.readLong();
							fd.seek(curPos + biglength);
						} else {
							fd.seek(curPos + length);
						}
						curPos = fd.getFilePointer();
					}
				}
			} while (curPos < fd.length());
			return foundMoov;
		} catch (FileNotFoundException e1) {
			return false;
		} catch (IOException e2) {
			return false;
		}
	}

	private int parseDuration() {
		try {
			int durationInMs = 0;
			if (seekToMoovBox()) {
				System.out.println("found moov " + fd.getFilePointer());
				byte[] nameBuf = new byte[4];

				int length = fd.readInt();
				if (4 == fd.read(nameBuf)) {
					if (new String(nameBuf).equals("mvhd")) {
						// skip version/flags, creation time and modification time
						fd.skipBytes(12);
						int timeScale = fd.readInt();
						int duration = fd.readInt();
						if (timeScale != 0) {
							System.out.println("duration = " + duration + " timeScale = " + timeScale);
							// The long product avoids int overflow, e.g. duration 6000 at
							// timeScale 600 gives 6000000 / 600 = 10000 ms.
							durationInMs = (int) (duration * 1000L / timeScale);
						}
					}
				}
			}
			return durationInMs;
		} catch (IOException e) {
			return 0;
		}
	}
}
