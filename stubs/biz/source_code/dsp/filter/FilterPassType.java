// Stand-in for the DSP collection's filter pass type, which no registry serves: only the value
// that HeartBeat uses.
package biz.source_code.dsp.filter;

public enum FilterPassType {
	bandpass
}
