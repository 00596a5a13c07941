// Stand-in for the DSP collection's IIR filter coefficients, which no registry serves: it keeps the
// band-pass design that IirFilter hands on to iirj's Butterworth filter.
package biz.source_code.dsp.filter;

public class IirFilterCoefficients {

	final int order;
	final double centre;
	final double width;

	IirFilterCoefficients(int order, double centre, double width) {
		this.order = order;
		this.centre = centre;
		this.width = width;
	}
}
