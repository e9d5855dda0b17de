/*
 * Copies Java arrays into direct buffers in native byte order, with the position rewound to 0 so a
 * reader starts at the first element.
 */
package com.allelia.lib.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Buffers {
	public static FloatBuffer toFloatBuffer(float[] values) {
		// Four bytes per float, so 3 floats need a 12-byte buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(values.length * 4);

		byteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

		// put leaves the position at the end of the data; the rewind that follows makes the whole
		// buffer readable from the start.
		floatBuffer.put(values);

		((Buffer) floatBuffer).position(0);

		return floatBuffer;
	}

	public static ByteBuffer toDirectBuffer(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);

		byteBuffer.order(ByteOrder.nativeOrder());

		byteBuffer.put(bytes);

		((Buffer) byteBuffer).position(0);

		return byteBuffer;
	}
}
