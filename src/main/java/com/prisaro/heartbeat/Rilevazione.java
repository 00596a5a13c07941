package com.prisaro.heartbeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Measurement screen. Torch-lit camera frames give a red average per frame, which is fed to MyElab
 * until a bpm value or the 60 s timeout ends the run.
 */
@SuppressWarnings("deprecation")
public class Rilevazione extends Activity implements SurfaceHolder.Callback {

	private final long TimeOut = 60000;
	private final long interval = 1 * 1000;

	private static final String tag="HeartBeat";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	private ImageView img_cuore;
	Button bottonstart;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	private ImageView img_dito;
	Camera camera;
	EditText edit_ril1;
	TextView textViewBar;
	CountDownTimer countDownTimer;
	private InterstitialAd myInterstitialAd;
	ArrayList<Integer> arr_risultati = new ArrayList<Integer>();

	ArrayList<Integer> pixels = new ArrayList<Integer>();

	// creo handler per la progressbar
	private int progressStatus = 0;
	private Handler handler = new Handler();
	ProgressBar progressBar;

	// Limiti min max di BPM
	final double Blps = 40; // Battiti al minuto minimi
	final double Bhps = 240; // Battiti al minuto massimi

	int media = 0;
	double beat = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on through the measurement.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.rilevazione);


		edit_ril1 = (EditText) findViewById(R.id.EditRil1);
		bottonstart = (Button) findViewById(R.id.buttonStart);
		img_cuore= (ImageView) findViewById(R.id.Imagecuore);
		bottonstart.setTextColor(Color.BLUE);

		// If any lookup here fails, the remaining setup is skipped and the failure is only logged.
		try {

			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar.setIndeterminate(false);
			textViewBar = (TextView) findViewById(R.id.textViewBar);

			img_dito = (ImageView) findViewById(R.id.Imagedito);
			img_dito.setVisibility(View.VISIBLE);

			AdView adView = (AdView)this.findViewById(R.id.adViewPrimaRilevaz);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			ImageButton btnlinkapp = (ImageButton) findViewById(R.id.buttonimage_linkAPP);
			btnlinkapp.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=sample-studio&c=apps"));
						startActivity(intent);
					} catch (Exception e) {
						System.out.println(e.getMessage());
						Log.d("Eccezione=", e.getMessage());
					}
				}
			});

			bottonstart.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A run left by timeout, error, back or leaving must not feed this one.
					MyElab.azzera();
					media=0;
					start_camera();
					clickButtontimer(bottonstart);
					bottonstart.setText(R.string.Elaborazione);
					bottonstart.setTextColor(Color.GREEN);
					bottonstart.setTypeface(null, Typeface.BOLD_ITALIC);
					bottonstart.setEnabled(false);

					progressBar.setVisibility(View.VISIBLE);
					textViewBar.setVisibility(View.VISIBLE);

					//crea una thread separato per l'aggiornamento della progrssbar,
					//che finisce con la rilevazione (stop_camera azzera camera)
					new Thread(new Runnable() {
						public void run() {
							while (progressStatus < 100 && camera != null) {				

								progressStatus=MyElab.getContatore();

								// Update the progress bar
								handler.post(new Runnable() {
									public void run() {
										progressBar.setProgress(progressStatus);
										textViewBar.setText(progressStatus+"%");

									}
								});
								try {
									// Sleep for 200 milliseconds.
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (progressStatus >= 100){		

								try {
									Thread.sleep(200);
									Thread.currentThread().interrupt();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}


							}
						}
					}).start();
				}
			});

			surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);


		} catch (Exception e1) {
			Log.e("Eccezione=", e1.getMessage());
		}

	}	
	private void clickButtontimer(Button button) {

		try {

			// 60 s timeout with 1 s ticks. onFinish stops the camera and offers a retry.
			countDownTimer = new MyCountDownTimer(TimeOut, interval,
					button, Rilevazione.this);
			countDownTimer.start();

			button.setEnabled(false);

		} catch (Exception e) {
			System.out.println(e.getMessage());
			Log.d("Eccezione=", e.getMessage());
		}

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}


	private void start_camera() {	


		try {

			int[] range = new int[2];

			// Camera.open() returns the first back-facing camera. On failure the method returns
			// before any frame callback is set.
			camera= Camera.open();

			camera.getParameters().getPreviewFpsRange(range);
			Camera.Parameters param=camera.getParameters();
			// The converter below is fed these NV21 frames.
			param.setPreviewFormat(ImageFormat.NV21);
			// The torch lights the fingertip held over the lens.
			param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);			

			camera.setParameters(param);
			camera.setPreviewDisplay(surfaceHolder);		

			camera.startPreview();

		}catch (Exception e){
			Log.e(tag, "Eccezione init_camera: "+e);
			return;
		}


		camera.setPreviewCallback(new Camera.PreviewCallback() {


			public void onPreviewFrame(byte[] data, Camera camera) {				

				try { 

					pixels = Rilevazione.convertYUV420_NV21toARGB8888(data, 
							camera.getParameters().getPreviewSize().width, 
							camera.getParameters().getPreviewSize().height);	

					int tonalita=calculateColor( pixels,
							camera.getParameters().getPreviewSize().width,
							camera.getParameters().getPreviewSize().height, 0);


					// se la tonalita non è valida chiedo all'utente di coprire la fotocamera con il dito
					if (tonalita<=0){
						//Controllo la visibilità del dito

						bottonstart.setText(R.string.Rileva_Dito);
						bottonstart.setTextColor(Color.RED);
						bottonstart.setTypeface(null, Typeface.BOLD_ITALIC);
						img_dito.setVisibility(View.VISIBLE);
					}else{
						// inizio la lettura 
						bottonstart.setText(R.string.Elaborazione);
						bottonstart.setTextColor(Color.GREEN);
						bottonstart.setTypeface(null, Typeface.BOLD_ITALIC);
						img_dito.setVisibility(View.INVISIBLE);						
					}

					// media 0 means the 60-frame acquisition phase. Its mean then switches later
					// frames to detection.
					if (media==0){
						media=MyElab.start_Acquisizione(tonalita,arr_risultati);

					}else{
						beat = MyElab.start_Rilevazione(tonalita, arr_risultati,media); 			
					}

					// A nonzero beat ends the run. stop_camera also cancels the timer, which keeps
					// its timeout dialog from appearing over the result.
					if (beat != 0){				
						edit_ril1.setText(""+(int) beat);
						
						beat=0;
						media=0;						
						arr_risultati.clear();						
						stop_camera();
						bottonstart.setVisibility(View.INVISIBLE);
						img_cuore.setVisibility(View.VISIBLE);
						edit_ril1.setVisibility(View.VISIBLE);
						
						// Volume 100 is the top of ToneGenerator's 0–100 range.
						ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
						toneG.startTone(ToneGenerator.TONE_PROP_ACK);
						// The tone's two short bursts end well within a second; then its audio is freed.
						handler.postDelayed(new Runnable() {
							public void run() {
								toneG.release();
							}
						}, 1000);
												
						showInterstitial_HB();
					}

				} catch (Exception e){	

					// Stopping first clears the frame callback, so a failing frame does not raise
					// one dialog per frame; nor does the timeout raise its dialog over this one.
					stop_camera();					

					AlertDialog.Builder builder = new AlertDialog.Builder(Rilevazione.this);
					builder.setTitle(R.string.TitoloErroreElaborzione);
					builder.setMessage(R.string.TestoErroreElaborzione);
					builder.setCancelable(false);

					builder.setPositiveButton(R.string.Riprova, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Relaunches with the same intent. MyElab's static state is kept until
							// the next Start resets it.
							Intent intent = getIntent();

							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NO_ANIMATION);

							startActivity(intent);
							finish();

						}
					});
					builder.setNegativeButton(R.string.Esci, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							finish();
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}			
		});
	}

	/**
	 * Mean red component over sampled pixels whose red is nonzero, from 0 to 255. If no pixel has
	 * red, the division throws and the frame handler shows the error dialog.
	 */
	private int calculateColor(ArrayList<Integer> rgb, int width, int height, int component)
	{		
		int campione_r=0, campione_b=0, campione_g=0;

		int tonalita_r=0, tonalita_b=0, tonalita_g=0;		
		int n_campioni=0;


		int end = rgb.size();

		for (int pix = 0; pix<end; pix++ ){

			campione_r  = rgb.get(pix);
			campione_g = rgb.get(pix);
			campione_b = rgb.get(pix);

			campione_r= (campione_r & 0xff0000)>>16;
			campione_g = (campione_g & 0x00ff00)>>8;
			campione_b =  campione_b & 0x0000ff;			


			if (campione_r!=0){				
				tonalita_r += campione_r;
				n_campioni ++;
			}

			if (campione_g!=0){				
				tonalita_g += campione_g;				
			}


			if (campione_b!=0){				
				tonalita_b += campione_b;				
			}
		}

		// media della componente rossa sui campioni non nulli
		return tonalita_r/n_campioni;
	}


	/**
	 * Samples one pixel per step of 2 + 2*width bytes, for example 1282 for width 640, so about
	 * one pixel every two rows. Returns one ARGB value per sample.
	 */
	public static ArrayList<Integer> convertYUV420_NV21toARGB8888(byte [] data, int width, int height)
	{
		ArrayList<Integer> pix = new ArrayList<Integer>();

		int size = width*height; 
		int u_offset=size+1;
		int v_offset=size;
		int y, u, v;
		int k = 0;

		// campiona un pixel ogni due righe
		for(int i=0; i < size-(width*2)-2; i=i+2+(width*2)){

			y = data[ i ]   & 0xff;      
			v = data[ v_offset + k ] & 0xff;
			u = data[ u_offset + k ] & 0xff;

			pix.add(convertYUVtoARGB(y, u, v)); 	
			// NV21 keeps V and U interleaved after the luma, width bytes a chroma row. The chroma
			// index moves width + 2: one chroma row and one VU pair per two luma rows and columns.
			k=k+2+width;

		}
		return pix;
	}
	/**
	 * Clamps each channel to 0..255 and sets alpha to 0xff.
	 */
	private static int convertYUVtoARGB(int y, int u, int v)
	{
		int r,g,b;

		r = y + (int)(1.402f*(v-128));
		g = y - (int)(0.344f*(u-128)) - (int)(0.714f*(v-128));
		b = y + 2*(u-128);

		if(r>255) r = 255;
		else if(r<0) r = 0;

		if(g>255) g = 255;
		else if(g<0) g = 0;

		if(b>255) b = 255;
		else if(b<0) b = 0;

		return 0xff000000 | (r<<16) | (g<<8) | b;
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}


	protected void onStart() {
		super.onStart();

	}


	@Override  	
	protected void onStop() {  		
		super.onStop();  
		
		// Leaving the screen ends the run: the camera goes back to other apps, and onResume
		// offers Start again.
		stop_camera();
	}

	/**
	 * Ends a run: the timeout is cancelled, and repeated calls do nothing more once camera is null.
	 * The callback is cleared before release so no frame arrives for a released camera, and progress
	 * resets for the next run.
	 */
	public void stop_camera(){

		try{ 
			
			if (countDownTimer != null){
				countDownTimer.cancel();
			}
			if(camera != null){
				
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera=null;	
				
				textViewBar.setText("0%");
				progressBar.setVisibility(View.INVISIBLE);
				textViewBar.setVisibility(View.INVISIBLE);
				progressStatus = 0;
			}
			
		} catch(Exception exception){
			Log.e(tag,exception.getMessage());
		}
	}

	private void showInterstitial_HB() {

		myInterstitialAd = new InterstitialAd(this);         
		myInterstitialAd.setAdUnitId(AD_UNIT_ID);
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adRequestBuilder.build(); 

		myInterstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {

			}
			@Override
			public void onAdLoaded() {
				// The interstitial is shown as soon as it loads, not held for later.
				myInterstitialAd.show();

			}
		});
		myInterstitialAd.loadAd(adRequestBuilder.build());
	}

	/**
	 * Restores the start state each time the screen returns to the foreground. A result on show
	 * (Start hidden), as when the interstitial closes, stays in view.
	 */
	@Override
	public void onResume() {

		super.onResume(); 
		bottonstart.setEnabled(true);
		if (bottonstart.getVisibility() == View.VISIBLE){
			img_cuore.setVisibility(View.INVISIBLE);
			edit_ril1.setVisibility(View.INVISIBLE);
		}
		img_dito.setVisibility(View.VISIBLE);
		bottonstart.setVisibility(View.VISIBLE);
		bottonstart.setText(R.string.ButtonRil);
		bottonstart.setTextColor(Color.BLUE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// stop_camera cancels the timer so it cannot fire after finish, and releases the camera
		// before leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK ){

			stop_camera();
			finish();		

			
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


}
