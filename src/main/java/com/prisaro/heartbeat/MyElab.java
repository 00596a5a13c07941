package com.prisaro.heartbeat;

import biz.source_code.dsp.filter.FilterPassType;
import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;
import biz.source_code.dsp.filter.IirFilterDesignExstrom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Heart-rate pipeline over per-frame red averages. All state is static and shared, so only one
 * frame stream may feed it at a time, and the state outlives any one activity.
 */
public class MyElab {

	private static final String tag="MyVideo";

	private static int cont_acquisizione = 0;
	private static int cont_rilevazione = 0;
	private static int cont_err_rilevazione = 0;

	private static final int FILTER_STABILIZATION_TIME = 2;
	private static ArrayList<Integer> al_acq = new ArrayList <Integer>();
	private static ArrayList<Integer> al_temp = new ArrayList <Integer>();
	private static double T=0, T1=0, T2=0;
	private static Iterator<Integer> iter_integer;

	// IIR filter parameters
	private static IirFilterCoefficients coeff_Butt;
	private static IirFilter filtro_ButterWorth = null;
	private static int i;
	private static double fc1 = 0,fc2 = 0,val_filter,fps;
	private static ArrayList<Double> al_risultati_Butt = new ArrayList <Double>();
	private static Iterator<Double> iter_double;
	private static double d_filtrato;

	private static double[] d_tonalitaRe = new double[512]; 
	private static double[] d_tonalitaImm = new double[512];
	private static double[] d_tonalita_valore_Ass = new double[512];

	private static int s = 0; // creo gruppo di variabili  per  trovare  la i della  max tonalita tra tutte le tonalita 
	// del tracciato , ampiezza della  massima tonalita  e contatore
	private static double d_max = 0; // variabile per calcolare la Max tonalita nel tracciato
	private static int i_indice_fourier_max = 0;

	private static FFT obj_fft = new FFT(d_tonalitaRe.length);
	private static double d_fr;
	private static double d_freq_max;
	private static MyCronometro mycrono = new MyCronometro();

	/**
	 * Integer mean of the list. An empty list throws ArithmeticException.
	 */
	public static int getMediaAcquisizione(ArrayList<Integer> al) {

		int m=0;

		iter_integer = al.iterator();
		while (iter_integer.hasNext()) {
			m += iter_integer.next();
		}
		return m / al.size();

	}

	/**
	 * Returns 0 until 60 consecutive positive frames have arrived, then returns their mean. A
	 * frame at or below 0 restarts both the count and the clock. T records the seconds taken.
	 */
	public static int start_Acquisizione(int tonalita, ArrayList<Integer> al_risultati) {

		int med=0;
		 
		try{

			if  (cont_acquisizione < 60){
				if (tonalita>0){
					if (cont_acquisizione==0){
						mycrono.avanzaDaCapo();
					}				   
					al_acq.add(tonalita);
					cont_acquisizione++;	
				} else {
					mycrono.ferma();
					mycrono.azzera();
					al_acq.clear();
					cont_acquisizione=0;				    }
			}else {
				mycrono.ferma();
				cont_acquisizione=0;
				T1=mycrono.leggi()/1000.0;
				T=T1;

				med=getMediaAcquisizione(al_acq);
			}
		}catch(Exception e){

		}
		return med;
	}

