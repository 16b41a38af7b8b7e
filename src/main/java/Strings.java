/*
 * Loads a table of strings from the text.dat resource on first use and returns entries by index,
 * optionally with placeholders filled in. load reads a header, an entry count and one length per
 * entry, turning the lengths into running offsets into a single byte array. readEntry decodes the
 * bytes between two neighbouring offsets. formatString replaces %1 and %2 with its arguments and
 * turns any other %x into x.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static methods and instance data for values from text.dat.
 */
final class Strings {

	private short[] offsets;
	private byte[] data;

	private static Strings instance;

	static String getString(int index) {
		return getInstance().readEntry(index);
	}

	static String formatString(int index, String data1, String data2) {
		String str = getString(index);
		int len = str.length();
		StringBuffer sbuff = new StringBuffer();

		int i = 0;
		while (i < len) {
			char c = str.charAt(i++);
			if (c == '%') {
				// A % at the very end of the string has no following character and is dropped.
				if (i < len) {
					c = str.charAt(i++);
					if (c == '1') {
						sbuff.append(data1);
					} else if (c == '2') {
						sbuff.append(data2);
					} else {
						sbuff.append(c);
					}
				}
			} else {
				sbuff.append(c);
			}
		}
		return sbuff.toString();
	}

	static String formatString(int index, String data1) {
		return formatString(index, data1, null);
	}

	static String formatString(int index, int data1) {
		return formatString(index, Integer.toString(data1), null);
	}

	static String formatString(int index, int data1, int data2) {
		return formatString(index, Integer.toString(data1), Integer.toString(data2));
	}

	private static Strings getInstance() {
		if (instance == null) {
			instance = new Strings();
			instance.load();
		}
		return instance;
	}

	private void load() {
		// if this is the first time, try to open the file.
		if (data != null) {
			return;
		}
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream("text.dat");
			if (stream == null) {
				throw new RuntimeException("Error opening text.dat");
			}
			DataInputStream dstream = new DataInputStream(stream);
			// skip the 8-byte header
			dstream.readFully(new byte[8]);
			// skip word
			dstream.readShort();
			// The second short is the entry count; offsets gets one extra slot so that entry i
			// spans offsets[i] up to offsets[i + 1].
			short wLastIndex = dstream.readShort();

			offsets = new short[wLastIndex + 1];
			offsets[0] = 0;
			short wLength = 0;
			for (int i = 0; i < wLastIndex; ++i) {
				short wStrLen = dstream.readShort();
				// Example: lengths 5 and 7 give offsets 0, 5, 12 and a 12-byte data array.
				wLength += wStrLen;
				offsets[i + 1] = wLength;
			}

			data = new byte[wLength];
			dstream.readFully(data);

		} catch (IOException e) {
			// A read failure is rethrown unchecked, so callers of getString see a RuntimeException
			// rather than an IOException.
			throw new RuntimeException(e.getMessage());
		} finally {
			// The stream is closed whether the read succeeded or failed.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private String readEntry(int index) {
		String result;
		short wPtr = offsets[index];
		int contentLength = offsets[index + 1] - wPtr;
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data, wPtr, contentLength);
			DataInputStream dstream = new DataInputStream(stream);
			// readUTF reads a two-byte length and then that many bytes of modified UTF-8, all of
			// which must fit within this entry's span.
			result = dstream.readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		return result;
	}
}
