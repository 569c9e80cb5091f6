package LorlaTro.tools;

/**
 * Integer math helpers: rotation of a point and FNV-1a hashing of ints.
 */
public final class SuperMath {

	private static final int FNV_OFFSET_BASIS = 0x811C9DC5;
	private static final int FNV_PRIME = 0x01000193;

	private SuperMath() {
	}

	/** x of the point (x, y) turned counterclockwise on the screen (y grows down) by degrees. */
	public static long rotateAndGetX(int x, int y, int degrees) {
		double angle = Math.toRadians(degrees);
		return Math.round(x * Math.cos(angle) + y * Math.sin(angle));
	}

	public static long rotateAndGetY(int x, int y, int degrees) {
		double angle = Math.toRadians(degrees);
		return Math.round(y * Math.cos(angle) - x * Math.sin(angle));
	}

	/** FNV-1a hash of the four bytes of value, low byte first. */
	public static int FNV1a(int value) {
		return FNV1a(FNV_OFFSET_BASIS, value);
	}

	/** Continues the hash with the four bytes of value. */
	public static int FNV1a(int hash, int value) {
		for (int i = 0; i < 4; i++) {
			hash ^= (value >>> (8 * i)) & 0xFF;
			hash *= FNV_PRIME;
		}
		return hash;
	}
}
