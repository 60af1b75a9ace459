package com.brirario.tabbycat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.AppLinkData;
import com.brirario.bendostum.R;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

public class GameActivity extends Activity
{
	/**
	 * The running activity, assigned in onCreate and onResume; static helpers dereference it
	 * without a null check unless stated.
	 */
	static GameActivity I;
	/**
	 * Filled once in onCreate and read by getDPI, so getDPI called before onCreate would hit a
	 * null.
	 */
	static DisplayMetrics displayMetrics;
	
	EditText inputText;
	GameView gameView;
	
	RelativeLayout     rootContainer;
	private TextWatcher editTextTextWatcher;
	/**
	 * When true, onBackPressed sends the press to native code instead of letting the activity
	 * handle it; set through the static catchBackButton.
	 */
	boolean     catchBackButton;
	boolean     ignoreTextReset;
	
	/**
	 * True between onCreate/onResume and onPause; read through isActive.
	 */
	private boolean active = false;
	private boolean bringToFrontOnShake = false;
	
	Dialog loadingDialog;
	
	AssetManager  mAssets;
	
	Handler       handler;
	boolean       firstResume;
	/**
	 * Guards loadingDialog so that a show and a hide posted close together cannot both see a null
	 * or non-null dialog at the same moment.
	 */
	final Object  loadingDialogLock = new Object();
	/**
	 * Volatile because it is written by throwException and read by postAsyncEvent, which may run
	 * on different threads; when true, queued events are pushed to gameView.processBackground.
	 */
	volatile boolean paused;
	
	private ServiceConnection shakeListenerConnection;
	/**
	 * Name of the private SharedPreferences file that getSharedPreferences, clearStorage,
	 * loadStorage and saveStorage all share.
	 */
	private static final String STORAGE_FILE = "digiplayPrefs";
	/**
	 * Static, so it outlives a single activity instance; showLoadingDialog replaces it and
	 * onDestroy dismisses whatever is still referenced.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Tracks the keyboard state last requested by setKeyboard, setKeyboardActivity or
	 * toggleKeyboard, not what the system actually shows.
	 */
	static boolean isKeyboardOpen = false;
	
	public static ExecutorService threadPool = Executors.newCachedThreadPool();
	
	private ShakeListener shakeListener;
    /**
     * Raw display size in pixels from Display.getSize, written near the end of onCreate; zero
     * until then.
     */
    public static int deviceScreenWidth = 0;
    public static int deviceScreenHeight = 0;
    /**
     * Set only after every init call in onCreate has run, so onDestroy skips haxeOnDestroy if
     * creation stopped earlier.
     */
    public boolean appLaunched = false;
	
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		
		I = this;
		active = true;
		
		Log.i("SplashScreen", "Setting loading screen true, onCreate");
		// The loading screen is shown only when GameView.I is null; setLoadingScreen(false) in
		// onDestroy removes it again.
		if (GameView.I == null) //if gameview is not created, this is the first entrance.
			setLoadingScreen(true);
			
		List<Kit> fabricKits = new ArrayList<Kit>();
		// initialize facebook sdk lib
		Facebook.init(this, state);
		
