/*
 * Float entry, type code 5; its four value bytes go through Bytes' stream helpers and are
 * big-endian, unlike the little-endian integer records.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Bytes;

class FloatRecord extends BaseRecord {
	private float value;
	final KvStore store4;

	FloatRecord(KvStore store) {
		super(store);
		this.store4 = store;
	}

	protected void readValue(byte[] data, int offset) {
		this.value = Bytes.readFloat(data, offset);
	}

	public byte[] writeValue() {
		return Bytes.floatToBytes(this.value);
	}
}
