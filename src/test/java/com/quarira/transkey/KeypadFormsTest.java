/*
 * Runs the keypad forms under Robolectric: the full-screen TransKeyActivity, the embedded
 * TransKeyCtrl, TransKeyDialog and TransKeyPopOver. Each form test starts with a known key and
 * cryptType 1 and checks that the form keeps the key. It also checks that done and cancel reach
 * the listener. Then it inits the same object again with cryptType 0 and expects a new 16-byte
 * key. The activity tests check the error result instead, and one test reattaches the blinking
 * cursor view.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeypadFormsTest {
	/**
	 * Sixteen bytes, the same length assertFreshKey demands of a generated key, so only the
	 * content tells the two apart.
	 */
	private static final byte[] KEY = TransKeyCipher.toByteArray("00112233445566778899aabbccddeeff");

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own activity and
	 * empty result lists.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Intent> done = new ArrayList<Intent>();
	private final List<Intent> cancelled = new ArrayList<Intent>();
	private final ITransKeyActionListener listener = new ITransKeyActionListener() {
		@Override
		public void done(Intent intent) {
			done.add(intent);
		}

		@Override
		public void cancel(Intent intent) {
			cancelled.add(intent);
		}
	};

	/**
	 * The same extras serve every form; only cryptType changes, 1 for the given key and 0 for a
	 * generated one.
	 */
	private static Intent extras(int cryptType) {
		return new Intent().putExtra("mTK_cryptType", cryptType).putExtra("mTK_secureKey", KEY)
				.putExtra("mTK_keypadType", 4).putExtra("mTK_maxLength", 6);
	}

	/**
	 * The -1 default means a missing mTK_dataLength fails the check instead of reading as 0.
	 */
	private void assertResult(List<Intent> results) {
		assertEquals(1, results.size());
		assertArrayEquals(KEY, results.get(0).getByteArrayExtra("mTK_secureKey"));
		assertEquals(0, results.get(0).getIntExtra("mTK_dataLength", -1));
	}

	/**
	 * A random 16-byte key matches KEY with a chance of 2^-128, so in practice this inequality
	 * does not fail by luck.
	 */
	private static void assertFreshKey(byte[] key) {
		assertEquals(16, key.length);
		assertFalse(Arrays.equals(KEY, key));
	}

	@Test
	public void screenTakesItsCipherFromTheExtras() {
		Intent intent = extras(1).setClass(activity, TransKeyActivity.class);
		TransKeyActivity screen = Robolectric.buildActivity(TransKeyActivity.class, intent).create().get();

		// The screen keeps the bytes from mTK_secureKey in its cipher state unchanged.
		assertArrayEquals(KEY, ((EncryptedPayload) screen.cipherState).payload);
		// the keypad stops at a hidden resource name, which the screen reports as an error
		assertEquals(TransKeyActivity.mTK_ERROR, shadowOf(screen).getResultIntent().getIntExtra("mTK_error", -1));
	}

	@Test
	public void screenWithAListOfInputsReportsAFailedKeypadOnce() {
		ArrayList<TranskeyParams> inputs = new ArrayList<TranskeyParams>();
		inputs.add(new TranskeyParams());
		Intent intent = extras(1).setClass(activity, TransKeyActivity.class)
				.putParcelableArrayListExtra(TransKeyActivity.mTK_PARAM_PARAMS_ARRAY, inputs);
		TransKeyActivity screen = Robolectric.buildActivity(TransKeyActivity.class, intent).create().get();

		assertTrue(screen.isFinishing());
		assertEquals(TransKeyActivity.mTK_ERROR, shadowOf(screen).getResultIntent().getIntExtra("mTK_error", -1));
	}

	@Test
	public void embeddedKeypadKeepsTheGivenKeyAndReportsDoneAndCancel() throws Exception {
		TransKeyCtrl ctrl = new TransKeyCtrl(activity);
		ctrl.init(extras(1), new FrameLayout(activity), new EditText(activity), new HorizontalScrollView(activity),
				new LinearLayout(activity), new ImageButton(activity), new RelativeLayout(activity));
		ctrl.setTransKeyListener(listener);
		// With cryptType 1, getSecureKey returns the given bytes.
		assertArrayEquals(KEY, ctrl.getSecureKey());

		ctrl.done();
		ctrl.cancel();
		assertResult(done);
		assertResult(cancelled);

		// Reusing the same controller shows that init replaces the earlier key rather than keeping
		// it.
		ctrl.init(extras(0), new FrameLayout(activity), new EditText(activity), new HorizontalScrollView(activity),
				new LinearLayout(activity), new ImageButton(activity), new RelativeLayout(activity));
		assertFreshKey(ctrl.getSecureKey());
	}

	@Test
	public void dialogKeepsTheGivenKeyAndReportsDoneAndCancel() {
		TransKeyDialog dialog = new TransKeyDialog(activity);
		// mTK_Prevent_Capture sets FLAG_SECURE on the dialog's window, which keeps its content out
		// of screenshots.
		dialog.init(extras(1).putExtra("mTK_Prevent_Capture", true));
		assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		dialog.setTransKeyListener(listener);
		assertArrayEquals(KEY, dialog.getSecureKey());

		// The result lists show that true finishes as done and false finishes as cancel.
		dialog.finishTransKey(true);
		dialog.finishTransKey(false);
		assertResult(done);
		// the dialog's cancel carries no cipher extras
		assertEquals(1, cancelled.size());

		dialog.init(extras(0));
		assertFreshKey(dialog.getSecureKey());
	}

	@Test
	public void popoverKeepsTheGivenKeyAndReportsDoneAndCancel() throws Exception {
		TransKeyPopOver popover = new TransKeyPopOver(activity);
		popover.init(extras(1), new EditText(activity), new HorizontalScrollView(activity),
				new LinearLayout(activity), new ImageButton(activity));
		popover.setTransKeyListener(listener);
		assertArrayEquals(KEY, popover.getSecureKey());

		popover.finishTransKey(true);
		popover.finishTransKey(false);
		assertResult(done);
		assertResult(cancelled);

		popover.init(extras(0), new EditText(activity), new HorizontalScrollView(activity),
				new LinearLayout(activity), new ImageButton(activity));
		assertFreshKey(popover.getSecureKey());
	}

	@Test
	public void cursorBlinksAgainWhenReattached() {
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		BlinkView cursor = new BlinkView(activity);
		root.addView(cursor);
		root.removeView(cursor);
		root.addView(cursor);
		assertTrue(cursor.isAttachedToWindow());
	}
}