	/**
	 * Returns 0 while collecting. After 512 positive frames it returns bpm = 60 × peak bin ×
	 * fps / 512. Any frame at or below 0 discards the collected frames and restarts the count.
	 */
	public static double start_Rilevazione(int tonalita, ArrayList<Integer> al_risultati,int media){
		double d_bpm=0;
	    if (cont_rilevazione >= 512){

			mycrono.ferma();

			T2=mycrono.leggi()/1000.0;
			T=T+T2;


			iter_integer = al_temp.iterator();

			while( iter_integer.hasNext() ){
				al_risultati.add(iter_integer.next());
			}

			// fps is the detection frames over their time T2. For example, 512 samples over 20 s give 25.6.
			fps=al_risultati.size()/T2;

			al_temp.clear();
			cont_rilevazione=0;

			//Fc = frequenza di taglio utilizziamo il BPF inserendo le Fc1 ed Fc2 supponendo di  cercare  una FP  tra 40b/m/60sec e 240b/m/60sec
			//Fc1 = 40bpm/60sec                                                                      fc1=0,66Hz
			//Fc2 = 240bpm/60sec                                                                     fc2=4Hz
			//Calcolo fc1 e fc2 normalizzati con fps
			//fps = frequenza di campionamento = campioni acquisiti / tempo di acquisizione
			
			fc1 = 40/60.0/fps;
			// With fps 25.6 this gives about 0.026 and 0.156.
			fc2 = 4/fps;	

			//creo il filtro Butterworth passa banda (design di Exstrom) con fc1 e fc2 normalizzate
			//e salvo i campioni filtrati, scartando quelli dei primi FILTER_STABILIZATION_TIME secondi
			coeff_Butt = IirFilterDesignExstrom.design(FilterPassType.bandpass, 2, fc1, fc2);		                                  
			filtro_ButterWorth= new IirFilter(coeff_Butt);
			i=0;

			iter_integer = al_risultati.iterator();

			while (iter_integer.hasNext()) {

				val_filter=filtro_ButterWorth.step(iter_integer.next());
				al_risultati_Butt.add(val_filter);

				// Each removal drops the oldest output, so the first ceil(fps*2) outputs are
				// discarded: 52 at 25.6 fps.
				if (i<(fps*FILTER_STABILIZATION_TIME)){
					al_risultati_Butt.remove(0);
					i++;
				}					    
			}

			s=0; // creo gruppo di variabili  per  trovare  la i della  max tonalita tra tutte le tonalita 
			// del tracciato , ampiezza della  massima tonalita  e contatore
			d_max=0.0f; // variabile per calcolare la Max tonalita nel tracciato
			i_indice_fourier_max = 0;

			// At most 512 filtered samples fit the arrays. Slots beyond them stay zero from the
			// previous pass's clearing.
			iter_double = al_risultati_Butt.iterator();

			while (iter_double.hasNext()) {

				d_filtrato = iter_double.next();
				d_tonalitaRe[s]=d_filtrato;
				d_tonalitaImm[s]=0;
				s++;                                    
			}	
			s=0; 

			al_risultati_Butt.clear();

			// esegue la FFT: Re contiene il vettore da elaborare, Im è nullo
			obj_fft.fft(d_tonalitaRe, d_tonalitaImm);
			
			// salvo i valori asoluti ricordando solo i dati della prima metà perchè la funzione
			// del FFT e speculare(simmetrica)  e non ho bisogno di doppioni 
			for (int p=0; p<(d_tonalitaRe.length/2);p++){

				d_tonalita_valore_Ass[p]= Math.sqrt(Math.pow(d_tonalitaRe[p], 2) 
						+ Math.pow(d_tonalitaImm[p], 2));                    

				if (d_tonalita_valore_Ass[p]>d_max){

					d_max=d_tonalita_valore_Ass[p]; // salvo l'ampiezza della frequenza max
					i_indice_fourier_max = p;                     
				}                   
			}


			// For example, 25.6/512 = 0.05 Hz per bin, so peak index 24 gives 1.2 Hz, or 72 bpm.
			d_fr= fps / d_tonalitaRe.length;  // risoluzione in frequenza di ogni campione della FFT
			d_freq_max= i_indice_fourier_max*d_fr;
			d_bpm=60*d_freq_max;

			s=0;
			i_indice_fourier_max=0;

			//RIPULISCO L'ARRAY            
			Arrays.fill(d_tonalita_valore_Ass, 0);
			Arrays.fill(d_tonalitaRe, 0);
			Arrays.fill(d_tonalitaImm, 0);	    	   


		 }else{

			if (tonalita>0){

				if (cont_rilevazione==0){					
					mycrono.azzera();
					mycrono.avanzaDaCapo();
				}

				al_temp.add(tonalita);
				cont_rilevazione++;
			}else{
								
				al_temp.add(media);
				cont_err_rilevazione++;

				if (	cont_err_rilevazione > 0 ){
					
					mycrono.ferma();
					mycrono.azzera();
					
					al_temp.clear();
					cont_err_rilevazione=0;
					cont_rilevazione=0;
					
				}else{
					cont_rilevazione++;
				}
				
				
				
			}
		}

		return d_bpm;
	}

	/**
	 * Drops what an unfinished run left, so the next frame starts the acquisition anew.
	 */
	public static void azzera() {
		cont_acquisizione = 0;
		cont_rilevazione = 0;
		cont_err_rilevazione = 0;
		al_acq.clear();
		al_temp.clear();
	}

	public static int getContatore() {

		// Percent of the 512 frames collected; 256 gives 50.
		return (int) (cont_rilevazione/512.0f*100.0f);
	}



}
