/*
 * Abstract base for typed key-value entries stored in one binary layout. readEntry parses the
 * shared header and hands the value bytes to the subclass's readValue. serialize asks the
 * subclass's writeValue for the value bytes and puts the header in front of them. Because the
 * header is built from the type, key and size fields, a subclass must set all three before
 * serialize runs.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Bytes;

import java.io.UnsupportedEncodingException;

abstract class BaseRecord {
	final KvStore store;

	protected int type;

	protected String key;

	protected int size;

	BaseRecord(KvStore store) {
		this.store = store;
		this.type = 0;
	}

	protected abstract void readValue(byte[] data, int offset);

	protected abstract byte[] writeValue();

	// Entry layout: type, key length, key (UTF-8), value size, value
	protected int readEntry(byte[] data, int offset) {
		// Returns the offset just past this entry, so a caller can walk a buffer of back-to-back
		// entries; returns 0 if UTF-8 is unavailable. Example: key "ab" with size 4 at offset 0
		// gives 4+4+2+4+4 = 18.
		int next = 0;

		this.type = Bytes.readInt(data, offset);
		offset += 4;

		int keyLength = Bytes.readInt(data, offset);
		offset += 4;
		try
		{
			this.key = new String(data, offset, keyLength, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return next;
		}

		offset += keyLength;

		this.size = Bytes.readInt(data, offset);
		offset += 4;

		readValue(data, offset);

		// The next offset comes from the stored size header, not from how many bytes readValue
		// used, so every subclass must agree with the size it writes.
		next = offset + this.size;

		return next;
	}

	protected byte[] serialize() {
		byte[] bytes = null;

		byte[] valueBytes = writeValue();

		if (valueBytes != null)
		{
			byte[] typeBytes = Bytes.intToBytes(this.type);

			byte[] keyBytes;
			try {
				keyBytes = this.key.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				return bytes;
			}

			// Each header field is a 4-byte little-endian int from Bytes.intToBytes, in the same
			// order readEntry reads them.
			bytes = Bytes.concat(Bytes.concat(Bytes.concat(Bytes.concat(typeBytes,
					Bytes.intToBytes(keyBytes.length)), keyBytes), Bytes.intToBytes(this.size)), valueBytes);
		}

		return bytes;
	}
}
