package de.taldevan.marinenavigator;

/**
 * The routines treat each inner array as one column: matrix[k] holds column k, so pivot search and
 * elimination run along inner arrays.
 */
public class LuDecomposition {

    /**
     * Decompose the matrix A by using the LU decomposition with partial pivoting.
     *
     * It is assumed that A is a square matrix of size n.
     *
     * @param matrix an n x n matrix that is overwritten with the decomposition
     * @param ipvt a vector of length n that receives the pivot indices
     * @return -1 if the matrix is empty or not square; otherwise the index of
     * the last zero pivot found plus one, or 0 if there is none
     *
     * To solve equation A*x=b, use solve().
     */
    public static final int decompose(double[][] matrix, int[] ipvt) {
        int k, i, j;
        int n = matrix.length;
        // Only the first inner array's length is checked; all others are assumed to have length n
        // as well.
        if (n <= 0 || matrix[0].length != n) {
            return -1;
        }
        int s = 0;
        for (k = 0; k < n - 1; k++) {
            double[] columnK = matrix[k];
            // findPivotIndex returns an offset from k, so j is made absolute here. It picks the
            // entry of largest magnitude in matrix[k][k..n-1], the first one on ties.
            j = findPivotIndex(n - k, columnK, k, 1) + k;
            ipvt[k] = j;
            // A zero pivot means the rest of column k is all zero. Elimination is skipped and k + 1
            // is recorded as singular, but the loop still finishes the remaining steps.
            if (columnK[j] != 0.0) {
                // perform row interchange if needed:
                if (j != k) {
                    // The pivot is moved onto the diagonal. ipvt[k] keeps j so that solve() can
                    // repeat the same interchange on b.
                    double mu = columnK[j];
                    columnK[j] = columnK[k];
                    columnK[k] = mu;
                }
                // compute multipliers:
                scaleVector(n - (k + 1), -1.0 / columnK[k], columnK, k + 1, 1);
                // row elimination with column indexing:
                for (i = k + 1; i < n; i++) {
                    // Below the diagonal, columnK now holds negated multipliers (pivot 4 over
                    // entry 2 gives -0.5), so each column update adds instead of subtracting.
                    double[] columnI = matrix[i];
                    // perform row interchange if needed:
                    double mu = columnI[j];
                    // Every later column gets the same interchange before its update. mu is read
                    // first, so it still holds the entry from pivot position j.
                    if (j != k) {
                        columnI[j] = columnI[k];
                        columnI[k] = mu;
                    }
                    // When mu is zero, addScaledVector returns at once and the column is left as
                    // it is.
                    addScaledVector(n - (k + 1), mu, columnK, k + 1, 1, columnI, k + 1, 1);
                }
            } else {
                s = k + 1;
            }
        }
        // The last step has no pivot choice, so only its diagonal needs the zero test.
        ipvt[n - 1] = n - 1;
        if (matrix[n - 1][n - 1] == 0.0) {
            s = n;
        }
        return s;
    }

    /**
     * Solve the equation A*x=b using the LU decomposition.
     *
     * It is assumed that A is a square matrix of size n.
     *
     * @param lu an n x n matrix as produced by decompose()
     * @param ipvt a vector of length n containing the pivot indices from decompose()
     * @param b a vector of length n containing the right-hand side of the equation;
     * it is overwritten with the result x
     * @param tr 0 to solve A*x=b; any other value to solve A'*x=b
     */
    public static final void solve(double[][] lu, int[] ipvt, double[] b, int tr) {
        int k, i, j;
        int n = lu.length;
        // The forward pass applies the interchanges in order and adds the negated multipliers.
        // Back substitution then divides by U's diagonal, so a zero pivot yields Infinity or NaN,
        // since double division does not throw.
        if (tr == 0) {
            if (n > 1) {
                for (k = 0; k < n - 1; k++) {
                    i = ipvt[k];
                    double t = b[i];
                    if (i != k) {
                        b[i] = b[k];
                        b[k] = t;
                    }
                    addScaledVector(n - (k + 1), t, lu[k], k + 1, 1, b, k + 1, 1);
                }
            }
            // U is read by column: once b[j] is final, b[j] times lu[j][0..j-1] is removed from
            // the entries above it.
            for (k = 0; k < n; k++) {
                j = n - (k + 1);
                b[j] /= lu[j][j];
                addScaledVector(j, -b[j], lu[j], 0, 1, b, 0, 1);
            }
        } else {
            // The transposed case runs in reverse. It first solves with U' by forward substitution
            // using dot products with column k, then solves with L' going backwards.
            for (k = 0; k < n; k++) {
                double t = dotProduct(k, lu[k], 0, 1, b, 0, 1);
                b[k] = (b[k] - t) / lu[k][k];
            }
            if (n > 1) {
                for (k = 1; k < n; k++) {
                    j = n - (k + 1);
                    b[j] += dotProduct(n - (j + 1), lu[j], j + 1, 1, b, j + 1, 1);
                    // Interchanges are undone from last to first, so this swap must follow the
                    // update for step j.
                    i = ipvt[j];
                    if (i != j) {
                        // interchange b[i] and b[j]:
                        double t = b[i];
                        b[i] = b[j];
                        b[j] = t;
                    }
                }
            }
        }
    }

