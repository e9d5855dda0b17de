/*
 * Boolean entry with type code 7 and a one-byte value; on read any nonzero byte counts as true,
 * and on write the value becomes 1 or 0.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Log2;

class BooleanRecord extends BaseRecord {
	boolean value;
	final KvStore store2;

	/**
	 * Blank record that KvStore.load fills in through readEntry.
	 */
	BooleanRecord(KvStore store) {
		super(store);
		this.store2 = store;
	}

	/**
	 * Ready-to-save record whose type 7 and size 1 match what readEntry expects for a boolean.
	 */
	BooleanRecord(KvStore store, String key, boolean value) {
		super(store);
		this.store2 = store;
		this.type = 7;
		this.key = key;
		this.value = value;
		this.size = 1;
	}

	protected void readValue(byte[] data, int offset) {
		this.value = (data[offset] != 0);

		Log2.logVerbose("IntRecord setValue k : " + this.key + " v : " + this.value);
	}

	public byte[] writeValue() {
		byte[] bytes = { 0 };
		if (this.value) {
			bytes[0] = 1;
		}

		Log2.logVerbose("BooleanRecord getValue k : " + this.key + " v : " + this.value);

		return bytes;
	}
}
