/*
 * Hands out tokens from one shared value. The value is seeded from a Random and the clock, and
 * each call multiplies it by KNUTH under a lock on s_random, repeating while the product is zero.
 */
package progress.message.gr;

import java.util.Random;

/**
 * This class generates non-zero tokens.
 *  
 */

public final class TokenGen {


	static final private long KNUTH = 2654435761L;

	static private Random s_random = new Random(-System.currentTimeMillis());

	static private long s_token;

	static {
		s_token = s_random.nextLong();
		s_token *= System.currentTimeMillis();
	}

	static public long generateToken() {

		long next = 0;

		synchronized (s_random) {
			do {
				s_token *= KNUTH;
			} while (s_token == 0);
			next = s_token;
		}
		return next;
	}
}
