/**
 * Allocates n zeroed points as polygon vertices; nlines keeps the count.
 */
class AR_poly {
	int nlines;
	AR_point [] punto;

	AR_poly(int n) {
		nlines=n; punto=new AR_point[n];
		for (int l=0;l<n;l++) punto[l]=new AR_point();
	}
}
