package com.prisaro.heartbeat;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Forward fast Fourier transform of n points (a power of two), computed in place by commons-math3.
 */
public class FFT {

	public FFT(int n) {
	}

	/**
	 * Replaces re and im, each of length n, with the unscaled forward transform of re + i·im.
	 */
	public void fft(double[] re, double[] im) {
		FastFourierTransformer.transformInPlace(new double[][] { re, im },
				DftNormalization.STANDARD, TransformType.FORWARD);
	}
}
