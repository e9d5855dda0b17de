/*
 * Long entry, type code 4, stored as eight little-endian bytes through Bytes.longToBytes and
 * Bytes.readLong.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Bytes;

class LongRecord extends BaseRecord {
	private long value;
	final KvStore store6;

	LongRecord(KvStore store) {
		super(store);
		this.store6 = store;
	}

	protected void readValue(byte[] data, int offset) {
		this.value = Bytes.readLong(data, offset);
	}

	public byte[] writeValue() {
		return Bytes.longToBytes(this.value);
	}
}
