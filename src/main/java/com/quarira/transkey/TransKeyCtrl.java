package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.keys.PbkdfHelper;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

public class TransKeyCtrl implements View.OnClickListener, IKeypadActionListener{
	private static final String LOG_TAG = "TransKeyCtrl";
	
	private SoundPool soundPool;
	private int soundId;
	
	static String passwordImageResName = "transkey_input_password";
	
	private Drawable defaultKeyDrawable;
	private Drawable primaryKeyDrawable;
	private Drawable secondaryKeyDrawable;
	private Drawable specialKeyDrawable;
	
	private Context context;	
	private Handler handler = new Handler();
	
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			refreshCursor();
		}
	};
	
	private KeypadView keypadView;
	ImageButton clearButton = null;
	private EditText inputField;
	private LinearLayout cursorLayout;
	private HorizontalScrollView scrollView;
	private FrameLayout keypadContainer;
	RelativeLayout buttonLayout = null;
	private ImageView passwordImageView;
	
	private KeypadSettings keypadState = null;

	private TransKeyCipher cipher;
	byte[] extraKey = null;
	
	private float density;
	
	Resources resources;
	private int currentIdx = 0;
	
	static String[] imageNamePrefixes = {
		DeviceProperty.decode(""),
		DeviceProperty.decode(""),
		DeviceProperty.decode(""),
		DeviceProperty.decode(""),
		DeviceProperty.decode("")
	};		
		
	int statusBarOffset = 0;
		
	boolean statusBarChecked = false;
	
	ITransKeyActionListenerEx exListener;
	
	String pendingText;
	String pendingMessage;
	String lastLabel;
	
	String imagePrefix = "";
	String currentKeyName = "";
	ITransKeyActionListener actionListener;	
	boolean useAnimation = false;
	
	int hideTimerDelay = 2;
	int keypadType = 0;
	int keypadMargin = 0;
	int keypadTopMargin = 0;
	int keypadHighestTopMargin = 0;
	int savedIdx = 0;
	boolean speakPassword = false;
	boolean useTalkBack = false;
										
	boolean shiftActive = false;
	boolean showClearButton = true;
	boolean reArrangeKeypad = true;
	
	Window window = null;
	String alertTitle = "";
	Toast toast = null;

	boolean shiftPressed = false;
	float scaleRate = 0.0f;
	
	boolean preventCapture = false;
	
	boolean useCustomFlag = false;
	boolean numpadUseCancel = false;
	
	boolean sameKeyEncrypt = false;
	
	private final String defaultLabel = "";
	
	public void cancel() {
		if(keypadState.showCursor)
			removeCursorView(cursorLayout);
		
		cancelWithMessage(null);
	}
	
	public int getCurrentKeypadHeight(){		
		return keypadView.keypadRoot.getHeight();
	}
	
	private String getCommonData() {
		return ITranskeyCommon.getUniqueId(context);
	}	
	
	public int getCurrentIdx() {
		return currentIdx;
	}
	
	private char generateRandomChar(int nextIdx) {
		char ch = '\u0000';
		try {
			SecureRandom random;
			random = SecureRandom.getInstance(DeviceProperty.decode(""));
			ch = (char) (random.nextInt(93) + 33);
		} catch (NoSuchAlgorithmException e) {		
			if (Global.debug)Log.d(DeviceProperty.decode(""), e.getStackTrace().toString());
		}
		return ch;
	}
	
	private void showErrorDialog() {
		String dialogMsg = String.valueOf(keypadState.minLength) + DeviceProperty.decode("");
		
		if (keypadState.minLengthMessage != null && keypadState.minLengthMessage.length() > 0) {
			dialogMsg = keypadState.minLengthMessage;
		}
		if (alertTitle == null || alertTitle.length() <= 0) {

			new AlertDialog.Builder(context)
			.setTitle(dialogMsg)
			.setPositiveButton(DeviceProperty.decode(""), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}).show();
		} else {
			new AlertDialog.Builder(context)
			.setTitle(alertTitle)
			.setMessage(dialogMsg)
			.setPositiveButton(DeviceProperty.decode(""), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}).show();
		}
	}
	
	public void resumeCursor(){
		if(keypadState.showCursor){
			addCursor(cursorLayout, context);
		}
		
	}
	
	private boolean removeCursorView(LinearLayout lay) {
		boolean b_return = false;
		int num_childView = lay.getChildCount();
		for (int childIdx = 0; childIdx < num_childView; childIdx++) {
			View child = lay.getChildAt(childIdx);
			View child2 = lay.getChildAt(childIdx + 1);
			if (child instanceof BlinkView) {				
				lay.removeView(child);
				if (child2 != null) {
					lay.removeView(child2);
				}
				
				b_return = true;
				break;
			}
		}
		
		return b_return;
	}
	
	private boolean hasCursorView(LinearLayout lay) {
		boolean b_return = false;
		int num_childView = lay.getChildCount();
		for (int childIdx = 0; childIdx < num_childView; childIdx++) {
			View child = lay.getChildAt(childIdx);	
			if (child instanceof BlinkView) {				
				b_return = true;
				break;
			}
		}
		
		return b_return;
	}	
			
	public int getInputLength() {
		return keypadState.blockCount;
	}
	
	private void putCipherExtras(Intent intent) {
		byte dummyBuf[];
		String cipherData = "";
		String cipherDataEx = "";
		String cipherDataExPadding = "";
		byte[] secureKey;
		if (keypadState.dummyData.length() > 0) {						
			cipherData = TransKeyCipher.asHexString(keypadState.keyBytes);
			intent.putExtra("mTK_cipherData", cipherData);
			secureKey = cipher.getSecureKey();
			
			// Checksum followed by the cipher data
			byte[] checkSum = CryptoUtils.hmac(cipherData.toLowerCase(), secureKey, 16);
			String chkSumValue = TransKeyCipher.asHexString(checkSum);
			cipherDataEx = chkSumValue + cipherData;
			intent.putExtra("mTK_cipherDataEx", cipherDataEx);
			
			// Pad with encrypted dummy blocks up to the maximum length
			if (keypadState.blockCount > 0 && keypadState.blockCount < keypadState.maxLength) {
				int pad = keypadState.maxLength - keypadState.blockCount;
				for (int i = 0; i < pad; i++) {
					dummyBuf = new byte[16];					
					dummyBuf[0] = 0;
					dummyBuf[1] = 0;
					try {
						SecureRandom random = SecureRandom.getInstance(DeviceProperty.decode(""));
						byte[] randomBits = new byte[14];
					
						random.nextBytes(randomBits);
	
						System.arraycopy(randomBits, 0, dummyBuf, 2, randomBits.length);
						
					} catch (NoSuchAlgorithmException e) {
						SecureRandom random = new SecureRandom();
						byte[] randomBits = new byte[14];
						random.nextBytes(randomBits);
						System.arraycopy(randomBits, 0, dummyBuf, 2, randomBits.length);
						e.printStackTrace();
					}
					String dummyStr = Utils.byteArrayToHex(cipher.encryptData(dummyBuf, 16));
					cipherData = cipherData + dummyStr;
				}
			}

			checkSum = CryptoUtils.hmac(cipherData.toLowerCase(), secureKey, 16);
			chkSumValue = TransKeyCipher.asHexString(checkSum);
			cipherDataExPadding = chkSumValue + cipherData;
			intent.putExtra("mTK_cipherDataExPadding", cipherDataExPadding);
			
			intent.putExtra("mTK_dummyData", keypadState.dummyData);
			intent.putExtra("mTK_secureKey", cipher.getSecureKey());
			intent.putExtra("mTK_dataLength", keypadState.blockCount);
			intent.putExtra("mTK_secureData", DeviceProperty.decode("") + TransKeyCipher.asHexString(cipher.getSecureKey()) + TransKeyCipher.asHexString(keypadState.keyBytes));
			
			if (keypadState.uniqueIdOption == 1) {
				String fpIntegrity = getCommonData();
				String fpCheckSum = TransKeyCipher.asHexString(CryptoUtils.hmac(fpIntegrity.toLowerCase(), secureKey, 16));
				String fpIntegrityEx = fpCheckSum + fpIntegrity;
				intent.putExtra("", fpIntegrity);
				intent.putExtra("", fpIntegrityEx);				
			}
		} else {
			intent.putExtra("mTK_cipherData", cipherData);
			intent.putExtra("mTK_secureKey", cipher.getSecureKey());
			intent.putExtra("mTK_dummyData", "");
			intent.putExtra("mTK_dataLength", 0);
			intent.putExtra("mTK_secureData", cipherData);
			
			intent.putExtra("mTK_cipherDataEx", cipherData);
			if (keypadState.uniqueIdOption == 1) {
				secureKey = cipher.getSecureKey();
				String nullData = getCommonData();
				String chkSumValue = TransKeyCipher.asHexString(CryptoUtils.hmac(nullData.toLowerCase(), secureKey, 16));
				String nullDataEx = chkSumValue + nullData;
				intent.putExtra("", nullData);
				intent.putExtra("", nullDataEx);
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void showKeypad(int keyType, int fieldIndex) {
		keypadType = keyType;
		currentIdx = fieldIndex;
		
		byte[] secureKey = cipher.getSecureKey();
		if (secureKey == null || secureKey.length == 0) {

			cipher.generateSecureKey();
		}
		
		slideIn(keypadContainer);
		
		if (keypadContainer!=null)
			keypadContainer.setVisibility(View.VISIBLE);
		
		if (keypadView!=null)	
			keypadView.setVisibility(View.VISIBLE);
		
		ClearAllData();
		
		showKeypadType(keyType);
		
		resumeCursor();
		
		updateHint();
	}
	
	public byte[] generateKey(byte[] fpUserSaltValue) throws Exception {
		
		String secureKeyId = DeviceProperty.decode("");
		// Placeholder salt value
		byte[] secureSaltValue = new byte[20];

		return PbkdfHelper.deriveKey(secureKeyId, fpUserSaltValue, secureSaltValue, 1024, 16);
	}
	
	private void playKeySound(BalloonKeyView btn) {
		if (!keypadState.playResButtonSound) {
			if (Global.debug)Log.d(DeviceProperty.decode(""), DeviceProperty.decode(""));
				btn.playSoundEffect(0);
		}
	}
	
	public void setReArrangeKeapad(boolean flag) {
		this.reArrangeKeypad = flag;
		
		Utils.setReArrangeKeypad(context, this.reArrangeKeypad);
	}	
	
	private void computeStatusBarOffset() {
		if (statusBarChecked) {
			return;
		}
		statusBarChecked = true;

		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		int statusBarHeight = rect.top;

		if (rect.left != 0) {
			
			if (rect.top > 50) {

				
				statusBarOffset = 0;
				
			} else {
				
				statusBarOffset = statusBarHeight;
			}
		} else {
			statusBarOffset = statusBarHeight;
		}
	}
	
	public void onClick(View v) {
		if (actionListener != null ) {
			if ( clearButton != null && v.getId() == clearButton.getId()) {
				if(passwordImageView!=null){
					passwordImageView.setImageDrawable(null);
				}

				if( toast != null ){

					toast.cancel();
				}
				
				handler.removeCallbacks(hideRunnable);
				ClearAllData();
									
				resumeCursor();

				updateHint();

				if( exListener != null ) {
					currentIdx++;
					exListener.input(2);
				}
			
			}
		}
	}		
	
	private void showKeypadType(int keypadtype) {
		keypadType = keypadtype;
		
		loadDrawables();
		
		if (keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}
		
		Utils.setReArrangeKeypad(context, this.reArrangeKeypad);
		
		if (keypadtype == 5) {
			KeypadView oldView = keypadView;
						
			keypadView = new KeypadView(context, 5,
					 5, keypadState.blockCount,
					 keypadState.sequentialKey,
					 keypadMargin, keypadTopMargin, keypadHighestTopMargin,
					 keypadState.disableSymbol, keypadState.playResButtonSound, keypadState.buttonEventListenerType, keypadState.leftRightMargin, keypadState.useTalkBack, keypadState.supportSpeakPassword, this.shiftActive, keypadState.language, this.shiftPressed, this.useCustomFlag, this.numpadUseCancel);
			
			scaleRate = keypadView.getScaleRate();
			
			keypadView.setKeypadActionListener(this);
			
			keypadState.buffers[0] = keypadView.keyText;
			keypadContainer.removeAllViews();
			keypadContainer.addView(keypadView);
			
			recycleView(oldView);
		} else if (keypadtype == 6) {
			KeypadView oldView = keypadView;
			
			keypadView = new KeypadView(context, 6,
					 5, keypadState.blockCount,
					 keypadState.sequentialKey,
					 keypadMargin, keypadTopMargin, keypadHighestTopMargin,
					 keypadState.disableSymbol, keypadState.playResButtonSound, keypadState.buttonEventListenerType, keypadState.leftRightMargin, keypadState.useTalkBack, keypadState.supportSpeakPassword, this.shiftActive, keypadState.language, this.shiftPressed, this.useCustomFlag, this.numpadUseCancel);
			
			scaleRate = keypadView.getScaleRate();
						
			keypadView.setKeypadActionListener(this);
			
			keypadContainer.removeAllViews();
			keypadContainer.addView(keypadView);
			
			recycleView(oldView);
		} else if (keypadtype == 7) {
			KeypadView oldView = keypadView;
			
			keypadView = new KeypadView(context, 7,
					 5, keypadState.blockCount,
					 keypadState.sequentialKey,
					 keypadMargin, keypadTopMargin, keypadHighestTopMargin,
					 keypadState.disableSymbol, keypadState.playResButtonSound, keypadState.buttonEventListenerType, keypadState.leftRightMargin, keypadState.useTalkBack, keypadState.supportSpeakPassword, this.shiftActive, keypadState.language, this.shiftPressed, this.useCustomFlag, this.numpadUseCancel);
			
			scaleRate = keypadView.getScaleRate();
						
			keypadView.setKeypadActionListener(this);
						
			keypadContainer.removeAllViews();
			keypadContainer.addView(keypadView);
			
			recycleView(oldView);
		} else if (keypadtype == 8) {
			KeypadView oldView = keypadView;
			
			keypadView = new KeypadView(context, 8,
					 5, keypadState.blockCount,
					 keypadState.sequentialKey,
					 keypadMargin, keypadTopMargin,
					 keypadHighestTopMargin,
					 keypadState.disableSymbol,
					 keypadState.playResButtonSound, keypadState.buttonEventListenerType, keypadState.leftRightMargin, keypadState.useTalkBack, keypadState.supportSpeakPassword, this.shiftActive, keypadState.language, this.shiftPressed, this.useCustomFlag, this.numpadUseCancel);
			
			scaleRate = keypadView.getScaleRate();
						
			keypadView.setKeypadActionListener(this);
			
			keypadContainer.removeAllViews();
			keypadContainer.addView(keypadView);
			
			recycleView(oldView);
		} else if (keypadtype == 9) {
			KeypadView oldView = keypadView;
			
			keypadView = new KeypadView(context, 9,
					 5, keypadState.blockCount,
					 keypadState.sequentialKey,
					 keypadMargin, keypadTopMargin, keypadHighestTopMargin, keypadState.disableSymbol, keypadState.playResButtonSound, keypadState.buttonEventListenerType, keypadState.leftRightMargin, keypadState.useTalkBack, keypadState.supportSpeakPassword, this.shiftActive, keypadState.language, this.shiftPressed, this.useCustomFlag, this.numpadUseCancel);
			
			scaleRate = keypadView.getScaleRate();
						
			keypadView.setKeypadActionListener(this);
			
			keypadContainer.removeAllViews();
			keypadContainer.addView(keypadView);
			
			recycleView(oldView);
		} else if (keypadtype == 4) {
			KeypadView oldView = keypadView;
			
			keypadView = new KeypadView(context, 4,
					 2, keypadState.blockCount,
					 keypadState.sequentialKey,
					 keypadState.playResButtonSound, keypadState.buttonEventListenerType,
					 keypadTopMargin, keypadHighestTopMargin,
					 keypadState.useTalkBack, keypadState.supportSpeakPassword, keypadState.language, this.shiftActive, this.shiftPressed, this.useCustomFlag, this.numpadUseCancel);
			 
			scaleRate = keypadView.getScaleRate();
			keypadView.getScaleRate();
			keypadView.setKeypadActionListener(this);
			
			keypadContainer.removeAllViews();
			keypadContainer.addView(keypadView);
			
			recycleView(oldView);
			return;
		}
		
		shiftPressed = false;
		
		keypadView.setVisibility(View.VISIBLE);
		
		keypadState.currentKeypadType = keypadView.keypadType;	
	}	
	
	@SuppressLint({ "InlinedApi", "NewApi" }) 
	private void updateHint() {
		if (keypadState.blockCount == 0) {
			if (inputField != null) {
				inputField.setHint(keypadState.hint ); 	
				inputField.setContentDescription(keypadState.hint );
			}
			
			if (clearButton != null) {
				if (showClearButton) {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (inputField != null) {
				inputField.setHint("");
				inputField.setContentDescription(keypadState.hint);
			}
			
			if( clearButton != null) {
				if (showClearButton) {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		}
		
		if (keypadState.maxLength <= keypadState.blockCount) {
			return;
		}
		
		updateSpaceKey();
	}
	
	private void cancelWithMessage(String theMessage) {
		
		slideOutDown(keypadContainer);

		if (!useCustomFlag) {
			keypadContainer.setVisibility(View.GONE);
		}
		
		if( passwordImageView != null ){
			passwordImageView.setImageDrawable(null);
			
		}
		if( clearButton != null && showClearButton) {
			clearButton.setVisibility(View.INVISIBLE);
		}
		
		if (actionListener != null) {

			Intent res = new Intent();
			if (theMessage != null && theMessage.length() > 0) {
				res.putExtra("mTK_error", 0);
				res.putExtra("mTK_errorMessage", theMessage);
			}
			putCipherExtras(res);
			actionListener.cancel(res);
		}

	}
	
	private void loadSound(Context ctx) {
		if (soundPool != null)
			soundPool.release();
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		
		int soundId = context.getResources().getIdentifier(
				DeviceProperty.decode(""), DeviceProperty.decode(""), ctx.getPackageName());
		
		if (soundId != 0) {
			this.soundId = soundPool.load(ctx, soundId, 1);
		}
	}
	
	public void pauseCursor(){
		if(keypadState.showCursor){
			removeCursorView(cursorLayout);			
		}
		
	}
	
	public boolean isShown() {
		if (keypadView != null) {
			return keypadView.isShown();
		}
		
		return false;
	}
	
	public void init(Intent intent, int keypadContainer, int inputField
			, int scrollView, int cursorLayout, int buttonClear
			, int keypadButtonLayout, int passwordImageView) {
		this.keypadContainer = (FrameLayout)((Activity)context).findViewById(keypadContainer);
		this.inputField = (EditText)((Activity)context).findViewById(inputField);
		this.cursorLayout = (LinearLayout)((Activity)context).findViewById(cursorLayout);
		this.cursorLayout.setContentDescription(DeviceProperty.decode(""));
		this.scrollView = (HorizontalScrollView)((Activity)context).findViewById(scrollView);
		this.scrollView.setContentDescription(DeviceProperty.decode(""));
		this.buttonLayout = (RelativeLayout)((Activity)context).findViewById(keypadButtonLayout);
		this.clearButton = (ImageButton)((Activity)context).findViewById(buttonClear);
		this.passwordImageView = (ImageView)((Activity)context).findViewById(passwordImageView);
		
		readIntentExtras(intent);
		
		if (preventCapture) {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}
		
	private void loadDrawables() {
		String packageName = context.getPackageName();
		
		int resourceId = resources.getIdentifier(DeviceProperty.decode(""),
					DeviceProperty.decode(""), packageName);
		defaultKeyDrawable = resources.getDrawable(resourceId);

		resourceId = resources.getIdentifier(DeviceProperty.decode(""),
				DeviceProperty.decode(""), packageName);
		primaryKeyDrawable = resources.getDrawable(resourceId);

		resourceId = resources.getIdentifier(DeviceProperty.decode(""),
				DeviceProperty.decode(""), packageName);
		secondaryKeyDrawable = resources.getDrawable(resourceId);

		resourceId = resources.getIdentifier(DeviceProperty.decode(""),
				DeviceProperty.decode(""), packageName);
		specialKeyDrawable = resources.getDrawable(resourceId);
	}

	public void setCustumNaviImagePrefix(String prefix) {
		if (prefix == null || prefix.length() == 0) {
			imagePrefix = "";
			
			return;
		}
		
		imagePrefix = prefix + DeviceProperty.decode("");		
	}
	
	public TransKeyCtrl(Context ctx) throws Exception {
		context = ctx;
		
		resources = ctx.getResources();
		
		window = ((Activity)context).getWindow();

		density = ctx.getResources().getDisplayMetrics().scaledDensity;
	}
	
	private void showPopupButtons(int ch, BalloonKeyView theKey) {
		
		int x = theKey.centerX;
		int y = theKey.balloonY;
		int popupStyle = theKey.balloonStyle;
		
		Drawable drawable = null;
		boolean b_First = false;
		
		if (keypadView.keypadType == 4) {
			drawable = defaultKeyDrawable;
			b_First = false;
		} else {
			switch (popupStyle) {
			case 0:				
				drawable = primaryKeyDrawable;
				b_First = true;
				
				break;
			case 10:				
				drawable = specialKeyDrawable;
				b_First = false;
				
				break;
			default:
				drawable = secondaryKeyDrawable;
				b_First = false;
				
				break;
			}
		}
		
		Button popupBtn = null;
		int num_childView = buttonLayout.getChildCount();
		if (num_childView > 0) {
			for (int childIdx = 0; childIdx < num_childView; childIdx++) {
				View v = buttonLayout.getChildAt(childIdx);
				Object tag = v.getTag();
				if (tag != null) {
					if (((Integer) tag).intValue() == 0) {
						popupBtn = (Button) v;
						popupBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		if (popupBtn == null) {
			popupBtn = new Button(context);
			popupBtn.setTag(0);
		}
		
		if (drawable == null) {
			return;
		}		
		
		popupBtn.setBackgroundDrawable(drawable);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		
		drawableWidth = (int) (drawableWidth * scaleRate);
		drawableHeight = (int) (drawableHeight * scaleRate);
		
		y = y - ((int) (drawableHeight * 0.8)) - statusBarOffset;
		if (b_First) {
			x = theKey.originX;
		} else {
			if (popupStyle == 10) {
				x = theKey.right - drawableWidth;
			} else {
				x = x - (drawableWidth / 2);
			}
		}

		if (keypadView.keypadType == 4) {
			x = theKey.originX;
			y = theKey.balloonY - statusBarOffset;
			
			lp.width = drawableWidth;
			lp.height = drawableHeight;
			lp.setMargins(x, y, 0, 0);
			if (num_childView == 0) {
				buttonLayout.addView(popupBtn, lp);
			} else {
				popupBtn.setLayoutParams(lp);
			}
			
			return;
		}
		
		lp.width = drawableWidth;
		lp.height = drawableHeight;
		lp.setMargins(x, y, 0, 0);

		if (num_childView == 0) {
			buttonLayout.addView(popupBtn, lp);
		} else {
			popupBtn.setLayoutParams(lp);
		}
		
		// Second button shows the key label on top of the balloon
		popupBtn = null;
		num_childView = buttonLayout.getChildCount();
		if (num_childView > 0) {
			for (int ii = 0; ii < num_childView; ii++) {
				View v = buttonLayout.getChildAt(ii);
				Object tag = v.getTag();
				if (tag != null) {
					if (((Integer) tag).intValue() == 1) {
						popupBtn = (Button) v;
						popupBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		if (popupBtn == null) {
			popupBtn = new Button(context);
			popupBtn.setTag(1);
		}
				
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);		
		
		double scale = 1.5;
		
		Drawable popupBtnBg = resources.getDrawable(ch);
		
		popupBtn.setBackgroundDrawable(popupBtnBg);
		int labelWidth = (int) (popupBtnBg.getIntrinsicWidth() * scale);
		int labelHeight = (int) (popupBtnBg.getIntrinsicHeight() * scale);
		
		labelWidth = (int) (labelWidth * scaleRate);
		labelHeight = (int) (labelHeight * scaleRate);
		
		lp.width = labelWidth;
		lp.height = labelHeight;		
		
		double widthRate;
		double modifyRate;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			widthRate = 0.7;
			modifyRate = 0.3;
			scale = 1.1;
		} else {
			widthRate = 0.65;
			modifyRate = 0.38;
			scale = 1.5;
		}
		
		int offsetX;
		if (drawable != primaryKeyDrawable && drawable != specialKeyDrawable) {
			offsetX = (drawableWidth - labelWidth) / 2;
		} else {
			offsetX = (int) (drawableWidth * widthRate - labelWidth) / 2;
		}
		
		int offsetY = (drawableWidth - labelWidth) / 2;
		
		if (drawable == specialKeyDrawable) {
			x = x + offsetX + (int) (drawableWidth * modifyRate);
		} else {
			x = x + offsetX;
		}
		
		lp.setMargins(x, y + (int) (offsetY * scale), 0, 0);
		if (num_childView == 1) {
			buttonLayout.addView(popupBtn, lp);
		} else {
			popupBtn.setLayoutParams(lp);
		}
	}	
	
	private void recycleView(View view) {
		RecycleUtils.recursiveRecycle(view);

		System.gc();
	}
	
	@SuppressLint("NewApi")
	private void slideOutDown(ViewGroup viewGroup) {
		if (!this.useAnimation || this.useCustomFlag) return;
		
		AnimationSet set = new AnimationSet(true);
		Animation slideOutDownAnim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f);

		slideOutDownAnim.setDuration(300);
		
		set.addAnimation(slideOutDownAnim);
		viewGroup.startAnimation(set);

	}
	
	@Override
	public void onDrawPopup(BalloonKeyView key) {
		computeStatusBarOffset();

		hideAllButtons();
		
		if (key == null) {
			return;
		}		
		
		if (keypadState.maxLength <= keypadState.blockCount) {
			return;
		}
		
		int thisKey = key.keyCode;
		this.currentKeyName = ITranskeyCommon.getKeyImageName(keypadView.keypadType,
				thisKey);
		
		int drawableResourceId = resources.getIdentifier(this.currentKeyName,
						DeviceProperty.decode(""),
						context.getPackageName());
		
		showPopupButtons(drawableResourceId,key);
	}
	
	public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
		exListener = listener;
	}
	
	private void appendMask(BalloonKeyView key) {
		if(keypadState.showCursor) {
			removeCursorView(cursorLayout);
		}
		
		TextView item = new TextView(this.context){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				
				scrollToEnd();
			}
		};	
		
		item.setText("");
		item.setTextColor(Color.BLACK);
		
		float edit_textSize = inputField.getTextSize();
		
		if (keypadState.editCharReduceRate > 0) {	
			item.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((edit_textSize * (100 - keypadState.editCharReduceRate)) / 100) * scaleRate);
		} else {
			item.setTextSize(TypedValue.COMPLEX_UNIT_PX, edit_textSize);
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int margin = (int) (3 * this.density);
		
		lp.rightMargin = margin;
		item.setLayoutParams(lp);
		cursorLayout.addView(item);
		
		int imgid = context.getResources().getIdentifier("transkey_input_password", DeviceProperty.decode(""), context.getPackageName());
		Drawable img = context.getResources().getDrawable(imgid);
		
		if(passwordImageView!=null){
			passwordImageView.setImageDrawable(img);
			passwordImageView.setFocusable(false);
		}
		if(keypadState.showCursor) {
			addCursor(cursorLayout, context);
		}
		hideAllButtons();

		if (!keypadState.idle) {
			handler.removeCallbacks(hideRunnable);
			if (keypadState.inputType != 4) {
				handler.postDelayed(hideRunnable, hideTimerDelay * 1000);
			}
		}
	}

	public void init(Intent intent, int keypadContainer, int inputField
			, int scrollView, int cursorLayout, int buttonClear
			, int keypadButtonLayout) {
		
		this.keypadContainer = (FrameLayout)((Activity)context).findViewById(keypadContainer);
		this.inputField = (EditText)((Activity)context).findViewById(inputField);
		this.cursorLayout = (LinearLayout)((Activity)context).findViewById(cursorLayout);
		this.cursorLayout.setContentDescription(DeviceProperty.decode(""));
		this.scrollView = (HorizontalScrollView)((Activity)context).findViewById(scrollView);
		this.scrollView.setContentDescription(DeviceProperty.decode(""));
		
		this.buttonLayout = (RelativeLayout)((Activity)context).findViewById(keypadButtonLayout);
		this.clearButton = (ImageButton)((Activity)context).findViewById(buttonClear);
		
		readIntentExtras(intent);
		
		if (preventCapture) {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}
	
	private boolean addKeyValue(BalloonKeyView b) 	throws NullPointerException {
		if (b.keyCode >= 0  || b.keyCode == -4 ) {
			
			if (keypadState.maxLength <= keypadState.blockCount) {
				if(keypadState.maxLengthMessage==null)		return false;
				if(keypadState.maxLengthMessage.length()==0)  return false;					

				if( toast != null ){
					toast.setText( keypadState.maxLengthMessage );
				}else{
					toast = Toast.makeText(context, keypadState.maxLengthMessage, Toast.LENGTH_LONG);
				}
				
				int yOffset = 0;
				yOffset -= keypadView.screen.height / 10;
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, yOffset);
				toast.show();
				hideAllButtons();
				
				return false;
			}
			
			// Block: keypad type + 1, key index + 1, then random filler bytes
			byte[] pBuf = new byte[16];

			pBuf[0] = (byte) (keypadView.keypadType + 1);
			pBuf[1] = (byte) (b.keyCode + 1);
			
			if (this.sameKeyEncrypt) {
				
				try {
					SecureRandom random = SecureRandom.getInstance(DeviceProperty.decode(""));
					
					byte[] randomBits = new byte[14];
					random.nextBytes(randomBits);

					System.arraycopy(randomBits, 0, pBuf, 2, randomBits.length);
					
				} catch (NoSuchAlgorithmException e) {
					SecureRandom random = new SecureRandom();
					byte[] randomBits = new byte[14];
					random.nextBytes(randomBits);
					System.arraycopy(randomBits, 0, pBuf, 2, randomBits.length);
					e.printStackTrace();
				}				
			}
			
			if (b.keyCode == -4 ) {
				pBuf[0] = 6;
				pBuf[1] = 37;
			}
			
			try {
				byte[] encBuf = cipher.encryptData(pBuf, 16);
				
				if (keypadState.blockCount > 0) {
					byte[] nextKeyBytes = new byte[(keypadState.blockCount + 1) * 16];
					System.arraycopy(keypadState.keyBytes, 0, nextKeyBytes, 0,
							keypadState.keyBytes.length);
					System.arraycopy(encBuf, 0, nextKeyBytes,
							keypadState.keyBytes.length, encBuf.length);
					keypadState.keyBytes = nextKeyBytes;
				} else {
					keypadState.keyBytes = encBuf;
				}
				keypadState.blockCount++;
			} catch (Exception e) {
				finishWithResult(e.getMessage());
				if (Global.debug)Log.d(DeviceProperty.decode(""), e.getStackTrace().toString());
				return false;
			}
			
			playKeySound(b);
			
			char randomChar = generateRandomChar(b.keyCode);
			keypadState.dummyData = keypadState.dummyData + randomChar;
			
			if (keypadState.inputType == 0
					|| keypadState.inputType == 2
					|| keypadState.inputType == 4
					|| keypadState.inputType == 3 ) {
				showKeyImage(b);
			} else {
				appendMask(b);
			}
			
			if( keypadState.useShiftOption && !shiftActive ) {
				if (keypadView.keypadType == 6) {
					showKeypadType(5);
				} else if (keypadView.keypadType == 8){
					showKeypadType(7);
				} 
			}
		}

		return true;
	}	
	
	@Override
	public void onKey(BalloonKeyView keyView) {
		if( keyView.keyCode == -8){
			deleteLastKey();
			
			if (exListener != null) {
					exListener.input(1);
				
			}
			
		} else if (keyView.keyCode == -6) {
			changeKeypadPage();
		} else if (keyView.keyCode == -5) {
			if (keypadState.minLength > 0 &&  keypadState.blockCount < keypadState.minLength) {			
				showErrorDialog();
			} else {
					slideOutDown(keypadContainer);
					
				if (keypadState.showCursor)
					removeCursorView(cursorLayout);

				finishWithResult(null);
			}
			
			playSoundIfEnabled(keyView);
			return;
		} else if (keyView.keyCode == -10) {
			if(keypadState.showCursor)
				removeCursorView(cursorLayout);
			
			cancelWithMessage(null);
			
			return;			
		} else if (keyView.keyCode == -1) {
			this.shiftPressed = true;
			
			if (!keypadState.sequentialKey) {
				showKeypadType(this.keypadView.keypadType);
			} else {
				if (this.keypadView.keypadType == 5 || this.keypadView.keypadType == 6) {
					showKeypadType(7);
				} else if (this.keypadView.keypadType == 7 || this.keypadView.keypadType == 8) {
					showKeypadType(5);
				} 
			}
		} else if (keyView.keyCode == -2) {
			if (!keypadState.disableSymbol) {
				if (keypadView.keypadType != 9) { 
					keypadState.keypadTypeBeforeSymbol = keypadView.keypadType;
					showKeypadType(9);
				}				
			} else {
				String theMsg = DeviceProperty.decode("");
				
				if (keypadState.disableSymbolMessage != null && keypadState.disableSymbolMessage.length() > 0) {
					theMsg = keypadState.disableSymbolMessage;
				}
				
				if(alertTitle == null || alertTitle.length() <= 0) {
					new AlertDialog.Builder(context)
					.setTitle(theMsg)
					.setPositiveButton(DeviceProperty.decode(""), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}).show();
				} else {
					new AlertDialog.Builder(context)
					.setTitle(alertTitle)
					.setMessage(theMsg)
					.setPositiveButton(DeviceProperty.decode(""), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}).show();
				}
			}
		} else if (keyView.keyCode == -3) {
			if (keypadState.keypadTypeBeforeSymbol == 0) {
				keypadState.keypadTypeBeforeSymbol = 5;
			}
			
			showKeypadType(keypadState.keypadTypeBeforeSymbol);
		} else {
			if (keypadState.disableSpace) {
				if (keyView.keyCode == -4) {
					return;
				}
			}			
			
			boolean success = addKeyValue(keyView);
			if (success) {
				if (exListener != null) {
					currentIdx++;
					exListener.input(0);
				}
			}			
		}
		
		playSoundIfEnabled(keyView);
		updateHint();		
	}	
	
	public void clearKeypad() {
		recycleView(keypadView);
	}
	
	public String getCipherDataEx() {
		StringBuffer result = null;
		if (keypadState.dummyData.length() > 0) {
			String plainText = TransKeyCipher
					.asHexString(keypadState.keyBytes);
			byte[] key = cipher.getSecureKey();
			String chkSum = TransKeyCipher.asHexString(CryptoUtils.hmac(plainText.toLowerCase(), key, 16));
			
			result = new StringBuffer();
			result.append(chkSum).append(plainText);
		}
		
		if (result != null) {
			return result.toString();
		}
		return null;
	}

	private void finishWithResult(String theMessage) {
		slideOutDown(keypadContainer);
		
		if (!useCustomFlag) {
			keypadContainer.setVisibility(View.GONE);
		}
		
		if( passwordImageView != null ){	
			passwordImageView.setImageDrawable(null);
		}
		if( clearButton != null && showClearButton ){
			clearButton.setVisibility(View.INVISIBLE);
		}
		
		if (actionListener != null) {
			Intent res = new Intent();			
			if (theMessage != null && theMessage.length() > 0) {
				res.putExtra("mTK_error", 0);
				res.putExtra("mTK_errorMessage", theMessage);
			}
			putCipherExtras(res);
			actionListener.done(res);
		}
	}	
	
	public void done() {
		finishWithResult(null);
	}

	private void showKeyImage(BalloonKeyView b) {
		refreshCursor();
		int thisKey = b.keyCode;
		this.currentKeyName = ITranskeyCommon.getKeyImageName(keypadView.keypadType,
				thisKey);
		
		int imgId = context.getResources().getIdentifier(this.currentKeyName,
						DeviceProperty.decode(""),
						context.getPackageName());

		Drawable img = context.getResources().getDrawable(imgId);
		
		if (keypadState.inputType == 3) {
			imgId = context.getResources().getIdentifier(passwordImageResName,
					DeviceProperty.decode(""), context.getPackageName());
			img = context.getResources().getDrawable(imgId);
		}
		
		if (keypadState.showCursor)
			removeCursorView(cursorLayout);
		
		ImageView item = new ImageView(this.context){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				
				scrollToEnd();
			}
		};		
		
		if (android.os.Build.VERSION.SDK_INT <= 3 ) {
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llParams.topMargin = 7;
			item.setLayoutParams(llParams);
		}
		
		if (keypadState.editCharReduceRate > 0) {
			int yieldWidth = (int) (((img.getIntrinsicWidth() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
			int yieldHeight = (int) (((img.getIntrinsicHeight() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
			
			float editHeight = inputField.getHeight();
			if (yieldHeight > editHeight) {
				
				float ratio = (float)(editHeight * 0.75 / yieldHeight);
				yieldWidth = (int) (ratio * yieldWidth);
				yieldHeight = (int) (ratio * yieldHeight);
			}
			
			item.setLayoutParams(new LinearLayout.LayoutParams(yieldWidth, yieldHeight));
		}		
		
		item.setImageDrawable(img);
		
		cursorLayout.addView(item);
		
		if(passwordImageView!=null){
			int passwordImage = context.getResources().getIdentifier(imagePrefix+currentKeyName, DeviceProperty.decode(""), context.getPackageName());
			Drawable passwordDrawable = context.getResources().getDrawable(passwordImage);
			
			passwordImageView.setImageDrawable(passwordDrawable);
			passwordImageView.setFocusable(false);
		}
		
		if( keypadState.idle ) {
			refreshCursor();
			
		} else {
			handler.removeCallbacks(hideRunnable);
			if (keypadState.inputType != 4) {
				handler.postDelayed(hideRunnable, hideTimerDelay * 1000);
			}
		}
		
		if(keypadState.showCursor) {
			addCursor(cursorLayout, context);
		}
	}	
	
	public void init(Intent intent, FrameLayout keypadContainer
			, EditText inputField, HorizontalScrollView scrollView
			, LinearLayout cursorLayout, ImageButton buttonClear 
			, RelativeLayout keypadButtonLayout, ImageView passwordImageView) {
		
		this.keypadContainer = keypadContainer;
		this.inputField = inputField;
		this.cursorLayout = cursorLayout;
		this.cursorLayout.setContentDescription(DeviceProperty.decode(""));
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(DeviceProperty.decode(""));
		
		this.buttonLayout = keypadButtonLayout;
		this.clearButton = buttonClear;
		this.passwordImageView = passwordImageView;
		
		readIntentExtras(intent);
		
		if (preventCapture) {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}
	
	private void restoreMasks() {
		if (keypadState.dummyData.length() > 0) {
			for (int i = 0; i < keypadState.dummyData.length(); i++) {
				
				TextView item = new TextView(this.context){
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						
						scrollToEnd();
					}
				};
				item.setText("");
				item.setTextColor(Color.BLACK);

				float edit_textSize = inputField.getTextSize();				
				if (keypadState.editCharReduceRate > 0) {
					item.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((edit_textSize * (100 - keypadState.editCharReduceRate)) / 100) * scaleRate);
				} else {
					item.setTextSize(TypedValue.COMPLEX_UNIT_PX, edit_textSize);
				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int margin = (int) (3 * this.density);
				
				lp.rightMargin = margin;
				item.setLayoutParams(lp);

				cursorLayout.addView(item);
				
				int imgid = context.getResources().getIdentifier("transkey_input_password", DeviceProperty.decode(""), context.getPackageName());
				Drawable img = context.getResources().getDrawable(imgid);
				
				if(passwordImageView!=null){
					passwordImageView.setImageDrawable(img);
					passwordImageView.setFocusable(false);
				}
			
				}
			
			if (keypadState.showCursor) {
				addCursor(cursorLayout, context);
			}
		}
	}
	
	private void deleteLastKey() {
		if (keypadState.inputType != 0
				&& keypadState.inputType != 2
				&& keypadState.inputType != 3 ) {
			handler.removeCallbacks(hideRunnable);
			if (keypadState.showCursor) {
				removeCursorView(cursorLayout);
				
			}
			
			int childcount = cursorLayout.getChildCount();
			if (childcount > 0) {						
				cursorLayout.removeViewAt(childcount - 1);
				if (keypadState.showCursor) {
					addCursor(cursorLayout, context);
					
				}					
				
				scrollToEnd();
			} else if (childcount == 0) {
				if (keypadState.showCursor) {
					addCursor(cursorLayout, context);
					
				}
			}
			
		}else{
			
			handler.removeCallbacks(hideRunnable);
			if (keypadState.showCursor) {
				removeCursorView(cursorLayout);
			}
			int childcount = cursorLayout.getChildCount();
			if (childcount > 0) {						
				cursorLayout.removeViewAt(childcount - 1);
				
				if (keypadState.showCursor)
					addCursor(cursorLayout, context);
				
				scrollToEnd();
			} else if (childcount == 0) {
				if (keypadState.showCursor)
					addCursor(cursorLayout, context);
			}
			
		}
		
		if (keypadState.dummyData.length() > 0) {
			try {
				if (keypadState.blockCount > 1) {

					byte[] nextKeyBytes = new byte[(keypadState.blockCount - 1)
							* 16];
					System.arraycopy(keypadState.keyBytes, 0, nextKeyBytes, 0,
							(keypadState.blockCount - 1)
									* 16);
					keypadState.keyBytes = nextKeyBytes;
					keypadState.blockCount--;
				} else {
					keypadState.keyBytes = null;
					keypadState.blockCount = 0;
				}
			} catch (Exception e) {
				finishWithResult(e.getMessage());	
				
				if (Global.debug) {
					Log.d(DeviceProperty.decode(""), e.getStackTrace().toString());
				}
				return;
			}
			keypadState.dummyData = keypadState.dummyData.substring(0,
					keypadState.dummyData.length() - 1);
		}
		
		if( passwordImageView != null )
			passwordImageView.setImageDrawable(null);
		
	}	

	public void setTransKeyListener(ITransKeyActionListener l) {
		actionListener = l;
	}
	
	public void setOption(String hint, String maxLengthMessage) {
		keypadState.hint = hint;
		keypadState.maxLengthMessage = maxLengthMessage;
		updateHint();
	}
		
	private void addCursor(LinearLayout cursorLayout2, Context ctx) {
		BlinkView bv = new BlinkView(ctx);		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
		bv.setLayoutParams(lp);
		
		cursorLayout2.addView(bv);
		
		int id = context.getResources().getIdentifier(passwordImageResName, DeviceProperty.decode(""), context.getPackageName());
		Drawable drawable = context.getResources().getDrawable(id);
		
		ImageView item = new ImageView(ctx);	
		item.setImageDrawable(drawable);
		
		if (keypadState.editCharReduceRate > 0) {
			int yieldWidth = (int) (((drawable.getIntrinsicWidth() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
			int yieldHeight = (int) (((drawable.getIntrinsicHeight() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
			
			float editHeight = inputField.getHeight();
			if (yieldHeight > editHeight) {
				float ratio = (float)(editHeight * 0.75 / yieldHeight);
				yieldWidth = (int) (ratio * yieldWidth);
				yieldHeight = (int) (ratio * yieldHeight);
			}
			
			item.setLayoutParams(new LinearLayout.LayoutParams(yieldWidth, yieldHeight));
		}
		
		item.setVisibility(View.INVISIBLE);
		cursorLayout2.addView(item);
	}
	
	public byte[] toByteArray(String hexString) {
		int textlen = hexString.length();
		byte[] result = new byte[textlen / 2];
		for (int i = 0, j = 0 ; j < textlen; i++, j += 2) {
			result[i] = (byte)((Character.digit(hexString.charAt(j), 16) << 4) + Character.digit(hexString.charAt(j + 1), 16));
		}
		
		return result;
	}
	
	private void hideAllButtons() {
		int num_childView = buttonLayout.getChildCount();
		for (int childIdx = 0; childIdx < num_childView; childIdx++) {
			buttonLayout.getChildAt(childIdx).setVisibility(View.INVISIBLE);
		}
	}
	
	private void changeKeypadPage() {
		switch(this.keypadView.keypadType) {
		case 5:
			{
				showKeypadType(6);
			}
			break;
		case 6:
			{
				if( this.keypadState.useShiftOption ) {
					if ( !this.shiftActive) {
						this.shiftActive = true;
						showKeypadType(6);
					}
					else {
						this.shiftActive = false;
						showKeypadType(5);						
					}
				}
				else {
					showKeypadType(5);	
				}
			}
			break;
		case 7:
			showKeypadType(8);
			break;
		case 8:			
			{
				if( this.keypadState.useShiftOption ) {
					if( !this.shiftActive ) {
						this.shiftActive = true;
						showKeypadType(8);	
					}
					else {
						this.shiftActive = false;
						showKeypadType(7);
					}
				}
				else {
					showKeypadType(7);					
				}								
			}
			break;
		default:
			break;
		}
	}	
	
	@SuppressLint("NewApi")
	private void slideIn(ViewGroup viewGroup) {
		if (!this.useAnimation || this.useCustomFlag) return;
		AnimationSet set = new AnimationSet(true);
		Animation slideInAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		slideInAnim.setDuration(300);
		
		set.addAnimation(slideInAnim);
		viewGroup.startAnimation(set);
	}	
	
	public void finishTransKey(boolean success) {
		this.shiftActive = false;
		
		if(keypadState.showCursor) {
			removeCursorView(cursorLayout);
		}
		
		updateHint();
		if(success) {
			finishWithResult(null);
		}
		else {
			cancelWithMessage(null);
		}
		
		Utils.setReArrangeKeypad(this.context, true);
	}
	
	@SuppressLint("NewApi")
	public void showKeypad_changeOrientation() {
		if (isShown()) {
			byte[] secureKey = cipher.getSecureKey();
			if (secureKey == null || secureKey.length == 0) {

				cipher.generateSecureKey();
			}

			if (keypadContainer != null)
				keypadContainer.setVisibility(View.VISIBLE);

			showKeypadType(this.keypadType);

			updateHint();
		}
	}
	
	private void readIntentExtras(Intent intent) {
		keypadState = new KeypadSettings();

		int loadEphemeralKey = intent.getIntExtra("mTK_cryptType", 0);
		if ( loadEphemeralKey != 0 && loadEphemeralKey != 1) {
			loadEphemeralKey = 0;
		}
		
		String cryptType = intent.getStringExtra("mTK_cryptAlgorithm");
		if (cryptType == null) {
			cryptType = "SEED";
		}
		cipher = new TransKeyCipher(cryptType);

		extraKey = intent.getByteArrayExtra("");
		if (loadEphemeralKey == 0) {
			cipher.generateSecureKey();
		} else {
			if (this.extraKey != null) {
				byte[] secureKey = null;
				Exception error = null;

				try {
					secureKey = generateKey(this.extraKey);
				} catch (NoSuchAlgorithmException e) {
					error = e;
				} catch (InvalidKeySpecException e) {
					error = e;
				} catch (UnsupportedEncodingException e) {
					error = e;
				} catch (Exception e) {
					error = e;

				}

				if (error != null) {
					if (Global.debug)Log.d(DeviceProperty.decode(""), error.getStackTrace().toString());
				}

				if (secureKey != null) {
					cipher.setSecureKey(secureKey);
				} else {
					cipher.setSecureKey(intent.getByteArrayExtra("mTK_secureKey"));
				}
			}
			else {
				cipher.setSecureKey(intent.getByteArrayExtra("mTK_secureKey"));
			}
		}
		
		int keypadType = intent.getIntExtra("mTK_keypadType", 5);
		
		int inputType = intent.getIntExtra("mTK_inputType", 0);	
		
		int maxLength = intent.getIntExtra("mTK_maxLength", 16);	
		
		int minLength = intent.getIntExtra("mTK_minLength", 0);
		
		String nameLabel = intent.getStringExtra("mTK_label");
		
		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
		
		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
		
		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
		
		boolean sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
		
		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);
		
		this.hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
		
		if (maxLength <= 0) {
			maxLength = 16;
		}
		
		if (minLength < 0) {
			minLength = 0;
		}
		
		if (inputType != 0
		&& inputType != 1
			&& inputType != 2 && inputType != 3
			&& inputType != 4) {
			inputType = 0;
		}
		
		if (nameLabel == null) {
			nameLabel = DeviceProperty.decode("");
		}
		
		int uniqueIdOption = intent.getIntExtra("", 0);

		if (uniqueIdOption != 1) {
			uniqueIdOption = 0;
		}

		String hint = intent.getStringExtra("mTK_setHint");	
		
		int hintTextSize= intent.getIntExtra("mTK_setHintTextSize", 0);			
		
		String maxLengthMessage= intent.getStringExtra("mTK_maxLengthMessage");
		
		String minLengthMessage= intent.getStringExtra("mTK_minLengthMessage");		

		if (hint == null) {
			hint = DeviceProperty.decode("");
		}	
	
		int keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
		int keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
		int keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
		
		keypadMargin = (int) (keypadMargin * density);		
		keypadTopMargin = (int) (keypadTopMargin * density);
		keypadHighestTopMargin = (int) (keypadHighestTopMargin * density);
		
		int editCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40); 
		if (editCharReduceRate < 30 || editCharReduceRate > 100) {
			editCharReduceRate = 30;
		}	

		float dPi = context.getResources().getDisplayMetrics().density;
		
		boolean playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
		
		int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
		int leftRightMargin = intent.getIntExtra("mTK_LeftRightMargin", 0);
		boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
		boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
		
		this.useCustomFlag = intent.getBooleanExtra("", false);
		
		int language = intent.getIntExtra("mTK_Language", 0);
		
		boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
		
		this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
		
		this.useAnimation = intent.getBooleanExtra("mTK_Use_Keypad_Animation", false);

		this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
		
		this.numpadUseCancel = intent.getBooleanExtra("mTK_NumpadUseCancelBtn", false);
		
		this.alertTitle = intent.getStringExtra("mTK_alertdialog_title");
		
		keypadState.keypadType = keypadType;
		keypadState.inputType = inputType;		
		keypadState.nameText = nameLabel;
		
		keypadState.currentKeypadType = keypadType;
		keypadState.maxLength = maxLength;
		keypadState.minLength = minLength;
		keypadState.uniqueIdOption = uniqueIdOption;
		
		keypadState.disableSymbol = disableSymbol;
		keypadState.disableSpace = disableSpace;
		
		keypadState.sequentialKey = sequentialKey;
		
		keypadState.hint = hint;
		keypadState.hintTextSize = hintTextSize;
		
		keypadState.maxLengthMessage = maxLengthMessage;
		keypadState.minLengthMessage = minLengthMessage;
		
		keypadState.keypadMargin = keypadMargin;
		keypadState.keypadTopMargin = keypadTopMargin;	
		keypadState.keypadHighestTopMargin = keypadHighestTopMargin;
		
		keypadState.editCharReduceRate = editCharReduceRate;
		
		keypadState.showCursor = showCursor;
		
		keypadState.disableSymbolMessage = disableSymbolMessage;
		
		keypadState.playResButtonSound = playResButtonSound;
		keypadState.buttonEventListenerType = buttonEventListenerType;
		
		keypadState.leftRightMargin = leftRightMargin;
		keypadState.useTalkBack = useTalkBack;
		keypadState.supportSpeakPassword = supportSpeakPassword;
		
		keypadState.useShiftOption = useShiftOption;		
		
		keypadState.language = language;
		keypadState.useClearButton = useClearButton;
		keypadState.alertDialogTitle = this.alertTitle;
		
		this.keypadMargin = keypadState.keypadMargin;
		this.keypadTopMargin = keypadState.keypadTopMargin;		
		this.keypadHighestTopMargin = keypadState.keypadHighestTopMargin;
		
		this.useTalkBack = keypadState.useTalkBack;
		
		this.showClearButton = keypadState.useClearButton;
		
		this.speakPassword = keypadState.supportSpeakPassword;
		
		if( clearButton != null ) {
			clearButton.setOnClickListener(this);			
		}		
		
		if( !this.showClearButton ) {
			if (clearButton != null) {
				clearButton.setVisibility(View.GONE);
			}
			
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
			mp.setMargins(px,0,px,0);
		}
		
		ClearAllData();	
		
		if (keypadState.hintTextSize > 0) {
			inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, keypadState.hintTextSize);
		}
		
		Editable efd = inputField.getText();		
		int efdLength = efd.length();
		if (efdLength > 0) {
			efd.delete(0, efdLength);
			}		
		
		if (keypadState.dummyData.length() > 0) {
			if (keypadState.inputType == 0
					|| keypadState.inputType == 2
					|| keypadState.inputType == 4
					|| keypadState.inputType == 3) {
				renderEntered();
			} else {
				restoreMasks();
			}
		}

		if (keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}
		
		if (keypadContainer != null) {
			keypadContainer.setVisibility(View.INVISIBLE);
		}
		
		if (keypadState.playResButtonSound) {
			loadSound(context);
		}		
	}
	
	public void ClearAllData(){
		
		if (cursorLayout.getChildCount() > 0) {
			cursorLayout.removeAllViews();
			}		
		
		keypadState.keyBytes = null;
		keypadState.blockCount = 0;
		
		keypadState.dummyData = "";
		
		updateHint();			
	}
	
	private void scrollToEnd() {	
		scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	}	
	
	private void playSoundIfEnabled(BalloonKeyView view) {
		if (keypadState.playResButtonSound) {
			if (Global.debug)Log.d(DeviceProperty.decode(""), DeviceProperty.decode(""));
				
			if (this.soundId != 0) {
				
				soundPool.play(this.soundId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}	
	
	@SuppressLint("NewApi")
	public void showKeypad(int keyType) {
		keypadType = keyType;
		
		byte[] secureKey = cipher.getSecureKey();
		
		if (secureKey == null || secureKey.length == 0) {

			cipher.generateSecureKey();
		}
		
		slideIn(keypadContainer);
		
		if (keypadContainer!=null)
			keypadContainer.setVisibility(View.VISIBLE);
		
		if (keypadView!=null)	
			keypadView.setVisibility(View.VISIBLE);
		
		ClearAllData();
		showKeypadType(keyType);
		
		resumeCursor();
		
		updateHint();
	}

	private void refreshCursor() {
		boolean b_restore = false;
		if (keypadState.inputType == 2
				|| keypadState.inputType == 3
				|| keypadState.inputType == 4) {

			if(keypadState.showCursor)
				b_restore = removeCursorView(cursorLayout);
			
			int cnt = cursorLayout.getChildCount();
			if (cnt > 0) {
				if (keypadState.inputType == 4) {
					if (cnt >= 1) {
						cursorLayout.removeViewAt(cnt - 1);
					}
				} else {
					cursorLayout.removeViewAt(cnt - 1);
				}
				
				int imgid = context.getResources().getIdentifier(passwordImageResName, DeviceProperty.decode(""), context.getPackageName());
				Drawable img = context.getResources().getDrawable(imgid);
				
				ImageView item = new ImageView(this.context){
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						
						scrollToEnd();
					}
				};
				
				if (keypadState.editCharReduceRate > 0) {
					int yieldWidth = (int) (((img.getIntrinsicWidth() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
					int yieldHeight = (int) (((img.getIntrinsicHeight() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
					
					float editHeight = inputField.getHeight();
					if (yieldHeight > editHeight) {
						float ratio = (float)(editHeight * 0.75 / yieldHeight);
						yieldWidth = (int) (ratio * yieldWidth);
						yieldHeight = (int) (ratio * yieldHeight);
					}
					
					item.setLayoutParams(new LinearLayout.LayoutParams(yieldWidth, yieldHeight));
				}
				
				if (android.os.Build.VERSION.SDK_INT <= 3 ) {
					LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					llParams.topMargin = 7;
					item.setLayoutParams(llParams);
				}
				
				item.setImageDrawable(img);
				
				if (keypadState.inputType == 4) {
					if (cnt >= 1) {
						cursorLayout.addView(item, cnt - 1);
					}
				} else {
					cursorLayout.addView(item);
				}								
				
				if (keypadState.showCursor && b_restore) {
					addCursor(cursorLayout, context);
				}
		}
		}
		
		hideAllButtons();
	}
	
	public String getCipherDataExWithPadding() {
		StringBuffer result = new StringBuffer();
		
		if (keypadState.dummyData.length() > 0) {
			StringBuffer strPlain = new StringBuffer();
			strPlain.append(TransKeyCipher.asHexString(keypadState.keyBytes));
			byte[] key = cipher.getSecureKey();
			
			if (keypadState.blockCount > 0 && keypadState.blockCount < keypadState.maxLength) {
				int pad = keypadState.maxLength - keypadState.blockCount;
				for (int i = 0; i < pad; i++) {
					byte[] dummyBuf;
					dummyBuf = new byte[16];					
					dummyBuf[0] = 0;
					dummyBuf[1] = 0;
					try {
						SecureRandom random = SecureRandom.getInstance(DeviceProperty.decode(""));
						byte[] randomBits = new byte[14];						
						random.nextBytes(randomBits);
	
						System.arraycopy(randomBits, 0, dummyBuf, 2, randomBits.length);
						
					} catch (NoSuchAlgorithmException e) {
						SecureRandom random = new SecureRandom();
						byte[] randomBits = new byte[14];
						random.nextBytes(randomBits);
						System.arraycopy(randomBits, 0, dummyBuf, 2, randomBits.length);
						e.printStackTrace();
					}
					
					String dummyStr = Utils.byteArrayToHex(cipher.encryptData(dummyBuf, 16));
					strPlain.append(dummyStr);
				}
			}

			byte[] checkSum = CryptoUtils.hmac(strPlain.toString().toLowerCase(), key, 16);
			String chkSumValue = TransKeyCipher.asHexString(checkSum);
			
			result.append(chkSumValue).append(strPlain);
		}
		
		if (result != null) {
			return result.toString();
		}
		return null;
	}

	private void updateSpaceKey() {
		if (keypadView != null) {
			if (keypadState != null) {							
				if (keypadView.keypadType != 4 && keypadState.maxLength == keypadState.blockCount) {
					BalloonKeyView spaceKey = keypadView.getSpaceKey();
					if (spaceKey != null) {
						spaceKey.setClickable(false);
					}						
				} else {
					BalloonKeyView spaceKey = keypadView.getSpaceKey();
					if (spaceKey != null) {
						spaceKey.setClickable(true);
					}
				}
			}
		}		
	}
	
	public byte[] getSecureKey() {
		return cipher.getSecureKey();
	}
	
	public String getCipherData() {
		String result = null;
		if (keypadState.dummyData.length() > 0) {
			result = TransKeyCipher.asHexString(keypadState.keyBytes);
		}
		
		return result;
	}
	
	public void setSecureKey(byte[] key) {
		cipher.setSecureKey(key);
	}
	
	public void BackSpace() {
		deleteLastKey();
		
		if( exListener != null ) {
			currentIdx--;
			exListener.input(1);
		}
	}	
	
	private void renderEntered() {
		byte[] buf = new byte[16];
		
		if (keypadState.blockCount > 0) {
			for (int i = 0; i < keypadState.blockCount; i++) {
				Drawable img = null;
				
				// Masking input types show only the last key as its own image
				if ((keypadState.inputType != 2 && keypadState.inputType != 3) || i == (keypadState.blockCount - 1)) {
					System.arraycopy(keypadState.keyBytes, i * 16, buf, 0, 16);
					byte[] decBuf = cipher.decryptData(buf, 16);
					int keypadType = decBuf[0] - 1;
					int keyCode = decBuf[1] - 1; 				
					
					int code = 0;
					switch (keypadType) {
					case 4:
						code = KeypadView.codesType4[keyCode];
						break;
					case 5:
						code = KeypadView.codesType5[keyCode];
						break;
					case 6:
						code = KeypadView.codesType6[keyCode];
						break;
					case 7:
						code = KeypadView.codesType7[keyCode];
						break;
					case 8:
						code = KeypadView.codesType8[keyCode];
						break;
					case 9:
						code = KeypadView.codesType9[keyCode];
						break;
					default:
						break;
					}

					char chCode = (char) TransKeyCipher.DEC_WORD(code);

					if (Character.isLowerCase(chCode) == true) {
						this.currentKeyName = imageNamePrefixes[0] + (chCode - 'a');					
					}
					else if (Character.isUpperCase(chCode) == true) {
						this.currentKeyName = imageNamePrefixes[1] + (chCode - 'A');					
					}
					else if (Character.isDigit(chCode) == true) {
						this.currentKeyName = imageNamePrefixes[2] + keyCode;
					}
					else if (Character.isWhitespace(chCode) == true) {
						this.currentKeyName = DeviceProperty.decode("");
					}
					else {
						if (keyCode >= 10 && keyCode < 21) {						
							this.currentKeyName = imageNamePrefixes[2] + keyCode;						
						}
						else {						
							this.currentKeyName  = imageNamePrefixes[3] + (keyCode < 21 ? keyCode : (keyCode - 11)); 
						}
					}

					int imgid = context.getResources().getIdentifier(this.currentKeyName, DeviceProperty.decode(""), context.getPackageName());
					img = context.getResources().getDrawable(imgid);
				} else {
					int imgid = context.getResources().getIdentifier(passwordImageResName, DeviceProperty.decode(""), context.getPackageName());
					img = context.getResources().getDrawable(imgid);
				}
				
				ImageView item = new ImageView(this.context){
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						
						scrollToEnd();
					}
				};
				
				if (android.os.Build.VERSION.SDK_INT <= 3 ) {
					LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					llParams.topMargin = 7;
					item.setLayoutParams(llParams);
				}
				
				if (keypadState.editCharReduceRate > 0) {
					int yieldWidth = (int) (((img.getIntrinsicWidth() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
					int yieldHeight = (int) (((img.getIntrinsicHeight() * (100 - keypadState.editCharReduceRate)) / 100.0f)  * scaleRate);
					item.setLayoutParams(new LinearLayout.LayoutParams(yieldWidth, yieldHeight));
				}
				
				item.setImageDrawable(img);
				
				cursorLayout.addView(item);
				
				if(passwordImageView!=null){
					int passwordImage = context.getResources().getIdentifier(imagePrefix+this.currentKeyName, DeviceProperty.decode(""), context.getPackageName());
					Drawable passwordDrawable = context.getResources().getDrawable(passwordImage);					
					
					passwordImageView.setImageDrawable(passwordDrawable);
					passwordImageView.setFocusable(false);
				}				
			}
		}					
	}	
	
	public void init(Intent intent, FrameLayout keypadContainer,
			EditText inputField, HorizontalScrollView scrollView,
			LinearLayout cursorLayout, ImageButton buttonClear,
			RelativeLayout keypadButtonLayout) {
		this.keypadContainer = keypadContainer;
		this.inputField = inputField;
		this.cursorLayout = cursorLayout;
		this.cursorLayout.setContentDescription(DeviceProperty.decode(""));
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(DeviceProperty.decode(""));
		this.buttonLayout = keypadButtonLayout;
		this.clearButton = buttonClear;
		readIntentExtras(intent);
		if (preventCapture) {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		
	}
}
