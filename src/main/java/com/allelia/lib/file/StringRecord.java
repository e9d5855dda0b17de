/*
 * String entry, type code 6, whose value is UTF-8 text; its byte length is the size header.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Log2;

import java.io.UnsupportedEncodingException;

class StringRecord extends BaseRecord {
	private String value;
	final KvStore store8;

	StringRecord(KvStore store) {
		super(store);
		this.store8 = store;
	}

	/**
	 * Uses size, which readEntry sets before calling readValue; if UTF-8 is unavailable, the
	 * record is reset to type 0 with an empty key and value.
	 */
	protected void readValue(byte[] data, int offset) {
		try {
			this.value = new String(data, offset, this.size, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			this.type = 0;
			this.key = "";
			this.value = "";
			this.size = 0;
		}

		Log2.logVerbose("StringRecord setValue k : " + this.key + " v : " + this.value);
	}

	public byte[] writeValue() {
		Log2.logVerbose("StringRecord getValue k : " + this.key + " v : " + this.value);

		byte[] bytes = null;
		try
		{
			bytes = this.value.getBytes("UTF-8"); } catch (UnsupportedEncodingException e) {
		}
		return bytes;
	}
}
