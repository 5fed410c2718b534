/*
 * Pulls metadata out of MP4 files by walking their box headers. getXmpData, getSensorData and
 * getAccelerometerData each ask extractUserData for one uuid box payload. extractUserData either
 * seeks through a local file with parseFileBoxes or streams a URL once with parseRemoteBoxes,
 * filling a Hashtable in place whose empty arrays mark UUIDs not yet found. readVideoResolution
 * streams the file separately, pairing each track header with the handler box after it to take the
 * video track's width and height, and keeps its state in static fields. shiftChunkOffsets and
 * getSampleCount work through the mp4parser object model instead.
 */
package com.syvolin.library360.utils;

import android.graphics.Point;
import android.util.Log;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.Utf8;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Path;
import com.googlecode.mp4parser.util.UUIDConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class Mp4MetadataReader {

	final static String TAG = Mp4MetadataReader.class.getSimpleName();
	/**
	 * When true, the box walkers log each box type and size.
	 */
	public static boolean debug = true;
	/**
	 * Boxes whose children the UUID walkers descend into; every other box is skipped whole.
	 */
	private static final List<String> containerBoxes = Arrays.asList("moov", "trak", "mdia", "minf", "udta", "stbl");
	/**
	 * Boxes readVideoResolution descends into on its way to tkhd and hdlr. minf and stbl are not
	 * listed, so they are skipped.
	 */
	private static List<String> trackBoxes = Arrays.asList("moov", "mdia", "trak");
	/**
	 * done, resolution and tkhdData are shared by the steps of readVideoResolution. done and
	 * resolution are reset on each call, so a file without a video track (or a failed read) gives 0x0.
	 */
	private static boolean done = false;
	private static Point resolution = new Point(0, 0);
	private static byte[] tkhdData;


	/**
	 * Returns the UUID box payload decoded as UTF-8, or null when the box is absent or empty, or
	 * the source could not be read.
	 */
	public static String getXmpData(String url) {
		Hashtable<String, byte[]> dataChunks = new Hashtable<String, byte[]>();
		// XMP
		dataChunks.put("BE7ACFCB-97A9-42E8-9C71-999491E3AFAC", new byte[0]);
		Hashtable<String, byte[]> uuids = extractUserData(url, dataChunks);
		String xmpData = null;
		// The empty array placed above is replaced only when a matching box with a payload is
		// read, so a length above 0 means the box was found.
		if (uuids != null && uuids.get("BE7ACFCB-97A9-42E8-9C71-999491E3AFAC").length > 0) {
			Log.i(TAG, "Found " + uuids.get("BE7ACFCB-97A9-42E8-9C71-999491E3AFAC").length + " bytes of XMP data");
			xmpData = Utf8.convert(uuids.get("BE7ACFCB-97A9-42E8-9C71-999491E3AFAC"));
		} else {
			Log.i(TAG, "No XMP data found!");
		}
		return xmpData;
	}

	/**
	 * Same lookup as getXmpData for another UUID key, returning the raw payload bytes rather than
	 * text.
	 */
	public static byte[] getSensorData(String url) {
		Hashtable<String, byte[]> dataChunks = new Hashtable<String, byte[]>();
		dataChunks.put("EFE1589A-BB77-49EF-8095-27759EB1DC6F", new byte[0]);
		Hashtable<String, byte[]> uuids = extractUserData(url, dataChunks);
		byte[] sensorData = null;
		if (uuids != null && uuids.get("EFE1589A-BB77-49EF-8095-27759EB1DC6F").length > 0) {
			Log.i(TAG, "Found " + uuids.get("EFE1589A-BB77-49EF-8095-27759EB1DC6F").length + " bytes of Sensor data");
			sensorData = uuids.get("EFE1589A-BB77-49EF-8095-27759EB1DC6F");
		} else {
			Log.i(TAG, "No Sensor data found!");
		}
		return sensorData;
	}

	/**
	 * Same as getSensorData, with a third UUID key.
	 */
	public static byte[] getAccelerometerData(String url) {
		Hashtable<String, byte[]> dataChunks = new Hashtable<String, byte[]>();
		dataChunks.put("6C1F8EDC-C12F-47CA-86F3-06D19B32F52E", new byte[0]);
		Hashtable<String, byte[]> uuids = extractUserData(url, dataChunks);
		byte[] accelerometerData = null;
		if (uuids != null && uuids.get("6C1F8EDC-C12F-47CA-86F3-06D19B32F52E").length > 0) {
			Log.i(TAG, "Found " + uuids.get("6C1F8EDC-C12F-47CA-86F3-06D19B32F52E").length + " bytes of Accelerometer data");
			accelerometerData = uuids.get("6C1F8EDC-C12F-47CA-86F3-06D19B32F52E");
		} else {
			Log.i(TAG, "No Accelerometer data found!");
		}
		return accelerometerData;
	}

	/**
	 * Value of dataChunks is an empty array if it wasn't written otherwise it
	 * contains the content.
	 * 
	 * @return all provided UUID data chunks
	 */
	public static Hashtable<String, byte[]> extractUserData(String url,
			Hashtable<String, byte[]> dataChunks) {
		// Paths starting with a slash are read as local files with seeking, rtsp URLs give null,
		// and anything else is streamed through UrlInputStream. The returned table is either
		// dataChunks itself or null.
		Hashtable<String, byte[]> uuids = null;
		if (url.startsWith("/")) {
			uuids = parseFileBoxes(null, url, 0, 0, 0, dataChunks);
		} else if (url.startsWith("rtsp://")) {
			Log.e(TAG, "Not supported protocol in:" + url);
		} else {
			uuids = parseRemoteBoxes(url, dataChunks);
		}
		return uuids;
	}

	/**
	 * A stream cannot seek back, so boxes are read in file order. A container box's header is
	 * consumed and its children are read next as if they were siblings, while other boxes are
	 * skipped by their size. Any exception closes the stream and returns null, dropping chunks
	 * already found.
	 */
	private static Hashtable<String, byte[]> parseRemoteBoxes(String url,
			Hashtable<String, byte[]> dataChunks) {
		InputStream is;
		if (debug) {
			Log.i(TAG, "-----------> Parse video URL start");
		}
		LibraryCommonUtils.UrlInputStream uis = new LibraryCommonUtils.UrlInputStream(url);
		is = uis.getStream();
		if (is == null) {
			Log.e(TAG, "Couldn't read from:" + url);
			return null;
		}
		try {
			// Local flag, separate from the static done used by readVideoResolution.
			boolean done = false;
			do {
				byte[] buffer = readBytes(is, 8);
				if (buffer == null) {
					done = true;
					break;
				}
				ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
				long boxSize = IsoTypeReader.readUInt32(byteBuffer);
				String boxType = IsoTypeReader.read4cc(byteBuffer);

				int headerSize = 8;
				// A size of 1 means a 64-bit size follows the type, which makes the header 16
				// bytes.
				if (boxSize == 1) {
					buffer = readBytes(is, 8);
					if (buffer == null) {
						done = true;
						break;
					}
					byteBuffer = ByteBuffer.wrap(buffer);
					boxSize = IsoTypeReader.readUInt64(byteBuffer);
					headerSize += 8;
				}

				if (debug) {
					Log.i(TAG, boxType + " size: " + boxSize);
				}
				// Parsing ends at the media data box, so that box is never downloaded; uuid boxes
				// stored after it are not found.
				if (boxType.equalsIgnoreCase("mdat")) {
					done = true;
					break;
				}
				// A size of 0 means the box runs to the end of the file, leaving no later sibling
				// to reach.
				if (boxSize == 0) {
					done = true;
					break;
				}
				boolean uuidHandled = false;
				if (boxType.equalsIgnoreCase("uuid")) {
					byte[] typeBuf = readBytes(is, 16);
					boolean result = false;
					if (typeBuf == null) {
						done = true;
						break;
					}
					// The 16-byte UUID counts as header, so a 1024-byte box with a 32-bit size has
					// a payload of 1024 - 24 = 1000 bytes.
					headerSize += 16;
					for (String uuidString : dataChunks.keySet()) {
						if (Arrays.equals(UUIDConverter.convert(UUID.fromString(uuidString)), typeBuf)) {
							long dataSize = boxSize - headerSize;
							// A payload too large for an array is treated as unreadable.
							byte[] uuidData = dataSize > Integer.MAX_VALUE ? null : readBytes(is, (int) dataSize);
							if (uuidData == null) {
								break;
							} else {
								dataChunks.remove(uuidString);
								dataChunks.put(uuidString, uuidData);
							}
							uuidHandled = true;
							// Once every requested key has a non-empty payload, the rest of the
							// stream is not read.
							result = allEntriesPresent(dataChunks);
							break;
						}
					}
					if (result) {
						done = true;
						break;
					}
				}
				// container boxes are descended into, other unread boxes are skipped
				if (!containerBoxes.contains(boxType) && !uuidHandled) {
					// Unmatched uuid boxes also land here. headerSize already includes their 16
					// UUID bytes, so only the payload is skipped. A stream that ends early stops
					// the walk.
					if (!skipBytes(is, (boxSize - headerSize))) {
						break;
					}
				}
			} while (!done);
		} catch (Exception e) {
			Log.e(TAG, "Exception while parsing file:" + url, e);
			uis.close();
			return null;
		}
		uis.close();
		if (debug) {
			Log.i(TAG, "<----------- Parse video URL stop");
		}
		return dataChunks;
	}

	/**
	 * Walks the boxes between floor and ceil, recursing into containers with the shared channel.
	 * The top-level call (fc null) opens the file, covers the whole file and is the only one that
	 * closes it. It returns null only when the file cannot be opened.
	 */
	private static Hashtable<String, byte[]> parseFileBoxes(FileChannel fc, String filename, int level, long floor, long ceil, Hashtable<String, byte[]> dataChunks) {
		FileChannel fci = fc;
		FileInputStream fis = null;
		try {


			if (fc == null) {
				if (debug) {
					Log.i(TAG, "-----------> Parse video file start");
				}
				try {
					fis = new FileInputStream(new File(filename));
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Exception from fis!");
					return null;
				}

				fci = fis.getChannel();
			}

			fci.position(floor);

			// ceil <= 0 marks the top-level call; for example, floor 0 and a 5000-byte file give a
			// ceil of 5000.
			if (ceil <= 0) {
				ceil = floor + fci.size();
			}


			// A box header needs 8 bytes, so the loop stops once 8 or fewer bytes remain in the
			// range.
			while ((ceil - fci.position()) > 8) {
				long offset = fci.position();
				ByteBuffer bb = ByteBuffer.allocate(8);
				fci.read(bb);
				bb.rewind();
				long size = IsoTypeReader.readUInt32(bb);
				String type = IsoTypeReader.read4cc(bb);
				// For a size of 1, the next 8 bytes hold a 64-bit size; the rewind lets the same
				// buffer be refilled.
				if (size == 1) {
					bb.rewind();
					fci.read(bb);
					bb.rewind();
					size = IsoTypeReader.readUInt64(bb);
				}

				long realceil = offset + size;
				if (debug) {
					String depth = "";
					for (int i = 0; i < level; i++) {
						depth += "-";
					}
					Log.i(TAG, depth + type + "@" + offset + " size: " + size);
				}
				if (size == 0) {
					break;
				}
				// A box smaller than its header, or one running past its parent's end, stops this
				// level.
				if (size < 8 || size > ceil - offset) {
					break;
				}
				if (type.equalsIgnoreCase("uuid")) {
					bb = ByteBuffer.allocate(16);
					fci.read(bb);
					bb.rewind();
					byte[] foundUUID = bb.array();
					Enumeration<String> expectedUUIDs = dataChunks.keys();
					while (expectedUUIDs.hasMoreElements()) {
						String expectedUUID = expectedUUIDs.nextElement();
						// The payload size subtracts 8 header bytes and 16 UUID bytes; for
						// example, a 40-byte box yields 16 bytes.
						if (size >= 24 && size - 24 <= Integer.MAX_VALUE && Arrays.equals(
								UUIDConverter.convert(UUID
										.fromString(expectedUUID)), foundUUID)) {
							bb = ByteBuffer.allocate((int) size - 24);
							fci.read(bb);
							bb.rewind();
							dataChunks.remove(expectedUUID);
							dataChunks.put(expectedUUID, bb.array());
						}
					}
					// This ends only the current level's loop; enclosing levels keep walking their
					// remaining siblings.
					if (allEntriesPresent(dataChunks)) {
						break;
					}
				}

				if (containerBoxes.contains(type)) {
					// Container Box pos is always written on 16 Bit (cut 32 Bit
					// for name and 32 Bit for length)
					parseFileBoxes(fci, filename, level + 1, offset + 8,
							realceil, dataChunks);
				}
				// Jumps to the next sibling whether the box was read, descended into or skipped,
				// so a partial read never leaves the position mid-box.
				fci.position(realceil);
			}
			// Only the call that opened the file has fis set, so nested calls leave the shared
			// channel open.
			if (fis != null) {
				if (debug) {
					Log.i(TAG, "<----------- Parse video file stop");
				}
				fis.close();
				fci.close();
			}
			return dataChunks;
		} catch (Exception e) {
			// parsing errors keep whatever was collected so far
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ce) {
					Log.d(TAG, "Exception while closing file", ce);
				}
			}
		}
		return dataChunks;
	}

	/**
	 * Reads exactly len bytes in pieces of at most 8192; for example, len 20000 takes reads of up
	 * to 8192, 8192 and 3616 bytes. Returns null if the stream ends first or fails, and an empty
	 * array for len <= 0.
	 */
	private static byte[] readBytes(InputStream is, int len) {
		if (len <= 0) {
			return new byte[0];
		}
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int rest = 0;
		try {
			do {
				int read = is.read(buf, 0, Math.min(buf.length, len - rest));
				if (read < 0) {
					return null;
				}
				out.write(buf, 0, read);
				rest += read;
			} while (rest != len);
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Skips exactly n bytes and returns false when the stream ends or fails first; for n <= 0 it
	 * skips nothing and returns true.
	 */
	private static boolean skipBytes(InputStream is, long n) {
		if (n > 0) {
			long pos = 0;
			try {
				do {
					long result = is.skip(n - pos);
					if (result <= 0) {
						// skip made no progress: stop at the end of the stream
						if (is.read() < 0) {
							return false;
						}
						result = 1;
					}
					pos += result;
				} while (pos != n);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when no value is an empty array, so a key whose box had an empty payload still counts
	 * as missing; an empty table gives true.
	 */
	private static boolean allEntriesPresent(
			Hashtable<String, byte[]> dataChunks) {
		for (byte[] value : dataChunks.values()) {
			if (value.length <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For each track's stco box, adds offset to every chunk offset and puts a StaticChunkOffsetBox
	 * with those values in its place, appended at the end of the parent's box list. For example,
	 * an offset of 1024 moves a chunk at 48 to 1072. Only stco boxes match the path.
	 */
	public static void shiftChunkOffsets(Container container, long offset) {
		for (Box b : Path.getPaths(container, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]")) {

			// A copy of the sibling list is edited and then set back on the parent as a whole.
			List<Box> boxes = new LinkedList<Box>(b.getParent().getBoxes());
			boxes.remove(b);
			ChunkOffsetBox originalStco = (ChunkOffsetBox) b;
			long[] chunkOffsetsOriginal = originalStco.getChunkOffsets();
			for (int i = 0; i < chunkOffsetsOriginal.length; i++) {
				chunkOffsetsOriginal[i] += offset;
			}
			StaticChunkOffsetBox replacement = new StaticChunkOffsetBox();
			replacement.setChunkOffsets(chunkOffsetsOriginal);
			boxes.add(replacement);
			b.getParent().setBoxes(boxes);
		}
	}

	/**
	 * Counts the samples of the video track (handler vide) through mp4parser; when several video
	 * tracks exist, the last one wins. Returns -1 for a null or missing path, a file with no video
	 * track, or a parse failure before one is reached.
	 */
	public static int getSampleCount(String filePath) {
		int sampleCount = -1;
		long[] sampleDurations = null;

		if(filePath != null && new File(filePath).exists()) {
			DataSource channel = null;
			try {
				channel = new FileDataSourceViaHeapImpl(filePath);
				Movie movie = MovieCreator.build(channel);
				List<Track> tracks = movie.getTracks();

				for (int i = 0; i < tracks.size(); i++) {
					Track track = tracks.get(i);
					if (track.getHandler().equals("vide")) {
						sampleDurations = track.getSampleDurations();
					}
				}

				try {
					channel.close();
				} catch (IOException e) {
					Log.d(TAG, "Exception while closing DataSource", e);
				}
			} catch (Exception e) {
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException ce) {
						Log.d(TAG, "Exception while closing DataSource", ce);
					}
				}
			}

			sampleCount = (sampleDurations == null) ? -1: sampleDurations.length;
		}

		return sampleCount;
	}





	/**
	 * Synchronized because it shares the static done, resolution and tkhdData. Returns this call's
	 * Point, or null only when the stream cannot be opened.
	 */
	public static synchronized Point readVideoResolution(String url) {
		Log.e(TAG, "readVideoResolution()");

        done = false;
        resolution = new Point(0, 0);

		// null is returned only here; a read error later still returns the Point with whatever was
		// set, usually 0x0.
		LibraryCommonUtils.UrlInputStream uis = new LibraryCommonUtils.UrlInputStream(url);
		InputStream is = uis.getStream();
		if (is == null) {
			Log.e(TAG, "Couldn't read from:" + url);
			return null;
		}

		try {
			// Recursion and the static done flag end the walk as soon as a video track's size is
			// taken.
			parseTrackBoxes(is);
		} catch (IOException e) {
			Log.e(TAG, "Error reading resolution from:" + url);
		}
		uis.close();

		return resolution;
	}

	/**
	 * Reads box headers from the stream in order, and for a container in trackBoxes it recurses so
	 * the container's children are read next. done is static, so a stop at any level also ends
	 * every enclosing loop.
	 */
	private static void parseTrackBoxes(InputStream is) throws IOException {
		while (!done) {
			byte[] buffer = readBytes(is, 8);
			if(buffer == null) {
				Log.e(TAG, "Error reading!");
                done = true;
				break;
			}
			
			long size = readInt32(buffer, 0);
			String type = new String(buffer, 4, 4, "ISO-8859-1");

			Log.e(TAG, "Type:" + type);

			// Also catches sizes 0 and 1 (box runs to end of file, or a 64-bit size follows),
			// which this reader does not handle.
			if (size < 8) {
				Log.e(TAG, "Error reading!");
				done = true;
				break;
			}
			
			if (trackBoxes.contains(type)) {
				// recursion
				parseTrackBoxes(is);
			} else if (type.equals("tkhd")) {
				// Inside a trak, tkhd comes before mdia, so tkhdData holds the current track's
				// header when that track's hdlr is read.
				tkhdData = (size - 8) > Integer.MAX_VALUE ? null : readBytes(is, (int)(size - 8));
				if (tkhdData == null) {
                    Log.e(TAG, "Error reading!");
                    done = true;
                }
			} else if (type.equals("hdlr")) {
				byte[] hdlrData = (size - 8) > Integer.MAX_VALUE ? null : readBytes(is, (int)(size - 8));
				if (hdlrData == null) {
                    Log.e(TAG, "Error reading!");
                    done = true;
					break;
				}
				
				// 8 is the offset of the handler type
				if (hdlrData.length >= 12 && tkhdData != null && tkhdData.length >= 8
						&& hdlrData[8] == 'v' && hdlrData[9] == 'i' && hdlrData[10] == 'd' && hdlrData[11] == 'e') {
					// width and height are the last 8 bytes of tkhdData array and are specified as Fixed Point 16.16
					double width = readFixedPoint(tkhdData, tkhdData.length-8);
					double height = readFixedPoint(tkhdData, tkhdData.length-4);
		
					Log.e(TAG, "Video Track Header identified");
					Log.e(TAG, "width: " + width);
					Log.e(TAG, "height: " + height);

                    // The casts drop the fractional 16 bits; for example, width bytes 07 80 00 00
                    // read as 1920.0 and become 1920.
                    resolution.x = (int)width;
                    resolution.y = (int)height;

                    // Ends the whole walk, so a later video track never overwrites the first one
                    // found.
                    done = true;
				}

			} else {
				// Any other box is skipped; its 8-byte header has already been read.
				if (!skipBytes(is, size-8)) {
                    Log.e(TAG, "Error skipping!");
                    done = true;
                }
			}

		}
	}
	
	/**
	 * Assembles four bytes in big-endian order; for example, 00 00 07 80 gives 1920.
	 */
	private static long readInt32(final byte[] data, final int pos) {
		 
        long result = 0;
        result |= (data[pos + 0] << 24) & 0xFF000000;
        result |= (data[pos + 1] << 16) & 0xFF0000;
        result |= (data[pos + 2] << 8) & 0xFF00;
        result |= (data[pos + 3]) & 0xFF;
        return result;
	}
	
	/**
	 * Converts a 16.16 fixed-point value by dividing it by 65536; for example, 0x00018000 gives
	 * 1.5.
	 */
	private static double readFixedPoint(final byte[] data, final int pos) {
		double result;
		long fp;
		
		fp = readInt32(data, pos);
		result = fp / (double) (1 << 16);
		return result;		
	}


}
