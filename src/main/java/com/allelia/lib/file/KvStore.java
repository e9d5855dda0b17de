/*
 * Keeps typed records in a synchronized map keyed by name and persists them to one local file.
 * load clears the map, reads the local file or a bundled default when none exists, and rebuilds
 * records by dispatching on each entry's type code. save concatenates every record's serialized
 * bytes and writes them back. Getters see only what load or a put method placed in the map, and
 * each key holds one record whatever its type.
 */
package com.allelia.lib.file;

import com.allelia.lib.util.Bytes;
import com.allelia.lib.util.Log2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KvStore {
	private String defaultFileName = "defaultRecord.dat";
	private String fileName = "KvRecord.dat";

	/**
	 * Key string to BaseRecord subclass; putting the same key again replaces the earlier record.
	 */
	private Map records;

	public KvStore() {
		this.records = Collections.synchronizedMap(new HashMap(16, 0.75F));
	}

	/**
	 * Returns 0 when the key is absent; a key holding a record of another type makes the cast
	 * throw ClassCastException.
	 */
	public int getInt(String key) {
		int value = 0;

		IntRecord record = (IntRecord) this.records.get(key);
		if (record != null) {
			value = record.value;
		}

		return value;
	}

	public FileResource load() {
		this.records.clear();
		FileResource resource;
		// The default asset is read only when no local file exists yet; once save has written the
		// local file, it takes precedence.
		if (!FileManager.localFileExists(this.fileName)) {
			Log2.logVerbose("[KVRecord:::load] " + this.fileName + "が存在しないため" + this.defaultFileName + "をロードします。");

			resource = FileManager.readAsset(this.defaultFileName);
		} else {
			Log2.logVerbose("[KVRecord:::load] " + this.fileName + "からロードを開始します。");

			resource = FileManager.readLocalFile(this.fileName);
		}

		// A null read becomes an empty resource rather than null, so callers always get an object;
		// entries are parsed only when the read reported status 1.
		if (resource == null) {
			resource = new FileResource(1, new byte[0], 0);
		} else if (resource.status == 1) {
			Log2.logVerbose("[KVRecord:::load] Recordを作成します。");

			for (int offset = 0; offset < resource.data.length;) {
				// The type is only peeked here and the offset is not advanced; readEntry reads it
				// again as part of the header.
				int type = Bytes.readInt(resource.data, offset);

				Log2.logVerbose("[KVRecord:::load] type :: " + type);

				BaseRecord record = null;
				switch (type) {
					case 1:
						record = new IntRecord(this);
						break;
					case 2:
						record = new ByteRecord(this);
						break;
					case 3:
						record = new ShortRecord(this);
						break;
					case 4:
						record = new LongRecord(this);
						break;
					case 5:
						record = new FloatRecord(this);
						break;
					case 6:
						record = new StringRecord(this);
						break;
					case 7:
						record = new BooleanRecord(this);
				}

				// An unknown type code aborts the whole load: the map is cleared so no partial
				// data remains, and an empty resource carrying -4 is returned.
				if (record == null) {
					Log2.logVerbose("[KVRecord:::load] 書式エラーです。");
					this.records.clear();

					return new FileResource(1, new byte[0], -4);
				}

				offset = record.readEntry(resource.data, offset);

				// A later entry with the same key overwrites an earlier one.
				this.records.put(record.key, record);
			}
		}

		return resource;
	}

	public void putInt(String key, int value) {
		IntRecord record = new IntRecord(this, key, value);

		this.records.put(key, record);
	}

	public void putBoolean(String key, boolean value) {
		BooleanRecord record = new BooleanRecord(this, key, value);

		this.records.put(key, record);
	}

	public FileResource save() {
		Log2.logVerbose("[KVRecord:::save] " + this.fileName + "へセーブを開始します。");
		byte[] data = null;
		// Iteration follows the HashMap's order, so the entry order in the file need not match
		// insertion order.
		if (!this.records.isEmpty()) {
			Iterator iterator = this.records.values().iterator();
			while (iterator.hasNext()) {
				BaseRecord record = (BaseRecord) iterator.next();

				if (data == null) {
					data = record.serialize();
				}
				else {
					data = Bytes.concat(data, record.serialize());
				}
			}
		}

		// With no records nothing is written, and an empty FileResource is returned instead.
		if (data == null) {
			return new FileResource(0, new byte[0], 0);
		}

		return FileManager.writeLocalFile(this.fileName, data);
	}

	/**
	 * Returns false when the key is absent; a key holding another record type makes the cast throw
	 * ClassCastException.
	 */
	public boolean getBoolean(String key) {
		boolean value = false;
		BooleanRecord record = (BooleanRecord) this.records.get(key);

		if (record != null) {
			value = record.value;
		}

		return value;
	}
}
