/*
 * Feeds MyElab's static acquisition and detection steps a stream of values, checking that a zero
 * value restarts each phase and its counter.
 */
package com.prisaro.heartbeat;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import org.junit.Test;

public class MyElabTest {

	private final ArrayList<Integer> risultati = new ArrayList<Integer>();

	@Test
	public void darkFrameRestartsAcquisition() {
		MyElab.start_Acquisizione(0, risultati);
		for (int i = 0; i < 59; i++) {
			MyElab.start_Acquisizione(100, risultati);
		}
		MyElab.start_Acquisizione(0, risultati);
		// After the restart, 60 values of 80 return 0 and the 61st returns 80, so acquisition
		// again needs 61 values.
		for (int i = 0; i < 60; i++) {
			assertEquals(0, MyElab.start_Acquisizione(80, risultati));
		}
		assertEquals(80, MyElab.start_Acquisizione(80, risultati));
	}

	@Test
	public void darkFrameRestartsDetection() {
		MyElab.start_Rilevazione(0, risultati, 100);
		for (int i = 0; i < 256; i++) {
			assertEquals(0, MyElab.start_Rilevazione(100, risultati, 100), 0);
		}
		assertEquals(50, MyElab.getContatore());
		MyElab.start_Rilevazione(0, risultati, 100);
		assertEquals(0, MyElab.getContatore());
	}
}
