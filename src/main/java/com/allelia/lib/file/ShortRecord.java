/*
 * Short entry, type code 3, stored as two little-endian bytes through Bytes.shortToBytes and
 * Bytes.readShort.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Bytes;

class ShortRecord extends BaseRecord {
	private short value;
	final KvStore store7;

	ShortRecord(KvStore store) {
		super(store);
		this.store7 = store;
	}

	protected void readValue(byte[] data, int offset) {
		this.value = Bytes.readShort(data, offset);
	}

	public byte[] writeValue() {
		return Bytes.shortToBytes(this.value);
	}
}
