/*
 * Checks that Lettura's text form shows the reading set after construction, not the one passed in.
 */
package com.prisaro.heartbeat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LetturaTest {

	@Test
	public void textFormShowsTheReading() {
		Lettura lettura = new Lettura("anna", "16/12/2026 10:00", 60);
		lettura.Set_lettura(72);

		assertEquals("letture [id_user=anna, data_lettura=16/12/2026 10:00, lettura=72]",
				lettura.toString());
	}
}