		initialize();
			
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// The deferred link arrives on a callback; handleAppLinkData ignores a null result and
		// stores the target URI as the referrer.
		AppLinkData.fetchDeferredAppLinkData(I, 
			new AppLinkData.CompletionHandler() {
				@Override
				public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
					GameActivity.this.handleAppLinkData(appLinkData);
				}
			}
		);
		
		//Get shake event
		startService(new Intent(this, ShakeListener.class));
		// The service is started explicitly above because bindService is called with flags 0,
		// which does not create the service itself; on connection, any shake events it holds are
		// checked.
		shakeListenerConnection = new ServiceConnection() {
        	
        	public void onServiceConnected(ComponentName className, IBinder binder)
        	{
        		ShakeListener.ShakeListenerBinder b = (ShakeListener.ShakeListenerBinder) binder;
        		ShakeListener sl = b.getService();
        		sl.checkPendingEvents();
        	}
        	
        	public void onServiceDisconnected(ComponentName className)
        	{
        	}
    	};
    	
    	bindService(new Intent(this, ShakeListener.class), shakeListenerConnection, 0);

		// These helpers are given the activity, and some are given the hidden input field, before
		// any of them is used by native code.
		VoiceInput.init(this);
		SoftKeyboard.init(this, inputText);
		Camera.init(this);
		MapsHelper.init(this);
		Foursquare.init(this);
		ClipboardManager clipboard = (ClipboardManager)I.getSystemService(Context.CLIPBOARD_SERVICE);
		Clipboard.setClipboardManager(clipboard);
		AndroidUtils.init(this);
		MediaStoreHelper.init(this);
		DatePickerDialogHelper.init(this);
        ConcurrencyUtils.init(this, gameView);
        // Display.getSize returns the display's usable size in pixels, which can exclude system
        // decorations.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        deviceScreenWidth = size.x;
        deviceScreenHeight = size.y;
        appLaunched = true;
		
		//Fabric API
		fabricKits.add(Twitter.init(this));
		fabricKits.add(new Crashlytics());
		fabricKits.add(new CrashlyticsNdk());
		
    	Fabric.with(this, fabricKits.toArray(new Kit[0]));
    	
    	// Add user identifier
    	Crashlytics.setUserIdentifier(getDeviceId_2());
	}
	
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Static entry for native code; the call does nothing before any activity has set I.
	 */
	public static void setBringToFrontOnShake(boolean bringFront) {
		if (I != null)
			I.bringToFrontOnShake = bringFront;
	}

	public boolean getBringToFrontOnShake() {
		return bringToFrontOnShake;
	}

	/**
	 * The target URI is passed on as a plain string to ReferrerReceiver, which getInstallSource
	 * later reads back.
	 */
	private void handleAppLinkData(AppLinkData appLinkData) {
		if (appLinkData != null){
			Uri newUri = appLinkData.getTargetUri();
			String newString = newUri.toString();
			ReferrerReceiver.setReferrer(I, newString);
		}
	}
	
	public void finish()
	{
		Log.w("GameActivity", "finishing...");
		
		super.finish();
	}
	
	public TextWatcher getEditTextTextWatcher()
	{
		return editTextTextWatcher;
	}
	
	/**
	 * Builds the whole view tree and must run before setContentView is needed. inputText is added
	 * first and gameView second, so in the RelativeLayout the game view is drawn above the
	 * zero-height field that receives keyboard input.
	 */
	public void initialize()
	{
		mAssets = getAssets();
		
		gameView = new GameView(this);
		
		handler = new Handler();
		
		// requestWindowFeature throws if called after content has been set, so any failure is
		// swallowed rather than stopping creation.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {}
		
		rootContainer = new RelativeLayout(this);
		
		inputText = new EditText(this);
		inputText.setText("");
		inputText.setMinLines(1);
		inputText.setMaxLines(1);
		inputText.setFocusable(true);
		inputText.setHeight(0);
		
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editor in
		// landscape, so the game stays visible while typing.
		inputText.setImeOptions(inputText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		rootContainer.addView(inputText);
		
		inputText.addTextChangedListener(editTextTextWatcher = new TextWatcher()
		{
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
				// Returns early when ignoreTextReset is set; the method does nothing else.
				if (ignoreTextReset) {
					return;
				}
				
			}
			
			// Text changes are snapshotted with toString here because the CharSequence is the live
			// buffer and may change before the queued event runs on the game side.
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{

				int cursor = inputText.getSelectionStart();
				Log.i("GameActivity.Keyboard", "Cursor is " + cursor);

				// Convert the UTF-16 cursor offset into a code point index.
				int cursorPos = 0;
				final String str = s.toString();
				// Walks code points up to the UTF-16 cursor. For "a😀b" with the cursor after the
				// emoji, getSelectionStart gives 3; the loop passes 'a' (offset 1, count 1) and
				// the surrogate pair (offset 3, count 2), so native code receives 2.
				for (int offset = 0; offset < cursor; ) {
					int codepoint = str.codePointAt(offset);
					offset += Character.charCount(codepoint);
					cursorPos++;
				}
				final int textCursor = cursorPos;

				postAsyncEvent(new AsyncEvent() {
					public void handleAsync()
					{
						GameActivity.onTextChanged(str, start, before, count, textCursor);
					}
				});
			}
			
			public void afterTextChanged(final Editable s)
			{
			}
		});
		
        inputText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Only key-down actions are forwarded; key-up events are dropped.
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
            		int code = keyCode;
            		// Remap backspace.
            		if (code == KeyEvent.KEYCODE_DEL) code = 8;
            		postKeyEvent(code);

                }

                // Returning false lets the EditText still process the key, so deletions also reach
                // onTextChanged.
                return false;
            }
        });
		
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				
				// Only the Done action is consumed; returning false for any other action leaves it
				// to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{					
					postAsyncEvent(new AsyncEvent()
					{
						public void handleAsync()
						{
							// Event 2 with value 1 is what native code receives when the
							// keyboard's Done action fires.
							haxeOnKeyboard(2, 1);
						}
					});
					
					handled = true;
				}
				
				return handled;
			}
		});
		
		rootContainer.addView(gameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Keeps the keyboard from opening by itself when the window gains focus; it opens only
		// through setKeyboard and the related helpers.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(rootContainer);
	}
	
	/**
	 * Wraps a key code in an AsyncEvent so native code gets it as keyboard event 1, queued in
	 * order with text changes.
	 */
	void postKeyEvent(int code) {
		postAsyncEvent(new AsyncEvent()
        {
			public void handleAsync()
			{
				haxeOnKeyboard(1, code);
			}
		});
	}

	protected FrameLayout.LayoutParams createLayoutParams()
	{
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		
		return layoutParams;
	}
	
	public int getVersion()
	{
		// Parses the legacy string form of the SDK level, so the result equals
		// Build.VERSION.SDK_INT.
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	/**
	 * Uses reflection so the call compiles against APIs older than Honeycomb; it sets the UI
	 * visibility to 0 and then to 1, and any reflection failure is ignored.
	 */
	protected void hideStatusBar()
	{
		if (getVersion() >= Build.VERSION_CODES.HONEYCOMB)
		{
			View rootView = getWindow().getDecorView ();
			
			try
			{
				Method m = View.class.getMethod("setSystemUiVisibility", new Class[] { Integer.TYPE });
				m.invoke(rootView, new Object[] { Integer.valueOf(0) });
				m.invoke(rootView, new Object[] { Integer.valueOf(1) });
			}
			catch (Exception localException) {}
		}
	}
	
	protected void onPause()
	{
		super.onPause();
		
		try {
			// Any failure while hiding the keyboard is ignored so that sound and the game view are
			// still paused below.
			setKeyboard(false);
		} catch (Exception e) {
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Sound.onPause();
		gameView.onPause();
		active = false;
	}
	
	protected void onResume()
	{
		super.onResume();

		I = this;
		active = true;

		Sound.onResume();
		gameView.onResume();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
	}

	protected void onDestroy()
	{
		// haxeOnDestroy is called only if onCreate ran to completion.
		if (appLaunched)
			haxeOnDestroy();

		Log.i("GameActivity", "--- onDestroy");
		//Release shake listener
		unbindService(shakeListenerConnection);
		// setLoadingScreen only posts its work to the UI thread, so the dialog is removed after
		// this method returns.
		setLoadingScreen(false);//Just in case, make sure that loading screen removed.
		// The loading dialog's window goes with this activity.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	void checkNotificationId(Intent intent) {
    }

	@Override
	public void onNewIntent(Intent intent) {
		try {
            checkNotificationId(intent);
		} catch (Exception e) {}
	}

	public static GameActivity getInstance() {
		return I;
	}

	/**
	 * Appends under the queue's own lock because the queue is read on another thread. With no
	 * gameView the event is dropped; when paused is set, processBackground is called right after
	 * the append.
	 */
	public void postAsyncEvent(AsyncEvent event) {
		if (gameView != null) {
			synchronized (gameView.asyncEvents) {
				gameView.asyncEvents.add(event);
			}
			if (paused) {
				gameView.processBackground();
			}
		}
	}

	public static boolean hasPreserveContext() {
		return getInstance().gameView.hasPreserveContext;
	}

	/**
	 * Picks the first public method whose name matches, ignoring parameter types, so overloads
	 * cannot be told apart. Any reflection error or a missing method gives null, the same result
	 * as a method that returns null.
	 */
	private static Object CallMethod( Class clazz, String method_name, Object[] params, Object o )
	{
	   try
	   {
	      Method methods[] = clazz.getMethods(), method = null;

	      for( int n = 0; n < methods.length; n++ )
	      {
	         if( methods[ n ].getName().equals( method_name ) )
	         {
	            method = methods[ n ];
	            break;
	         }
	      }

	      if ( method != null )
	         return method.invoke( o, params );
	   }
	   catch( Exception e )
	   {
	   }

	   // Return no result
	   return null;
	}


	public void onStart()
	{
		super.onStart();
		// The Facebook helper may not exist yet, so each forwarding call is guarded by a null
		// check.
		if(Facebook.I != null)
			Facebook.I.onStart();
		LocationService.onStart();

	}

	public void onStop()
	{
		super.onStop();
		if(Facebook.I != null)
			Facebook.I.onStop();
		LocationService.onStop();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Whatever key was pressed send just that to SoftKeyboard in case it's a special key so it can be handled
		SoftKeyboard.onKey(keyCode, event.getUnicodeChar(event.getMetaState()));
		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("GameActivity", "onActivityResult, requestCode: "+requestCode);
		// The forwarding runs inside a Runnable given to gameView.queueEvent rather than directly
		// here. Every helper receives every result, and the request code is the only thing that
		// tells them apart.
		gameView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (Facebook.I != null) {
					Facebook.I.onActivityResult(requestCode, resultCode, data);
				}
				Twitter.onActivityResult(requestCode, resultCode, data);
				GooglePlus.onActivityResult(requestCode, resultCode, data);
				Camera.onActivityResult(requestCode, resultCode, data);
				MapsHelper.onActivityResult(requestCode, resultCode, data);
				Foursquare.onActivityResult(requestCode, resultCode, data);
				MediaStoreHelper.onActivityResult(requestCode, resultCode, data);
				VoiceInput.onActivityResult(requestCode, resultCode, data);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		AndroidUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (Facebook.I != null) {
			Facebook.I.onSaveInstanceState(state);
		}
	}

	public void onBackPressed() {
		System.out.println("---back pressed ---");
		// With catching on, the press goes only to native code and the activity is not finished.
		if (catchBackButton){
			postAsyncEvent(new AsyncEvent()
			{
				public void handleAsync()
				{
					haxeOnBackPressed();
				}
			});
		}
		else
			super.onBackPressed();
	}

	static InputStream getAssetStream(String inID) throws IOException
	{
		// ACCESS_BUFFER asks the asset manager to load the asset for fast whole reads.
		return getInstance().mAssets.open(inID, AssetManager.ACCESS_BUFFER);
	}
	
	static AssetFileDescriptor getAssetFileDescriptor(String inFileName) throws Exception
	{
		return getInstance().mAssets.openFd(inFileName);
	}
	
	/**
	 * Reads the whole asset into one array sized by available(); returns null when the asset
	 * cannot be opened or read.
	 */
	public static byte[] getResource(String inResource)
	{
		byte[] result;
		
		try
		{
			InputStream inputStream = getAssetStream(inResource);
			
			result = new byte[inputStream.available()];
			inputStream.read(result);
			inputStream.close();
		}
		catch (IOException e)
		{
			Log.e("GameActivity", "getResource:" + e.toString());
			
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns the smallest power of two not below the input, starting from 1. For 300: 1, 2, 4 ...
	 * 256, 512, giving 512. Inputs of 0 and 1 both give 1, and 512 gives 512.
	 */
	static int Pow2Size (int inDim)
	{
		int dim = 1;
		while (dim < inDim)
			dim *= 2;
		
		return dim;
	}
	
	/**
	 * Cached result of supportsNPOT: -1 not yet checked, 0 unsupported, 1 supported.
	 */
	static int npotExtension = -1;
	
	/**
	 * Reads the GL extension string once and caches the answer; if the query throws, the result is
	 * 0 and is cached like a real answer, so later calls do not retry.
	 */
	static boolean supportsNPOT()
	{
		if (npotExtension == -1)
		{
			try
			{
				String extensionList = GameView.gl.glGetString(GL10.GL_EXTENSIONS);
				System.out.println ("OPENGL: " + extensionList);
				if ((extensionList.indexOf ("GL_ARB_texture_non_power_of_two") != -1) || (extensionList.indexOf ("GL_OES_texture_npot") != -1))
				{
					npotExtension = 1;
				}
				else
				{
					npotExtension = 0;
				}
				System.out.println ("OPENGL: npot support=" + npotExtension);
			}
			catch (Exception e)
			{
				npotExtension = 0;
				e.printStackTrace();
			}
		}
		
		return npotExtension == 1;
	}
	
	/**
	 * One options object is shared by loadTexture and decodeTexture; both set ARGB_8888 and
	 * inPurgeable on it before every decode.
	 */
	static BitmapFactory.Options factoryOpts = new BitmapFactory.Options();

	/**
	 * Set by the first throwException call so that a single report and dialog are produced.
	 */
	static boolean crashAlreadyCaught = false;
	
	/**
	 * Native callback that gives the loaded texture handle plus the bitmap size and the allocated
	 * size; a handle of 0 with zero sizes means the load failed.
	 */
	static native void haxeCompleteTexture (int inTexture, int inHandle, int inW, int inH, int inPotW, int inPotH);
	
	/**
	 * Allocates storage at the padded size with no data, then copies the bitmap into the top-left
	 * corner. Without NPOT support, a 300x200 bitmap gets a 512x256 texture and native code
	 * receives w=300, h=200, potW=512, potH=256.
	 */
	static void completeLoadTexture (int inTexture, Bitmap bmp)
	{
		if (bmp == null)
		{
			haxeCompleteTexture (inTexture, 0, 0, 0, 0, 0);
		}
		else
		{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			
			int w_pot = supportsNPOT() ? w : Pow2Size (w);
			int h_pot = supportsNPOT() ? h : Pow2Size (h);
		
			GL10 gl = GameView.gl;
			
			int tex[] = new int [1];
			gl.glGenTextures (1, tex, 0);
			int handle = tex[0];			
			
			if (handle != 0) 
			{				
				gl.glBindTexture (GL10.GL_TEXTURE_2D, handle);
				gl.glTexImage2D (GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w_pot, h_pot, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
				
				// An unpack alignment of 1 means rows are read with no padding between them,
				// whatever the bitmap width.
				gl.glPixelStorei (GL10.GL_UNPACK_ALIGNMENT, 1);
				
				GLUtils.texSubImage2D (GL10.GL_TEXTURE_2D, 0, 0, 0, bmp); 
					
				gl.glFlush();
			}
			
			// Called even when glGenTextures returned 0, so native code always gets an answer for
			// this texture id.
			haxeCompleteTexture(inTexture, handle, w, h, w_pot, h_pot);
		}
	}
	
	public static void loadTexture(final int inTexture, final String inPath)
	{
		if (inPath == null || inPath.startsWith("http://") || inPath.startsWith("https://"))
			return;
		
		System.out.println("******************** " + inPath);

				InputStream stream = null;
				Bitmap 		bmp    = null;
				
				try
				{
					stream = getAssetStream(inPath);

					if (stream != null)
					{
						factoryOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
						factoryOpts.inPurgeable = true;
						bmp = BitmapFactory.decodeStream(stream, null, factoryOpts);
						completeLoadTexture (inTexture, bmp);
					}
				}
				catch (Exception ex)
				{
					// A failed open or decode still completes the texture, with a null bitmap,
					// which reports a handle of 0.
					completeLoadTexture (inTexture, null);
				}
				finally
				{
					if (stream != null)
					{
						try { stream.close(); } catch (Exception ex2) {}
					}
					
					if (bmp != null)
						bmp.recycle(); 
				}
	}

	/**
	 * Same decode and upload path as loadTexture, but from bytes in memory; a null array reports a
	 * failed load right away.
	 */
	public static void decodeTexture(final int inTexture, final byte[] inImage)
	{
		if (inImage == null)
		{
			completeLoadTexture (inTexture, null);
		}
		else
		{
			
			Bitmap bmp = null;
			
			try
			{
				factoryOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				factoryOpts.inPurgeable = true;
				bmp = BitmapFactory.decodeStream (new ByteArrayInputStream (inImage), null, factoryOpts);
				completeLoadTexture (inTexture, bmp);
			}
			catch (Exception ex)
			{
				completeLoadTexture (inTexture, null);
			}
			finally
			{
				if (bmp != null)
					bmp.recycle();
			}
			
		}
	}

	/**
	 * The headers flag is accepted but not passed to HttpRequest.
	 */
	public static int createHttp(final int inId, final String inURL, final String inMethod, final boolean headers, final byte[] inData)
	{
		return HttpRequest.createRequest(inId, inURL, inMethod, inData);
	}
	
	public static void closeHttp(int inClient)
	{
		HttpRequest.closeRequest(inClient);
	}
	
	public static void createSocket(final int inId, final String inHost, final int inPort)
	{
		// Each socket is created with the id native code chose; closeSocket and writeSocket find
		// it again through TCPSocket.getByThiz.
		TCPSocket socket = new TCPSocket(inId);
		socket.connect(inHost, inPort);
	}
	
	public static void closeSocket(final int inId)
	{
		// An unknown id gives null, and the call then does nothing.
		TCPSocket socket = TCPSocket.getByThiz(inId);

		if (socket != null)
			socket.close();
	}
	
	public static void writeSocket(final int inId, final byte[] inData, final int inBytes, final boolean inClose)
	{
		TCPSocket socket = TCPSocket.getByThiz(inId);
		
		if (socket != null)
			socket.write(inData, inBytes, inClose);
	}
	
	/**
	 * Returns 0 with no connection or no ConnectivityManager, 2 when the active network is Wi-Fi,
	 * and 1 for any other connected or connecting network, such as mobile data.
	 */
	public static int getInternetConnectionState()
	{
        boolean connected;
        int networkState = 0;

        ConnectivityManager connectivity = (ConnectivityManager) I.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
        	connected = false;
        else {

			NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting())
				connected = true;
			else
				connected = false;

			if (connected)
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
					networkState = 2;
				else
					networkState = 1;
			else
				networkState = 0;
		}

        return (connected ? networkState : 0);
	}
	
	public static int loadSound(String inFilePath)
	{
		return Sound.load(inFilePath);
	}
	
	public static int playSound(int inHandle)
	{
		return Sound.play(inHandle);
	}
	
	public static void setMusicVolume(double inVolume)
	{
		Sound.setMusicVolume(inVolume);
	}
	
	public static void stopSound(int inHandle)
	{
		Sound.stop(inHandle);
	}
	
	public static void playMusic(String inFilePath, boolean inLoop)
	{
		Sound.playMusic(inFilePath, inLoop);
	}
	
	public static void stopMusic()
	{
		Sound.stopMusic();
	}
	
	/**
	 * Any failure, such as no vibrator service, is swallowed, so the call simply does nothing.
	 */
	public static void vibrate(int millis){
		Vibrator v;
		try {
			v = (Vibrator) I.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(millis);
		} catch (Exception e) {}
	}

	public static SharedPreferences getSharedPreferences(){
		return I.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Writes an empty string rather than removing the key, so loadStorage cannot tell a cleared
	 * key from one never saved; both give "".
	 */
	public static void clearStorage(String inId){
		SharedPreferences settings = I.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString(inId, "");
		// commit writes synchronously and blocks the calling thread until the preferences are
		// stored.
		prefEditor.commit();
	}
	
	public static String loadStorage(String inId){
		SharedPreferences settings = I.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
		return settings.getString(inId, "");
	}

	public static void saveStorage(String inId, String inPreference){
		SharedPreferences settings;
		SharedPreferences.Editor prefEditor;

		settings = I.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);

		prefEditor = settings.edit();
		prefEditor.putString(inId, inPreference);
		prefEditor.commit();
	}
	
	/**
	 * Returns null if reading the referrer throws.
	 */
	public static String getInstallSource(){
		String temp = null;
		try {
			temp = ReferrerReceiver.getReferrer(I);
		} catch (Exception e) {

		}
		return temp;
	}

	/**
	 * Request code 991 links the startActivityForResult here to the finishActivity call that
	 * closes the same input activity.
	 */
	public static void setKeyboardActivity(boolean open){

		isKeyboardOpen = open;

		if (open == true){
			Intent intent = new Intent(I, DigiplayInputActivity.class);
			GameActivity.I.startActivityForResult(intent, 991);
		}
		else{
			GameActivity.I.finishActivity(991);
		}
	}
	
	/**
	 * The keyboard is always hidden first; for open, it is then forced on, so calling with true
	 * twice does not toggle it off.
	 */
	public static void setKeyboard(boolean open)
	{
			isKeyboardOpen = open;

			InputMethodManager imm = (InputMethodManager)I.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(I.gameView.getWindowToken(), 0);

			if (open)
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Flips between starting and finishing the input activity based on isKeyboardOpen, which
	 * setKeyboard also writes.
	 */
	public static void toggleKeyboard(){
			if (!isKeyboardOpen){
				Intent intent = new Intent(I, DigiplayInputActivity.class);
				GameActivity.I.startActivityForResult(intent, 991);
				isKeyboardOpen = true;
			}
			else{
				GameActivity.I.finishActivity(991);
				isKeyboardOpen = false;
			}
	}
	
	/**
	 * Empty or null URLs are ignored; if no app can handle the VIEW intent, the exception is
	 * logged rather than thrown.
	 */
	public static void openURL(String url)
	{
		if (url == null || url.length() == 0)
			return;
 
		Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		try
		{
		   I.startActivity(browserIntent);
		}
		catch (Exception e)
		{
			Log.e("GameActivity", e.toString());
		}
	}
	
	/**
	 * Sends the text as a plain-text share intent; empty input is ignored and a missing handler is
	 * logged.
	 */
	public static void share(String url){
		if (url == null || url.length() == 0)
			return;
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");

		try{
			I.startActivity(sendIntent);
		}
		catch (Exception e)
		{
			Log.e("GameActivity", e.toString());
		}
	}
	
	public static void catchBackButton(boolean doCatch)
	{
		I.catchBackButton = doCatch;
	}
	
	/**
	 * Posts its work to the UI thread and changes the dialog under loadingDialogLock. Showing
	 * creates a dialog only when none exists. Hiding clears the field before dismissing, so a show
	 * that follows builds a new dialog instead of reusing a closed one.
	 */
	public static void setLoadingScreen(final boolean visible)
	{
		Log.i("SplashScreen", "setLoadingScreen, visible:" + visible);
		
    	I.runOnUiThread(new Runnable() {
    		public void run() {
    			synchronized (I.loadingDialogLock) {
    				
    				if ((visible && I.loadingDialog == null) )
    				{
    						int theme;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								theme = android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor;
							else
								theme = android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor;
							I.loadingDialog = new Dialog(I, theme);
							I.loadingDialog.setContentView(R.layout.digiplay_launch_image);
							I.loadingDialog.show();
    				}
    				else if (!visible && I.loadingDialog != null)
    				{
    					Dialog dialog = I.loadingDialog;
    					I.loadingDialog = null;
    					if (dialog.isShowing()){
    						try {
    							dialog.dismiss();
    						} catch(Exception e){}
    					}
    				}
    			}
    		}
    	});
    	
	}
	
	/**
	 * Left-pads the Android ID with '0' to 16 characters and upper-cases it with an English locale
	 * so the result does not depend on the device language; an ID of 15 characters gets one
	 * leading zero.
	 */
	public static String getDeviceId_2() {
        String androidId = Settings.Secure.getString(I.getContentResolver(), Settings.Secure.ANDROID_ID);
        String paddedAndroidId = "0000000000000000".substring(androidId.length()) + androidId;
		return paddedAndroidId.toUpperCase(Locale.ENGLISH);
    }
	
	public static String getDefaultLanguage() {
		return Locale.getDefault().getLanguage(); 
	}
	
	public static void nativeDialogAlert(String title, String message, String ok) 
	{
		DigiplayNativeDialog.alert(title, message, ok);
	}
	
	public static void nativeDialogConfirm(String title, String message, String ok, String cancel) 
	{
		DigiplayNativeDialog.confirm(title, message, ok, cancel);
	}
	
	public static void nativeDialogPrompt(String title, String message, String ok, String cancel) 
	{
		DigiplayNativeDialog.prompt(title, message, ok, cancel);
	}
	
	public static void webviewClose()
	{
		DigiplayWebView.close();
	}
	
	public static void googlePlusButtonStart()
	{
		DigiplayGooglePlusButton.start();
	}
	
	public static void googlePlusButtonFinish()
	{
		DigiplayGooglePlusButton.finish();
	}
	
	public static void webviewLoadLocal(String url)
	{
		DigiplayWebView.loadLocal(url);
	}
	
	public static void webviewLoadURL(String url, boolean clearStack)
	{
		DigiplayWebView.loadURL(url, clearStack);
	}
	
	public static String webViewGetCurrentUrl()
	{
		return DigiplayWebView.getUrl();
	}
	
	public static void openMusicPlayer() {
		Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
		try {
		    I.startActivity(intent);
		} catch (Exception e) {}
	}
	
	/**
	 * Runs only once per process. It sets paused so later async events go through
	 * processBackground, rebuilds a stack trace from the text sent by native code, logs it to
	 * Crashlytics as a non-fatal exception, and shows a crash dialog.
	 */
	public static void throwException(String type, String descriptions) 
	{
		if (crashAlreadyCaught) 
			return;
		crashAlreadyCaught = true;
		I.paused = true;
		/*description sample
		 * |->Main.mow:10
			|Main|Main|10
			|InputDevice|InputDevice|0
			|Keys|Keys|13
			|<anonymous>|Keys_7|15
	 	*/
		if (type == null)
			type = "";
		
		// A null description becomes an empty string, which gives one empty line that the length
		// check below skips.
		String[] arr = ((descriptions == null) ? "" : descriptions).split("\n");

		List<StackTraceElement> tracesDebug = new ArrayList();				
		for (String stack : arr)
		{
			System.out.println(">> " + stack);
			// Each line splits on '|' into file, class and line, after one leading '|' is dropped.
			// The class part also fills the method name. Lines with fewer than three fields are
			// skipped, and a non-numeric line number becomes 0.
			String[] stackSplit = (stack.startsWith("|") ? stack.substring(1) : stack).split("\\|");
			
			if (stackSplit.length < 3)
				continue;
			
			String filePart = stackSplit[0];
			String classPart= stackSplit[1];
			String linePart = stackSplit[2];
			int linePartInt = 0;
			try {
				linePartInt = Integer.parseInt(linePart);
			} catch (Exception e){}
			
			StackTraceElement testStack = new StackTraceElement( classPart, classPart, filePart, linePartInt );
			
			tracesDebug.add( testStack );
		}
		
		// The Throwable is created here, but its trace is replaced below by the parsed frames, so
		// the report shows the native code's trace.
		Throwable exception = new Throwable(type);

		StackTraceElement stArray[] = new StackTraceElement[ tracesDebug.size() ];
				
		tracesDebug.toArray(stArray);
		exception.setStackTrace( stArray );
		
		Crashlytics.logException(exception);
				
		String lang = getDefaultLanguage();
		// Turkish text is chosen when the default language code is "tr"; every other language gets
		// the English text.
		if (lang != null && lang.equals("tr")) { 
			DigiplayNativeDialog.crash("HATA", "Beklenmedik bir hata oluştu!\nLütfen uygulamayı tekrar başlatın.", "Tamam");
		} else {
			DigiplayNativeDialog.crash("ERROR", "Unexpected error occured!\nPlease restart application.", "OK");
		}
	}

	/**
	 * The launch intent is started with CLEAR_TOP right after finish, so a fresh instance of the
	 * launcher activity replaces this one.
	 */
	public void restartApp(){
	    Intent i = getBaseContext().getPackageManager()
	         .getLaunchIntentForPackage( getBaseContext().getPackageName() );
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    finish();
	    startActivity(i);	
	}
	
	/**
	 * Type 0 selects horizontal DPI; any other value selects vertical DPI.
	 */
	public static float getDPI(int type)
	{
		return (type == 0 ? displayMetrics.xdpi : displayMetrics.ydpi);
	}
	
	/**
	 * 0 gives the APK path, 1 the internal files directory, 2 the app's external Downloads
	 * directory; other values, or a null directory, such as unmounted external storage, give "".
	 */
	public static String getSpecialDir(int inWhich) 
	{
		File result = null;
		
		switch (inWhich) {
			case 0:
				return I.getPackageCodePath();
			case 1:
				result = I.getFilesDir();
				break;
			case 2:
				result = I.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				break;
		}
		return (result == null ? "" : result.getAbsolutePath());
	}

	public static String getOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	public static boolean isTablet(){
		return I.getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * Reads only the first line of /proc/meminfo and returns its second whitespace-separated
	 * field. "MemTotal:  2048000 kB" gives 2048000, in the kB unit the file uses; an I/O error
	 * gives -1.
	 */
	public static int getTotalRAM(){
		int initial_memory;
	    String path = "/proc/meminfo";

		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			String tmp = reader.readLine();
			String[] data = tmp.split("\\s+");

			for (String d : data) {
				Log.i(tmp, d + "\t");
			}

			initial_memory = Integer.valueOf(data[1]);
			reader.close();

		} catch (java.io.IOException e) {
			initial_memory = -1;
		}
		return initial_memory;
	}

	public static void makeToastText(final String text, final int length)
	{
		I.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(I, text, length).show();
				}
			}
		);
	}

	/**
	 * Translucent status must be cleared and DRAWS_SYSTEM_BAR_BACKGROUNDS set, or the window
	 * ignores setStatusBarColor. The log prints the color in hex.
	 */
	public static void setStatusBarColor(final int color) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Log.i("GameActivity", "Setting status bar color is not supported before Lollipop.");
		} else {
			I.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("GameActivity", String.format("Setting status bar color: %s...", Integer.toString(color, 16)));
					Window window = I.getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(color);
				}
			});
		}
	}

	/**
	 * Clears translucent navigation so the color set here is drawn; the log text is the same as in
	 * setStatusBarColor.
	 */
	public static void setNavigationBarColor(final int color) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Log.i("GameActivity", "Setting status bar color is not supported before Lollipop.");
		} else {
			I.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("GameActivity", String.format("Setting status bar color: %s...", Integer.toString(color, 16)));
					Window window = I.getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					window.setNavigationBarColor(color);
				}
			});
		}
	}
	
	/**
	 * Sends the whole task to the background instead of finishing it, so the game state is kept.
	 */
	public void backPress(){

		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	moveTaskToBack(true);
	        }
	    });	
	}

	/**
	 * Finishes the activity if there is one and then ends the process at once, so no code after
	 * this call runs.
	 */
	public static void finishApp(){
		if (I != null)
			I.finish();

		// Kill the process so the app is really closed after finishing
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void moveAppToBack() {
		if (I != null)
			I.backPress();
	}
	
	public static void setNotificationCount(int count){
	}
	
	public static void exit(int val){
		System.exit(val);
	}

	/**
	 * For an existing path, the result is true only if it is a directory. Otherwise the result
	 * comes from mkdirs, which also creates missing parents, or mkdir, which needs them to exist;
	 * exceptions are logged and give false.
	 */
	public static boolean mkdir(String path, boolean recursive) {
		boolean success;
		File file = new File(path);
		if (!file.exists()) try {
			if (recursive) {
				// Create folder and all parent folders if they don't exist
				success = file.mkdirs();
			} else {
				// Create the folder
				success = file.mkdir();
			}
		} catch (Exception e) {
			Log.e("GameActivity", String.format("Can't mkdir%s: %s", (recursive ? "s" : ""), path), e);
			success = false;
		} else {
			success = file.isDirectory();
		}

		return success;
	}

	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getDataDirectory() {
		return Environment.getDataDirectory().getAbsolutePath();
	}

	public static String getPublicDirectory(String type) {
		return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
	}
	
	/**
	 * Both getters return fields of OneSignalHelper as they are at call time; they may still be
	 * null.
	 */
	public static String getNotificationCode() {
		return OneSignalHelper.userId;
	}
	
	public static String getDeepLink() {
		return OneSignalHelper.deepLink;
	}
	
	/**
	 * Each call dismisses the dialog shown before, creates a new one and replaces the static
	 * reference.
	 */
	public static void showLoadingDialog(final String text) {
		I.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (progressDialog != null)
						progressDialog.dismiss();
					progressDialog = new ProgressDialog(I);
					if (text != null){
						progressDialog.setMessage(text);
					}
					progressDialog.setCancelable(false);
					progressDialog.setInverseBackgroundForced(false);
					progressDialog.show();
				}
			});
	}
	
	/**
	 * The null check runs on the calling thread and the dismiss runs later on the UI thread, on
	 * whatever dialog the static field holds then.
	 */
	public static void hideLoadingDialog() {
		if (progressDialog != null){
			I.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// dismiss() removes the dialog's window, and a later showLoadingDialog
						// creates a fresh one.
						progressDialog.dismiss();
					}
				});
		}
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * Native entry points implemented outside Java; the Java side only calls them, such as
	 * haxeOnKeyboard from key and editor events and onTextChanged with the code-point cursor.
	 */
	static public native void haxeOnPoll(boolean mIsPause);
	static public native void haxeOnInit(boolean mInitialized);
	static public native void haxeOnTCPSocketEvent(int inThiz, int inEvent, byte[] inData, int inBytes);
	static public native void onTextChanged(String s, int start, int before, int count, int cursor);
	static public native void haxeOnKeyboardInput(String s);
	static public native void haxeOnPointerUp(float x, float y);
	static public native void haxeOnPointerMove(float x, float y);
	static public native void haxeOnPointerDown(float x, float y);
	static public native void haxeOnKeyboard(int event, int value);
	static public native void haxeOnResize(int width, int height);
	static public native void haxeOnHttpResponse(int inClient, byte[] text);
	static public native void haxeOnPause();
	static public native void haxeOnResume();
	static public native void haxeOnShake();
	static public native void haxeOnDestroy();
	static public native void haxeOnBackPressed();
}
