/**
 * Allocates n zeroed points as rain drops; ndrops keeps the count.
 */
class AR_drops {
	int ndrops;
	AR_point [] drop;

	AR_drops(int n) {
		ndrops=n; drop=new AR_point[n];
		for (int l=0;l<n;l++) drop[l]=new AR_point();
	}
}
