/*
 * A countdown that does nothing on each tick. Once the full time has passed, it stops the
 * activity's camera and offers a dialog that cannot be cancelled. Retry relaunches the activity's
 * own intent and finishes the current instance, while cancel only finishes it.
 */
package com.prisaro.heartbeat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.ImageView;

public class MyCountDownTimer extends CountDownTimer 
{
	ImageView img_cuore_grigio,img_cuore_rosso;
	Button button;
	Rilevazione pr;

	public MyCountDownTimer(long startTime, long interval, Button but, Rilevazione obj_activity)
	{
		super(startTime, interval);
		button = but;
		pr = obj_activity;		
	}

	@Override
	public void onFinish()
	{

		pr.stop_camera();
		this.cancel();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(pr);
		builder.setTitle("TimeOut");
		builder.setMessage("Spiacente rilevazione non riuscita");
		builder.setCancelable(false);

		builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{
				
				// Reusing getIntent() with CLEAR_TOP and NO_ANIMATION brings up the same screen
				// again, and finish then drops the timed-out instance.
				Intent intent = pr.getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				pr.startActivity(intent);
				pr.finish();
				
			}
		});

		builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				pr.finish();
				

			}
		});

		// The dialog is built only when the activity is not already finishing, so none is raised
		// over a screen that is closing.
		if (!pr.isFinishing())
		{
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

	}

	@Override
	public void onTick(long millisUntilFinished)
	{

	}

}
