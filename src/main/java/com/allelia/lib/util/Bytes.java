/*
 * Converts primitives to and from byte arrays. Integer types are little-endian, least significant
 * byte first. Floats go through DataOutputStream and DataInputStream, so they are big-endian. Each
 * write method has a read counterpart that the record classes pair with it.
 */
package com.allelia.lib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Bytes {
	/**
	 * Returns null if the stream write throws.
	 */
	public static byte[] floatToBytes(float value) {
		byte[] bytes = null;
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeFloat(value);
			bytes = stream.toByteArray();
		}
		catch (Exception e) {
		}

		return bytes;
	}

	/**
	 * Example: 0x01020304 becomes {04, 03, 02, 01}.
	 */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte)(0xFF & value), (byte)(value >> 8 & 0xFF), (byte)(value >> 16 & 0xFF), (byte)(value >> 24 & 0xFF) };
	}

	public static byte[] longToBytes(long value)
	{
		return new byte[] { (byte)(0xFF & value), (byte)(value >> 8 & 0xFF), (byte)(value >> 16 & 0xFF), (byte)(value >> 24 & 0xFF), (byte)(value >> 32 & 0xFF), (byte)(value >> 40 & 0xFF), (byte)(value >> 48 & 0xFF), (byte)(value >> 56 & 0xFF) };
	}

	public static byte[] shortToBytes(short value)
	{
		return new byte[] { (byte)(value & 0xFF), (byte)(value >> 8 & 0xFF) };
	}

	/**
	 * Returns null instead of allocating when the combined length exceeds 1073741824 bytes (2^30).
	 */
	public static byte[] concat(byte[] first, byte[] second) {
		if (first.length + second.length > 1073741824) {
			return null;
		}

		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);

		return result;
	}

	public static short readShort(byte[] data, int offset) {
		int index = offset;

		// Masking with 0xFF stops sign extension, so bytes {0xFF, 0x7F} read as 0x7FFF = 32767.
		int value = (short)(0xFF & data[(index++)]);
		value = (short)(value | (0xFF & data[(index++)]) << 8);

		return (short)value;
	}

	public static int readInt(byte[] data, int offset)
	{
		int index = offset;

		// Inverse of intToBytes: {04, 03, 02, 01} gives 0x01020304.
		int value = (((0xFF & data[(index++)]) | (0xFF & data[(index++)]) << 8) | (0xFF & data[(index++)]) << 16) | (0xFF & data[(index++)]) << 24;

		return value;
	}

	public static long readLong(byte[] data, int offset) {
		int index = offset;

		// Each byte is widened to long before shifting, because an int shift of 32 or more wraps
		// around instead of reaching the high bytes.
		long value = (short)(0xFF & data[(index++)]);
		value |= (long)(0xFF & data[(index++)]) << 8;
		value |= (long)(0xFF & data[(index++)]) << 16;
		value |= (long)(0xFF & data[(index++)]) << 24;
		value |= (long)(0xFF & data[(index++)]) << 32;
		value |= (long)(0xFF & data[(index++)]) << 40;
		value |= (long)(0xFF & data[(index++)]) << 48;
		value |= (long)(0xFF & data[(index++)]) << 56;

		return value;
	}

	public static float readFloat(byte[] data, int offset) {
		float value = 0.0F;
		byte[] bytes = new byte[4];

		int i = 0;
		// Copies exactly four bytes from offset, so data must hold at least offset + 4 bytes.
		for (int j = offset; j < offset + 4; j++) {
			bytes[i] = data[j];
			i++;
		}

		// If the read throws, the value stays 0.0F.
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(stream);
			value = in.readFloat();
		}
		catch (Exception e) {
		}
		return value;
	}
}
