/**
 * Mutable integer 3D point; every coordinate starts at zero.
 */
class AR_point {
	int x, y, z;
}
