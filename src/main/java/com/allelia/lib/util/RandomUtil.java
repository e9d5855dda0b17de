/*
 * Returns uniform random ints over inclusive ranges from one shared Random, with an optional value
 * left out.
 */
package com.allelia.lib.util;

import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	public static final int randomInt(int max) {
		// max is inclusive, so randomInt(3) yields 0 to 3.
		return randomInt(0, max, -1);
	}

	public static final int randomInt(int min, int max) {
		return randomInt(min, max, -1);
	}

	// Picks a value in [min, max], skipping exclude unless it is -1; invalid ranges return min
	public static final int randomInt(int min, int max, int exclude) {
		int result = min;
		if ((min >= 0) && (max >= 0) && (min <= max) && (exclude >= -1)) {
			// Draws from one fewer value and moves results at or above exclude up by one: min 0,
			// max 4, exclude 2 draws 0..3 and maps 2 to 3 and 3 to 4.
			if ((exclude != -1) && (min <= exclude) && (max >= exclude))
			{
				// When min, max and exclude are all equal, no other value exists and min is
				// returned.
				if (min != max)
				{
					result = random.nextInt(max - min) + min;

					if (exclude <= result)
						++result;
				}
			}
			else if (min != max) {
				result = random.nextInt(max - min + 1) + min;
			}

		}
		return result;
	}
}
