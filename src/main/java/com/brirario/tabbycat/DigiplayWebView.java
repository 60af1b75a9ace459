package com.brirario.tabbycat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DigiplayWebView
{
	/**
	 * Both fields are set together in init and cleared together in close; webviewContainer holds
	 * the outer FrameLayout.
	 */
	static private WebView webview = null;
	static private View webviewContainer = null;

	static native void haxeOnUrlChanged(String url);
	static native void haxeOnClosed(String url);

	static void init()
	{
		// The guard makes init a no-op while an overlay exists, so repeated loads reuse the same
		// view.
		if (webview == null)
		{
			// Create the webview
			webview = new WebView(GameActivity.I);
			webview.setBackgroundColor(Color.WHITE);
			WebSettings settings = webview.getSettings();
			settings.setSavePassword(true);
			settings.setSaveFormData(true);
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(false);
			webview.setWebViewClient(new WebViewClient()
			{
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Magic "digiplay://" urls to control the view, e.g. close it
					if (url.startsWith("digiplay://") && url.substring(11).equals("close")) { close(); return true; }
					// Dispatch all normal links as normal
					view.loadUrl(url);
					// Loading the URL here and returning true keeps every navigation inside this
					// WebView.
					return true;
				}
				
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// Dispatch URLs to game code
					haxeOnUrlChanged(url);
				}
			});
			webview.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			// Create the close button
			ImageView closeImageView = new ImageView(GameActivity.I);
			closeImageView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					close();
				}
			});
			
			// Generate the close button resource path
			DisplayMetrics metrics = new DisplayMetrics();
			GameActivity.I.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			String densityPrefix = "mdpi";
			// DENSITY_LOW maps to ldpi, DENSITY_HIGH to hdpi, and xhigh or above to xhdpi; any
			// other value below xhigh, such as medium, stays mdpi.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) densityPrefix = "ldpi";
			else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) densityPrefix = "hdpi";
			else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) densityPrefix = "xhdpi";
			
			// Load the button bitmap as an image
			byte[] finishButtonBytes = GameActivity.getResource("digiplay_extensions/close_" + densityPrefix + ".png");
			Bitmap finishButtonBitmap = BitmapFactory.decodeByteArray(finishButtonBytes, 0, finishButtonBytes.length);
			closeImageView.setImageBitmap(finishButtonBitmap);
			
			// Apply the padding and add both to the container
			int outerPadding = closeImageView.getDrawable().getIntrinsicWidth() / 2;
			LinearLayout webViewContainer = new LinearLayout(GameActivity.I);
			webViewContainer.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
			webViewContainer.addView(webview);
			
			FrameLayout contentFrameLayout = new FrameLayout(GameActivity.I);
			contentFrameLayout.setBackgroundColor(Color.TRANSPARENT);
			contentFrameLayout.addView(webViewContainer);
			FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			bp.gravity = Gravity.RIGHT;
			// Added after the container, so the close image draws above it in the FrameLayout.
			contentFrameLayout.addView(closeImageView, bp);
			webviewContainer = contentFrameLayout;
			
			// Allow the container to stretch and add directly to screen
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.gravity=Gravity.CENTER;
			// addContentView layers the overlay on top of the activity's existing content.
			GameActivity.I.addContentView(webviewContainer, lp);
		}
	}

	public static void close()
	{
		GameActivity.I.runOnUiThread(new Runnable(){public void run()
		{
			// Read when the runnable runs, so a load posted before it is closed too.
			final View old = webviewContainer;
			// The URL is captured before the fields are nulled, so haxeOnClosed gets the page
			// shown at close time.
			final String url = DigiplayWebView.getUrl();
			
			if (old != null)
			{
				try
				{
					((ViewGroup) old.getParent()).removeView(old);
				}
				catch (Exception e)
				{
					// Could not remove? Webview was not added.
				}
				// Runs only when a container existed, so a second close reports nothing.
				DigiplayWebView.haxeOnClosed(url);
				webviewContainer = null;
				webview = null;
			}
		}});
	}
	
	public static void loadURL(final String url, final boolean visible)
	{
		// A null or empty URL is dropped before the thread hop, so it never creates the overlay.
		if (url == null || url.length() == 0) return;
		
		GameActivity.I.runOnUiThread(new Runnable(){public void run()
		{
			init();
			// INVISIBLE still loads the page but keeps the overlay hidden.
			if (visible) webviewContainer.setVisibility(View.VISIBLE);
			else webviewContainer.setVisibility(View.INVISIBLE);
			webview.loadUrl(url);
		}});
	}

	public static void loadURL(String url)
	{
		loadURL(url, true);
	}
	
	public static void loadLocal(String path)
	{
		if (path == null || path.length() == 0) return;
		loadURL("file:///android_asset" + (path.startsWith("/") ? path : "/" + path));
	}
	
	public static boolean getVisiblity()
	{
		// Reports false when no view exists. loadURL sets the visibility on the container.
		return webviewContainer != null && webviewContainer.getVisibility() == View.VISIBLE;
	}

	public static String getUrl()
	{
		// Returns null when no overlay exists.
		return webview == null ? null : webview.getUrl();
	}

	public static void eval(final String code)
	{
		GameActivity.I.runOnUiThread(new Runnable(){public void run()
		{
			// If no overlay exists, init creates one, which starts visible, before the script
			// runs; the script's result is discarded because the callback is null.
			init();
			webview.evaluateJavascript(code, null);
		}});
	}
}
