/*
 * Exercises the game's network bridge against loopback servers. HTTP requests go through
 * GameActivity.createHttp to an in-process HttpServer, which records each request into the shared
 * seen buffer. The answers reach the engine as haxeOnHttpResponse calls, which the tests collect
 * with await, awaitCall and take. TCP sockets are driven against a plain ServerSocket, and the web
 * view, connectivity state, cookies and outgoing intents are checked through Robolectric shadows.
 * settle lets queued work run before a view or shadow is inspected.
 */
package com.brirario.tabbycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class NetworkTest extends GameCase
{
    /**
     * The handler thread and the test thread both use this buffer, so the handler appends under
     * its lock. Each request adds three lines: the method, raw path and User-Agent; then the
     * Content-Type; then the body decoded as UTF-8.
     */
    private final StringBuilder seen = new StringBuilder();

    /**
     * Starts a server on a free loopback port that holds every request until gate reaches zero, so
     * a test can send and cancel a request before any answer exists. Every request gets a 200
     * whose body is the five bytes "hello".
     */
    private HttpServer server(final CountDownLatch gate) throws Exception
    {
        // Port 0 lets the OS pick a free port, and callers read the real one back from
        // getAddress().getPort().
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // The wait runs on the server's handler thread, before the request body is read or
            // recorded.
            try { gate.await(); } catch (InterruptedException e) {}
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (seen)
            {
                seen.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI().getRawPath())
                    .append(' ').append(ex.getRequestHeaders().getFirst("User-Agent")).append('\n')
                    .append(ex.getRequestHeaders().getFirst("Content-Type")).append('\n')
                    .append(new String(body, "UTF-8")).append('\n');
            }
            byte[] out = "hello".getBytes();
            // The declared length must match the bytes written, which is 5 for "hello", and the
            // engine reports the body as "[5] hello".
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        return s;
    }

    @Test
    public void httpGetReachesTheEngineOnTheGlThread() throws Exception
    {
        // A latch of zero never blocks, so this server answers at once.
        HttpServer s = server(new CountDownLatch(0));
        // The space in the path goes out escaped, so the raw path the server records is /a%20b.
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/a b";
        GameActivity.createHttp(3, url, null, false, null);
        // awaitCall gives the engine call text in call[0] and, in call[1], the name of the thread
        // it ran on.
        String[] call = awaitCall("haxeOnHttpResponse(3");
        s.stop(0);
        assertEquals("haxeOnHttpResponse(3, [5] hello)", call[0]);
        assertTrue(call[1], call[1].startsWith("GLThread"));
        // With a null body and no photo, the request is a GET with no Content-Type (recorded as
        // "null") and an empty body. The User-Agent is its fields joined by "|".
        assertEquals("GET /a%20b android|" + System.getProperty("os.version") + "|1100|" + Build.CPU_ABI
            + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "\nnull\n\n", seen.toString());
    }

    @Test
    public void httpPostsFormAndPhotoFailsWithNullAndCloseDropsTheAnswer() throws Exception
    {
        // The gate holds request 7 at the server so that closeHttp can drop it before its answer
        // arrives.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer s = server(gate);
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/p";
        // createHttp returns a handle, and closeHttp takes that handle to cancel the request.
        int closed = GameActivity.createHttp(7, url, null, false, null);
        GameActivity.closeHttp(closed);
        gate.countDown();
        // A string body goes out as a form POST. The assert below shows %20 arriving as + and a
        // UTF-8 charset added to the Content-Type.
        GameActivity.createHttp(4, url, "a=1&b=x%20y", false, null);
        assertEquals("haxeOnHttpResponse(4, [5] hello)", await("haxeOnHttpResponse(4"));
        // A byte array as the last argument sends a multipart upload: a part named photo with a
        // JPEG type, then a blank CRLF line, then the three bytes.
        GameActivity.createHttp(5, url, null, false, new byte[] {'J', 'P', 'G'});
        assertEquals("haxeOnHttpResponse(5, [5] hello)", await("haxeOnHttpResponse(5"));
        // With the server stopped, the next request fails and reaches the engine with null in
        // place of a body.
        s.stop(0);
        GameActivity.createHttp(6, url, null, false, null);
        assertEquals("haxeOnHttpResponse(6, null)", await("haxeOnHttpResponse(6"));
        // Request 7 was answered once the gate opened, but because it was closed its answer never
        // reached the engine.
        assertNull(take("haxeOnHttpResponse(7"));
        String all = seen.toString();
        assertTrue(all, all.contains("POST /p ") && all.contains("application/x-www-form-urlencoded; charset=UTF-8\na=1&b=x+y\n"));
        assertTrue(all, all.contains("multipart/form-data") && all.contains("name=\"photo\"; filename=\"photo.jpeg\"")
            && all.contains("Content-Type: image/jpeg") && all.contains("\r\n\r\nJPG\r\n"));
    }

    @Test
    public void tcpSocketConnectsReadsWritesAndDisconnects() throws Exception
    {
        // Listens with a backlog of 1 on a free loopback port, and accept below returns the game's
        // end of the connection as peer.
        ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        GameActivity.createSocket(5, "127.0.0.1", listener.getLocalPort());
        Socket peer = listener.accept();
        // The event codes seen here are 0 after connecting, 2 with received data, and 1 when the
        // peer closes.
        assertEquals("haxeOnTCPSocketEvent(5, 0, null)", await("haxeOnTCPSocketEvent(5"));
        peer.getOutputStream().write("hi".getBytes());
        assertEquals("haxeOnTCPSocketEvent(5, 2, [2] hi)", await("haxeOnTCPSocketEvent(5"));
        // The third argument is a length, so only "abc" of "abcdef" is sent. readAllBytes below
        // returns only at end of stream, so after the write flagged true the game's side has shut
        // its output.
        GameActivity.writeSocket(5, "abcdef".getBytes(), 3, false);
        GameActivity.writeSocket(5, "xyz".getBytes(), 3, true);
        // Id 99 was never created, and writing to it or closing it must not disturb socket 5.
        GameActivity.writeSocket(99, "x".getBytes(), 1, true);
        GameActivity.closeSocket(99);
        assertEquals("abcxyz", new String(peer.getInputStream().readAllBytes()));
        peer.close();
        assertEquals("haxeOnTCPSocketEvent(5, 1, null)", await("haxeOnTCPSocketEvent(5"));

        // The second socket checks a close from the game's side: the peer reads end of stream
        // (-1), and no event for socket 6 arrives even after 200 ms.
        GameActivity.createSocket(6, "127.0.0.1", listener.getLocalPort());
        peer = listener.accept();
        await("haxeOnTCPSocketEvent(6, 0");
        GameActivity.closeSocket(6);
        assertEquals(-1, peer.getInputStream().read());
        peer.close();
        listener.close();
        settle(200);
        assertNull(take("haxeOnTCPSocketEvent(6"));
    }

    @Test
    public void connectivityState()
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives 0, a connected mobile network gives 1, and a connected Wi-Fi
        // network gives 2.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, GameActivity.getInternetConnectionState());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, GameActivity.getInternetConnectionState());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, GameActivity.getInternetConnectionState());
    }

    private WebView web()
    {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Searches the view tree depth-first and stops at the first WebView. It returns null when none
     * is attached, which the tests use to show the web view was removed.
     */
    private static WebView find(View v)
    {
        WebView w = v instanceof WebView ? (WebView) v : null;
        // Keeping w == null in the loop condition ends the walk as soon as a child has produced a
        // match.
        for (int i = 0; w == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            w = find(((ViewGroup) v).getChildAt(i));
        return w;
    }

    @Test
    public void webViewLoadsReportsAndCloses()
    {
        // The second argument sets visibility: true shows the frame, and false leaves it
        // INVISIBLE, as checked for the second URL.
        GameActivity.webviewLoadURL("http://127.0.0.1/one", true);
        settle(0);
        WebView web = web();
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1/one", shadow.getLastLoadedUrl());
        // The WebView sits two levels inside the frame, and the frame's child 1 is an ImageView
        // with a drawable.
        ViewGroup frame = (ViewGroup) web.getParent().getParent();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertNotNull(((ImageView) frame.getChildAt(1)).getDrawable());
        // The shadow loads nothing, so the client callback is called by hand; a started page is
        // reported as haxeOnUrlChanged.
        shadow.getWebViewClient().onPageStarted(web, "http://127.0.0.1/one", null);
        assertEquals("haxeOnUrlChanged(http://127.0.0.1/one)", await("haxeOnUrlChanged"));
        GameActivity.webviewLoadLocal("page.html");
        settle(0);
        assertEquals("file:///android_asset/page.html", GameActivity.webViewGetCurrentUrl());
        DigiplayWebView.eval("go(1)");
        settle(0);
        assertEquals("go(1)", shadow.getLastEvaluatedJavascript());
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "digiplay://close");
        assertEquals("haxeOnClosed(file:///android_asset/page.html)", await("haxeOnClosed"));
        assertNull(web());

        // An empty URL followed at once by a close leaves no WebView attached.
        GameActivity.webviewLoadURL("", true);
        GameActivity.webviewClose();
        settle(0);
        assertNull(web());
        GameActivity.webviewLoadURL("http://127.0.0.1/two", false);
        settle(0);
        web = web();
        assertEquals(View.INVISIBLE, ((View) web.getParent().getParent()).getVisibility());
        assertFalse(DigiplayWebView.getVisiblity());
        // The whole block runs on the GL thread. Closing two, opening three and closing again
        // gives one haxeOnClosed per page that was open, in order, and no more.
        onGL(() -> { GameActivity.webviewClose(); GameActivity.webviewLoadURL("http://127.0.0.1/three", true); GameActivity.webviewClose(); });
        assertEquals("haxeOnClosed(http://127.0.0.1/two)", await("haxeOnClosed"));
        assertEquals("haxeOnClosed(http://127.0.0.1/three)", await("haxeOnClosed"));
        assertNull(web());
        assertNull(take("haxeOnClosed"));
    }

    @Test
    public void cookiesUrlsShareAndMusic()
    {
        CookieStore.setCookie("http://127.0.0.1/", "k=v");
        assertTrue(CookieStore.hasCookies());
        assertEquals("k=v", CookieStore.getCookie("http://127.0.0.1/"));
        // Empty strings make neither openURL nor share start an activity.
        GameActivity.openURL("");
        GameActivity.share("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        GameActivity.openURL("http://127.0.0.1/x");
        Intent i = shadowOf(activity).getNextStartedActivity();
        // A URL opens as ACTION_VIEW with the URL as its data. share sends text/plain with the
        // text in EXTRA_TEXT.
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/x", i.getAction() + " " + i.getDataString());
        GameActivity.share("look");
        i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain look", i.getAction() + " " + i.getType() + " " + i.getStringExtra(Intent.EXTRA_TEXT));
        GameActivity.openMusicPlayer();
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
