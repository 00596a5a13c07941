// Stand-in for the DSP collection's IIR filter, which no registry serves: it hands the filtering
// on to iirj's Butterworth band-pass.
package biz.source_code.dsp.filter;

import uk.me.berndporr.iirj.Butterworth;

public class IirFilter {

	private final Butterworth butterworth = new Butterworth();

	public IirFilter(IirFilterCoefficients coeffs) {
		butterworth.bandPass(coeffs.order, 1, coeffs.centre, coeffs.width);
	}

	/** Filters one input sample and returns the output sample. */
	public double step(double inputValue) {
		return butterworth.filter(inputValue);
	}
}
