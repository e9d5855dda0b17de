/*
 * Int entry, type code 1, stored as four little-endian bytes; it is the record type KvStore.getInt
 * and putInt work with.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Bytes;
import com.allelia.lib.util.Log2;

class IntRecord extends BaseRecord {
	int value;
	final KvStore store5;

	IntRecord(KvStore store) {
		super(store);
		this.store5 = store;
	}

	/**
	 * Ready-to-save record: type 1 and size 4 match the header that readEntry and KvStore.load
	 * expect for an int.
	 */
	IntRecord(KvStore store, String key, int value) {
		super(store);
		this.store5 = store;
		this.type = 1;
		this.key = key;
		this.value = value;
		this.size = 4;
	}

	protected void readValue(byte[] data, int offset) {
		this.value = Bytes.readInt(data, offset);

		Log2.logVerbose("IntRecord setValue k : " + this.key + " v : " + this.value);
	}

	public byte[] writeValue() {
		Log2.logVerbose("IntRecord getValue k : " + this.key + " v : " + this.value);

		return Bytes.intToBytes(this.value);
	}
}
