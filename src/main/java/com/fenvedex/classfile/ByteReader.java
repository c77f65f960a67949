package com.fenvedex.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A helper binary data reader used by the class file structure readers.
 */
public final class ByteReader {
	/**
	 * The whole input; pos is the next byte to read and never checked against the end.
	 */
	byte[] data;
	int pos;

	ByteReader(InputStream in, int length) throws IOException {
		pos = 0;
		data = new byte[length];
		DataInputStream din = new DataInputStream(in);
		// Throws EOFException if the stream ends before length bytes.
		din.readFully(data, 0, length);
	}

	ByteReader(byte[] data, int pos) throws IOException {
		this.data = data;
		this.pos = pos;
	}

	void readBytes(byte[] bytes, int offset, int length) {
		System.arraycopy(data, pos, bytes, offset, length);
		pos += length;
	}

	/**
	 * Read unsigned short, return an integer.
	 */
	int readUnsignedShort() {
		// Big-endian, so the result is always in 0..65535.
		return ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
	}

	/**
	 * Reads a 4-bytes integer value.
	 */
	int readInt() {
		byte[] b = data;
		int pos = this.pos;
		// pos moves past all four bytes before decoding, which uses a local copy.
		this.pos += 4;
		// The first byte is not masked, so the value is signed: FF FF FF FE gives -2.
		return ((((((b[pos++] << 8) + (b[pos++] & 0xff)) << 8) + (b[pos++] & 0xff)) << 8) + (b[pos] & 0xff));
	}
}
