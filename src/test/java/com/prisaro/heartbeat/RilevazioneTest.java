/*
 * Robolectric tests that drive the heart-rate screen through its camera. launch opens the
 * manifest's launcher activity and keeps its controller, start clicks Start and records the thread
 * it spawns, frame builds grey preview buffers, and idle moves the main looper's clock on. The
 * tests cover the idle screen, camera setup, progress, a measured pulse, timeout and black-frame
 * dialogs, the store link and the back key.
 */
package com.prisaro.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prisaro.heartbeat")
public class RilevazioneTest {

	/** Robolectric's default preview is 640x480: an NV21 frame of that size. */
	private static byte[] frame(int luma) {
		// An NV21 buffer holds 640 x 480 = 307200 luma bytes followed by half as many interleaved
		// chroma bytes, 460800 in all.
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, 0, 640 * 480, (byte) luma);
		// Chroma 128 means no colour difference, so every pixel is a grey whose brightness is the
		// luma.
		Arrays.fill(data, 640 * 480, data.length, (byte) 128);
		return data;
	}

	private static void idle(long millis) {
		// Runs the posted and delayed main-looper tasks that fall due in that span; tests use 40
		// ms per frame and 60000 ms or more to reach or pass the timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static ActivityController<? extends Activity> controller;

	/** Opens the activity that the manifest names as launcher, as the home screen would. */
	private static Rilevazione launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.prisaro.heartbeat");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// Exactly one launcher activity must resolve in the package, and it is loaded by the class
		// name found rather than named directly.
		assertEquals(1, found.size());
		Class<? extends Activity> launcher =
				Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume; the controller is kept so
		// later steps can pause, stop and restart this same instance.
		controller = Robolectric.buildActivity(launcher, main).setup();
		return (Rilevazione) controller.get();
	}

	/** The progress thread that the last Start began. */
	private static Thread progress;

	private static Camera start(Rilevazione activity) {
		// Any thread present after the click but not before it is taken as the progress thread,
		// the last one found if there are several.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		activity.bottonstart.performClick();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) progress = thread;
		}
		return activity.camera;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertStartState(Rilevazione activity) {
		assertTrue(activity.bottonstart.isEnabled());
		assertEquals(activity.getString(R.string.ButtonRil), text(activity, R.id.buttonStart));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Imagedito).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Imagecuore).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.EditRil1).getVisibility());
	}

	@Test
	public void launcherOpensMeasurementScreen() throws Exception {
		Rilevazione activity = launch();

		assertTrue(activity.getApplication() instanceof HeartBeatApp);
		assertStartState(activity);
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, null).getMenu()));

		Camera camera = start(activity);
		// Leaving the screen mid-run must release the camera, and returning must restore the start
		// state.
		controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());
		controller.restart().resume();
		assertStartState(activity);
		// Idling past the 60 s limit must bring no dialog, so the stopped run leaves no pending
		// timeout behind.
		idle(61000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(start(activity)).isPreviewing());
	}

	@Test
	public void startOpensTorchCameraAndShowsProgress() throws Exception {
		Rilevazione activity = launch();
		Camera camera = start(activity);

		ShadowCamera shadowCamera = shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());
		assertEquals(activity.surfaceHolder, shadowCamera.getPreviewDisplay());
		// Frames must arrive as NV21, the layout frame builds, with the flash held on as a torch.
		assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertFalse(activity.bottonstart.isEnabled());
		assertEquals("Elaborazione", text(activity, R.id.buttonStart));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBar).getVisibility());

		// 61 frames end the acquisition, 128 more are a quarter of the detection.
		for (int i = 0; i < 61 + 128; i++) {
			shadowCamera.invokePreviewCallback(frame(150));
			idle(40);
		}
		// The progress text changes asynchronously, so the loop polls up to 50 times, 2.5 s in
		// all, idling the looper to run what was posted.
		for (int tries = 0; tries < 50 && !text(activity, R.id.textViewBar).equals("25%"); tries++) {
			Thread.sleep(50);
			idle(0);
		}
		assertEquals("25%", text(activity, R.id.textViewBar));
	}

	@Test
	public void fingerFrameClearsFingerPrompt() throws Exception {
		Rilevazione activity = launch();
		shadowOf(start(activity)).invokePreviewCallback(frame(150));

		assertEquals(activity.getString(R.string.Elaborazione), text(activity, R.id.buttonStart));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Imagedito).getVisibility());

		// NV21 interleaves V and U after the luma: V 160 adds 1.402 x 32 to red, takes 0.714 x 32 from green.
		byte[] data = frame(100);
		// The bytes after the luma alternate V then U, so even offsets set V to 160 while U stays
		// 128.
		for (int i = 640 * 480; i < data.length; i += 2) data[i] = (byte) 160;
		for (int argb : Rilevazione.convertYUV420_NV21toARGB8888(data, 640, 480)) {
			// Red is 100 + 1.402 x 32 = 144.864, kept as 144.
			assertEquals(144, (argb >> 16) & 0xff);
			assertEquals(78, (argb >> 8) & 0xff);
		}
	}

	@Test
	public void pulseGivesHeartRate() throws Exception {
		ShadowChoreographer.setPaused(true);
		// A run left by the back key mid-detection must not feed the next one.
		Rilevazione activity = launch();
		Camera camera = start(activity);
		// 300 frames cover the 61 of acquisition and 239 of detection, leaving that run short of
		// its 512 when back is pressed.
		for (int i = 0; i < 300; i++) {
			shadowOf(camera).invokePreviewCallback(frame(150));
			idle(40);
		}
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity = launch();
		camera = start(activity);

		// 72 beats a minute is 1.2 Hz; at 40 ms a frame, 25 frames a second, frame i samples a
		// sine of amplitude 20 around luma 150 at 0.04 i seconds.
		double pulseHz = 72 / 60.0;
		// The loop stops once activity.camera turns null; the cap of 600 frames leaves room for 61
		// + 512 = 573.
		for (int i = 0; i < 600 && activity.camera != null; i++) {
			shadowOf(camera).invokePreviewCallback(
					frame((int) (150 + 20 * Math.sin(2 * Math.PI * pulseHz * i * 0.040))));
			idle(40);
		}

		assertTrue(shadowOf(camera).isReleased());
		int bpm = Integer.parseInt(text(activity, R.id.EditRil1));
		// The tolerance 25 x 60 / 512, about 2.93 bpm, is one frequency step of a 512-point
		// transform at 25 frames a second.
		assertTrue("bpm " + bpm, Math.abs(bpm - 72) <= 25 * 60 / 512.0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.EditRil1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Imagecuore).getVisibility());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// The progress thread must have ended by the end of a one-second wait.
		progress.join(1000);
		assertFalse(progress.isAlive());
		idle(61000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The interstitial covers the screen and closes: the result stays in view.
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.EditRil1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Imagecuore).getVisibility());
	}

	/** Brings each of two runs to the failure that shows a dialog, and clicks one button of each. */
	private static void assertDialogRetriesOrCloses(Consumer<Camera> failure, String title)
			throws Exception {
		// Each failure is reproduced twice in fresh activities, once for each button.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			Rilevazione activity = launch();
			Camera camera = start(activity);
			failure.accept(camera);

			assertTrue(shadowOf(camera).isReleased());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(title, shadowOf(dialog).getTitle().toString());
			// idle(0) runs the work the click posts to the main looper.
			dialog.getButton(button).performClick();
			idle(0);

			// Both buttons finish the activity; only the positive one starts Rilevazione anew.
			assertTrue(activity.isFinishing());
			Intent relaunch = shadowOf(activity).getNextStartedActivity();
			if (button == AlertDialog.BUTTON_POSITIVE) {
				assertEquals(Rilevazione.class.getName(), relaunch.getComponent().getClassName());
			} else {
				assertNull(relaunch);
			}
		}
	}

	@Test
	public void timeoutOffersRetryOrCancel() throws Exception {
		assertDialogRetriesOrCloses(camera -> idle(60000), "TimeOut");
	}

	@Test
	public void blackFrameOffersRetryOrExit() throws Exception {
		assertDialogRetriesOrCloses(camera -> shadowOf(camera).invokePreviewCallback(frame(0)),
				"Errore");
	}

	@Test
	public void linkButtonSearchesStoreOrLogsItsAbsence() throws Exception {
		Rilevazione activity = launch();
		activity.findViewById(R.id.buttonimage_linkAPP).performClick();
		assertEquals(Uri.parse("market://search?q=sample-studio&c=apps"),
				shadowOf(activity).getNextStartedActivity().getData());

		// With activity checking on, starting an intent that no activity resolves throws, so the
		// second click starts nothing and the exception is logged under the tag checked below.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.buttonimage_linkAPP).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowLog.getLogsForTag("Eccezione=").isEmpty());
	}

	@Test
	public void backReleasesCameraAndCloses() throws Exception {
		Rilevazione activity = launch();
		Camera camera = start(activity);

		// onKeyDown must consume the back key, finishing the activity and releasing the camera at
		// once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		idle(61000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
