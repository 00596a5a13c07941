// Stand-in for the DSP collection's Butterworth filter design, which no registry serves.
package biz.source_code.dsp.filter;

public class IirFilterDesignExstrom {

	/**
	 * Designs a Butterworth band-pass of the given order between fcf1 and fcf2, both fractions of
	 * the sample rate.
	 */
	public static IirFilterCoefficients design(FilterPassType filterPassType, int filterOrder,
			double fcf1, double fcf2) {
		return new IirFilterCoefficients(filterOrder, (fcf1 + fcf2) / 2, fcf2 - fcf1);
	}
}
