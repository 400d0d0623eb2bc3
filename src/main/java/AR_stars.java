/**
 * Allocates n zeroed points as stars; nstars keeps the count.
 */
class AR_stars {
	int nstars;
	AR_point [] star;

	AR_stars(int n) {
		nstars=n; star=new AR_point[n];
		for (int l=0;l<n;l++) star[l]=new AR_point();
	}
}
