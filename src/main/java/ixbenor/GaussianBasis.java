package ixbenor;

/**
 * Implements a set of basis functions that are picked from overlapping,
 * Gaussian curves along the interval [min_center, max_center], inclusive.
 *
 */
public final class GaussianBasis {
	private int count = 0;
	private double minCenter = 0.0;
	private double maxCenter = 0.0;
	/**
	 * Center points for the Gaussian basis functions.
	 */
	private double[] centers = null;
	/**
	 * The width of the basis functions (standard deviation).
	 */
	private double width = 0.0;
	
	/**
	 * Note this is the double width, or 2*sigma^2
	 */
	private double twoWidthSq = 0.0;
	private boolean dirty = true;
	private double lastInput = 0.0;
	private double[] activations = null;
	
	/**
	 * Creates a new basis using default settings (count=2, min=0 and max=1).
	 */
	public GaussianBasis() {
		this(2, 0.0, 1.0);
	}
	
	/**
	 * Creates a new basis function on the interval [min_center and max_center].
	 * @param numBases Number of basis functions.
	 * @param minCenter The center value for the first basis function.
	 * @param maxCenter The center value for the last basis function.
	 */
	public GaussianBasis(int numBases, double minCenter, double maxCenter) {
		this.count = numBases;
		this.minCenter = minCenter;
		this.maxCenter = maxCenter;
		// set Gaussian centers along the interval of possible inputs
		this.centers = new double[this.count];
		this.activations = new double[this.count];
		for (int i = 0; i < this.centers.length; i++) {
			// Centers are evenly spaced; 8 bases over [-180, 180] gives a spacing of 360 / 7 ≈
			// 51.4. numBases must be at least 2, since the spacing divides by numBases - 1.
			this.centers[i] = i * (maxCenter - minCenter) / (this.count - 1) + minCenter;
		}
        // set width based on count and min/max center spread so Gaussians overlap
		this.width = (this.maxCenter - this.minCenter) / (this.count - 1) / Math.E;
		this.twoWidthSq = 2.0 * (width * width);
	}
	
	/**
	 * Returns the number of basis functions.
	 * @return The number of basis functions.
	 */
	public final int size() {
		return count;
	}

	/**
	 * Activates all of the basis functions.
	 * @param value The input value.
	 * @return An array of activation values for each of the basis functions.
	 */
	public final double[] activate(double value) {
		// Calculate the activation levels for the basis functions.  Use Gaussian:
		// A(u_i) = E^((-1) * ((input - u_i)^2 / 2 * sigma^2))
		//          where sigma = std. dev. = width
		// Note exact center is when A = 1 since e^0 = 1
		if (dirty || value != lastInput) {
			lastInput = value;
			dirty = false;
			for (int i = 0; i < activations.length; i++) {
				double valDiff = value - centers[i];
				// Activation is 1 at a center. One spacing away the exponent is e^2 / 2 ≈ 3.69,
				// giving about 0.025.
				activations[i] = Math.exp(-1.0 * (valDiff * valDiff) / twoWidthSq);
			}
		}

		return activations;
	}
}
