/*
 * A two-variable polynomial z = f(x, y) of degree 1, 2 or 3, holding 3, 6 or 10 coefficients plus
 * an error bound. The coefficients are either parsed from text fields or fitted by least squares
 * to sample points, and they are evaluated through evaluateTerms. The error is the largest
 * absolute residual over the points that were fitted.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

public class
		PolynomialModel {
	public double[] coefficients;
	public double 	error;
	private int
			dimension;
    private static final String
      TAG = PolynomialModel.class.getName();

		/**
		 * Dimension 1 holds 3 terms (1, x, y), dimension 2 adds x², xy and y², and dimension 3
		 * adds the four cubic terms. Any other value, including 0, leaves coefficients null and
		 * sets the dimension to 0.
		 */
		PolynomialModel(int dim){
		super();
		dimension = dim;
		switch (dimension) {
		case 0:
			break;
		case 1:
			coefficients = new double[3];
			break;
		case 2:
			coefficients = new double[6];
			break;
		case 3:
			coefficients = new double[10];
			break;
		default:
			dimension = 0;
			break;
		}
	}

	public boolean parseCoefficients(String[] fields, double err) {
		// fields[0] is skipped, so a dimension 1 model needs exactly 4 fields. error is assigned
		// only after every field has parsed.
		if (fields.length == coefficients.length + 1) {
			try {
    		for(int i = 1; i < fields.length; i++) {
        	coefficients[i - 1] = Double.parseDouble(fields[i].trim());
    		}
    		error = err;
    	} catch (NumberFormatException e) {
        Log.w(TAG, e);
        return false;				    		
      }
		} else return false;
    return true;
    
	}

  public boolean fit(double x[], double y[], double z[])
	{
		// At least three points are needed, and all three arrays must be the same length.
		if (x.length < 3 || x.length != y.length || x.length != z.length) return false;
		int count = x.length;
		error = Double.MAX_VALUE;

		// Fits with an increasing number of terms, from 3 up to the coefficient count, and keeps
		// the fit with the smallest maximum residual. A 6-term model therefore also tries 3, 4 and
		// 5 terms.
		for( int dim = 3; dim <= coefficients.length; dim++) {
			double[][] m = new double[dim][count];
			for( int i = 0; i < count; i++) {
				// Writing a row at or beyond dim throws, which ends filling for that point; the
				// rows below dim are already set by then.
				try { 	// rows beyond dim do not exist and are skipped
					m[0][i] = 1;
					m[1][i] = x[i];
					m[2][i] = y[i];
					m[3][i] = x[i]*x[i];
					m[4][i] = x[i]*y[i];
					m[5][i] = y[i]*y[i];
					m[6][i] = x[i]*x[i]*x[i];
					m[7][i] = x[i]*x[i]*y[i];
					m[8][i] = x[i]*y[i]*y[i];
					m[9][i] = y[i]*y[i]*y[i];
				} catch (IndexOutOfBoundsException e) {
				}
			}
			// The normal equations: K holds the sums of products of term pairs over all points.
			double[][] K = new double[dim][dim];
			for( int i = 0; i < dim; i++) {
				for( int j = 0; j < dim; j++) {
					K[i][j] = 0;
					for( int k = 0; k < count; k++) {
						K[i][j]+= m[i][k]*m[j][k];
					}
				}
			}
			// Sized for the largest model and freshly zeroed on every pass, so terms beyond dim
			// stay 0. With dim 4 on a 6-term model, for example, coefficients 4 and 5 end up 0.
			double[] km = new double[10];
			for( int i = 0; i < dim; i++) {
				km[i] = 0;
				for( int k = 0; k < count; k++) {
					km[i] += m[i][k]*z[k];
				}
			}

			int[] pivots = new int[dim];
			// When decompose returns 0, km is solved in place and then taken as the coefficient
			// vector; other results are logged and that term count is skipped.
			if(LuDecomposition.decompose(K, pivots) == 0) {
				LuDecomposition.solve(K, pivots, km, 0);
				double err = maxResidual(km, x, y, z);
				if (err < error) {
					error = err;
					System.arraycopy(km, 0, coefficients, 0, coefficients.length);
					Log.d( TAG, "error=" + err + "" + dim + " (used)");
				} else {
					Log.d( TAG, "error=" + err + "" + dim);
				}
			} else Log.d( TAG, "singular matrix at dim=" + dim);
		}
		// True when at least one term count could be solved.
		return error < Double.MAX_VALUE;
	}

	public int getDimension() {
		return dimension;
	}

	public double evaluate(double x, double y) {
		return evaluateTerms(coefficients, x, y);
	}

 	/**
 	 * The order of the cases lets higher degrees fall through into the lower-degree terms. An
 	 * array length other than 3, 6 or 10 evaluates to 0.
 	 */
 	private double evaluateTerms(double[] c, double x, double y) {
		double result = 0;
		// higher orders fall through to add the lower-order terms
		switch (c.length) {
		case 10:
			result += c[6]*x*x*x + c[7]*x*x*y + c[8]*x*y*y + c[9]*y*y*y;
		case 6:
			result += c[3]*x*x + c[4]*x*y + c[5]*y*y;
		case 3:
			result += c[0] + c[1]*x + c[2]*y;
		}
		return result;
	}

	public double computeError(double[] x, double[] y, double[] z) {
		return maxResidual(coefficients, x, y, z);
	}

	/**
	 * The largest absolute difference between the polynomial and z over all points; empty arrays
	 * give 0.
	 */
	private double maxResidual(double[] c, double x[], double y[], double z[]) {
	  double maxErr = 0.0f;
	  for (int i = 0; i < x.length; ++i) {
	    double err = Math.abs(evaluateTerms(c, x[i], y[i]) - z[i]);
	    if (err > maxErr) maxErr = err;
	  }
	  return maxErr;
	}
}
