/*
 * Single-byte entry, type code 2 in KvStore.load, read and written as one raw byte with no
 * conversion.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Log2;

class ByteRecord extends BaseRecord {
	private byte value;
	final KvStore store3;

	ByteRecord(KvStore store) {
		super(store);
		this.store3 = store;
	}

	protected void readValue(byte[] data, int offset) {
		this.value = data[offset];
	}

	public byte[] writeValue() {
		Log2.logVerbose("ByteRecord getValue k : " + this.key + " v : " + this.value);

		return new byte[] { this.value };
	}
}
