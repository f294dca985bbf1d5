package app.backup;

import android.util.Log;

public final class ZipFixer {
	private static final String TAG = ZipFixer.class.getName();

	/**
	 * Changes buffer in place. It walks the central directory headers from the offset in the end
	 * record until the end record signature; any other signature stops with an error log.
	 */
	public static void fixZip(final byte[] buffer) {
		// initialize some stuff
		int offset, i, tmp;

		// read end of central directory start offset
		tmp = 0;
		// Five bytes are read into a 32-bit int, so the first one is shifted out. What remains is
		// the little-endian value of bytes length-6 to length-3, which is the central directory
		// offset only when the archive has no trailing comment.
		for(i = offset = buffer.length - 2; i >= offset - 4; --i) {
			tmp = (tmp << 8) + (0xff & buffer[i]);
		}
		offset = tmp;

		Log.d(ZipFixer.TAG, "Starting to fix ZIP file ...");

		for(;;) {

			// read marker
			tmp = 0;
			// The same five-byte read leaves the little-endian signature at offset. 0x02014B50
			// marks a central directory header, 0x06054B50 the end record.
			for(i = offset + 4; i >= offset; --i) {
				tmp = (tmp << 8) + (0xff & buffer[i]);
			}

			if(tmp == 0x02014B50) {
				Log.d(ZipFixer.TAG, "Fixing ZIP entry ...");

				// central directory header
				// fix the "using data descriptors" bit
				buffer[offset + 8] |= 8;

				// move to the next header
				// file name length
				tmp = 0;
				// A header is 46 fixed bytes plus name, extra field and comment. offset moves 28 +
				// 2 + 2 to reach the comment length, then 14 more plus the three lengths.
				for(i = (offset = offset + 28) + 1; i >= offset; --i) {
					tmp = (tmp << 8) + (0xff & buffer[i]);
				}
				// extra field length
				int extraFieldLength = 0;
				for(i = (offset = offset + 2) + 1; i >= offset; --i) {
					extraFieldLength = (extraFieldLength << 8) + (0xff & buffer[i]);
				}
				// file comment length
				int fileCommentLength = 0;
				for(i = (offset = offset + 2) + 1; i >= offset; --i) {
					fileCommentLength = (fileCommentLength << 8) + (0xff & buffer[i]);
				}
				// header length
				offset = offset + 14 + tmp + extraFieldLength + fileCommentLength;
			} else if(tmp == 0x06054B50) {
				Log.i(ZipFixer.TAG, "The ZIP file has been fixed successfully.");
				break;
			} else {
				Log.e(ZipFixer.TAG, "The ZIP file is corrupted!");
				break;
			}
		}
	}
}