    /**
     * n <= 0 leaves x unchanged.
     */
    private static final void scaleVector(int n, double alpha, double[] x, int ix, int incx) {
        int i;
        if (n > 0) {
            if (incx != 1) {
                for (i = 0, n *= incx; i < n; i += incx) {
                    x[i+ix] *= alpha;
                }
            } else {
                for (i = 0; i < n; i++) {
                    x[i+ix] *= alpha;
                }
            }
        }
    }

    /**
     * Computes y += s * x over n strided elements; n <= 0 or s == 0 leaves y untouched.
     */
    private static final void addScaledVector(
            int n, double s, double[] x, int ix, int incx, double[] y, int iy, int incy
    ) {
        if (n <= 0 || s == 0) {
            return;
        }
        int i;
        if (incx == 1 && incy == 1) {
            for (i = 0; i < n; i++) {
                y[i+iy] += s * x[i + ix];
            }
            return;
        }
        i = 0;
        // A negative stride starts at the far end: n = 3 with incx = -1 gives offsets 2, 1, 0.
        if (incx < 0) {
            i = (-n+1) * incx;
        }
        int j = 0;
        if (incy < 0) {
            j = (-n+1) * incy;
        }
        for (int k = 0; k < n; k++) {
            y[j+iy] += s * x[i+ix];
            i += incx;
            j += incy;
        }
    }

    /**
     * Same stride rules as addScaledVector; n <= 0 gives 0.
     */
    private static final double dotProduct(int n, double[] x, int ix, int incx, double[] y, int iy, int incy) {
        if (n <= 0) {
            return 0;
        }
        int i;
        double sum;
        if (incx == 1 && incy == 1) {
            for (i = 0, sum = 0.0; i < n; i++) {
                sum += x[i+ix] * y[i+iy];
            }
            return sum;
        }
        i = 0;
        if (incx < 0) {
            i = (-n+1) * incx;
        }
        int j = 0;
        if (incy < 0) {
            j = (-n+1) * incy;
        }
        sum = 0.0;
        for (int k = 0; k < n; k++) {
            sum += x[i+ix] * y[j+iy];
            i += incx;
            j += incy;
        }
        return sum;
    }

    /**
     * The result is an offset from ix, not an absolute index. It is -1 when n < 1 and 0 when n ==
     * 1, and the strict > keeps the first of equal maxima.
     */
    private static final int findPivotIndex(int n, double[] x, int ix, int incx) {
        int i, j;
        int result = 0;
        if (n < 1) {
            result = -1;
        } else if (n != 1) {
            double xmax = Math.abs(x[0 + ix]);
            if (incx != 1) {
                for (i = 1, j = incx + 1; i < n; i++, j += incx) {
                    double t = Math.abs(x[j + ix]);
                    if (t > xmax) {
                        xmax = t;
                        result = i;
                    }
                }
            } else {
                for (i = 1; i < n; i++) {
                    double t = Math.abs(x[i + ix]);
                    if (t > xmax) {
                        xmax = t;
                        result = i;
                    }
                }
            }
        }
        return result;
    }
}
