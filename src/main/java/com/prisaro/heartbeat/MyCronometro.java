/*
 * A stopwatch that sums elapsed milliseconds over start and stop spans. avanza marks a start time,
 * ferma adds the span since then to the total, and leggi adds any running span. Each state change
 * locks on the instance.
 */
package com.prisaro.heartbeat;

public class MyCronometro {

	private long contatore;
	private boolean avanzando;
	private long avviato_a;
	
	public MyCronometro() {
		azzera();
	}
	
    public void azzera() {
        synchronized(this) {
        	contatore = 0;
            avanzando = false;
        }
    }
    
    public void avanza() {
        synchronized (this) {
            avviato_a = System.currentTimeMillis();
            avanzando = true;
        }
    }
    
    public void ferma() {
        synchronized (this) {
            contatore += System.currentTimeMillis() - avviato_a;
            avanzando = false;
        }
    }
    
    public void avanzaDaCapo() {
        azzera();
        avanza();
    }
    
    public long leggi() {
        synchronized (this) {
            // While running, with 3000 ms banked and a start 500 ms ago, this returns 3500.
            return avanzando ?
                contatore + System.currentTimeMillis() - avviato_a :
                contatore;
        }
    }
    
    public String toString() {
        return "" + leggi();
    }
}
