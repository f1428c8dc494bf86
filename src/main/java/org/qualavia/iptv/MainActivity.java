/*
 * Runs a full-screen IPTV client in which a WebView page draws the menus and an ExoPlayer view
 * under it plays the streams. At start it restores or creates a device identifier, sends it over a
 * socket to a portal host and loads the URL the host sends back. From then on the page drives
 * native code through the ArtIPTV bridge, setting the page name, stream URL, preview mode and
 * remote-control state that the key handler reads. Remote keys go to the WebView first;
 * dispatchKeyEvent then acts on them by page and playback state and answers with JavaScript calls.
 * Handler loops report playback position and show SRT subtitles, and an inactivity countdown ends
 * the process after four hours without a key press.
 */
package org.qualavia.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps all player, page and key state in fields shared by the lifecycle callbacks, the key
 * handler, the JavaScript bridge and the Handler loops; apart from the bridge methods and the two
 * AsyncTask background steps, this code runs on the main thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Subtitle file URL, as last passed in through srt.
     */
    public static String msrt;
    private String mysn;
    /**
     * Starts as four hours in milliseconds, but each countdown tick overwrites it with the seconds
     * left, for example 59 in the last minute.
     */
    public static int restart = 4 * 3600 * 1000;
    /**
     * Player layout mode set by the page: -1 until the first url call, 0 full screen, 1 small
     * preview window; myscreen turns these into view sizes.
     */
    public static int preview = -1;
    /**
     * Remote-control overlay flag: while it is nonzero, the D-pad arrows pick colours instead of
     * seeking, and myscreen leaves the layout alone.
     */
    public static int rcu = 0;
    /**
     * Password mode from the page: 1 forces the soft keyboard open, makes BACK send an empty
     * password and makes ENTER call passwch.
     */
    public static int mpassw = 0;
    /**
     * Colour picked on the overlay, 1 red, 2 green, 3 yellow, 4 blue, matching what the PROG_*
     * keys send; 0 means none picked, which lets the D-pad arrows pick one.
     */
    public static int rcolor = 0;
    /**
     * Stream URL that PlayVideo opens, set by the page's url call.
     */
    public static String murl;
    private static final int REQUEST_CODE_MANAGE_STORAGE = 2296;
    private static final int REQUEST_CODE_PICK_FILE = 1;

    private WebView mWebView;
    /**
     * Page name reported through showToast; most key branches compare it with main_menu, tv.show,
     * vclub.show, epg_simple.show, audioclub_show or exit.
     */
    private String mypage = "main_menu";

    /**
     * Built with the app user agent in onCreate; both HLS paths use it, while the progressive path
     * builds its own HTTP factory.
     */
    private DataSource.Factory dataSourceFactory;

    public DefaultTrackSelector trackSelector;
    public MediaSource mediaSource;

    private ExoPlayer player;
    private Player.Listener playerListener;
    private PlayerView splayerView;

    /**
     * Last seek target in milliseconds: the current position plus or minus the step of the key
     * that was pressed.
     */
    public long position = 0;
    /**
     * Playback state: 0 stopped, 1 playing, 2 paused. PlayVideo sets 1, the pause keys switch
     * between 1 and 2, and the stop paths reset it to 0.
     */
    private int vplay = 0;
    /**
     * End time in ms of the subtitle on screen; srunnable hides the line once the position reaches
     * it.
     */
    int endctrltime = 0;
    /**
     * Index of the first cue srunnable still checks. Backward seeks reset it to 0 so that earlier
     * cues can match again.
     */
    private int currtitl = 0;
    /**
     * 1 while a subtitle line is on screen, which switches srunnable from searching for a cue to
     * waiting for that cue's end.
     */
    private int showtitl = 0;

    /**
     * Set to 1 by OK on the menu or live page; while it is nonzero, the next and fast-forward keys
     * do not seek.
     */
    private int ctrlOK = 0;
    /**
     * Seek target in seconds from the page's setTime; time() multiplies it by 1000.
     */
    private int vktime = 0;
    /**
     * Set by the page; for pages other than EPG, 0 opens the stream as progressive media and any
     * other value opens it as HLS.
     */
    private int isHLS = 0;
    /**
     * Set to null after unregistering, so a second pass through finish skips the unregister call.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Inactivity countdown, replaced by a new one on every key press.
     */
    CountDownTimer cTimer = null;
    /**
     * Countdown label, shown only during the last minute before the app closes.
     */
    private TextView brojacv;

    /**
     * Subtitle cue start times, end times and text, kept at matching indexes; the times are
     * milliseconds stored as decimal strings and parsed on every srunnable check.
     */
    ArrayList<String> stime = new ArrayList<String>();
    ArrayList<String> etime = new ArrayList<String>();
    ArrayList<String> titlt = new ArrayList<String>();


    private EditText edpassv;
    private EditText edSearch;

    /**
     * Last password text, put back into the field when callpass shows it again; cleared by BACK in
     * password mode and by LEFT in preview.
     */
    private String lastpassw = "";
    /**
     * Set by msidebar; BACK or SPACE then closes the picker through MessuVC.picker and resets this
     * flag.
     */
    private int picker = 0;
    /**
     * Toggled by LEFT and RIGHT on the exit page; erunnable reads it to decide between quitting
     * and going back to the main menu.
     */
    private int mlogout = 0;
    /**
     * Length of the inactivity countdown: 14,400,000 ms, which is four hours.
     */
    public int forcount = 4 * 3600 * 1000;
    /**
     * URL loaded at startup; replaced by the portal's reply once the socket task finishes.
     */
    private String mylink = "https://www.google.com";


    private KeiraFolderManager keiraFolderManager;

    /**
     * mHandler moves bridge calls onto the main thread; sHandler runs the delayed exit check.
     */
    private Handler mHandler,sHandler;
    /**
     * mPosition runs the position-report loop; sPosition runs the subtitle loop.
     */
    private Handler mPosition,sPosition;

    /**
     * Screen width and the fixed height that myscreen uses for the full-screen layout.
     */
    private static int videoy, videox;
    /**
     * Search mode number from msearch; a key press resets it to 0 when it closes the search box.
     */
    public int msear;

    /**
     * Sets up the window, the screen receiver, the player and the WebView, then loads a first page
     * and attaches the listeners. getSN must run before getMacAddress, because readStoredMac and
     * saveStoredMac use mysn as the file name. The socket task started there touches mWebView only
     * in onPostExecute, which runs on the main thread after this method has assigned the field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        // Screen on and off broadcasts go to ScreenReceiver, whose wasScreenOn flag onResume and
        // onPause read.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, intentFilter);

        setContentView(R.layout.activity_main);

        mysn = getSN();

        // The identifier is handed to the page after every finished page load.
        String mymac = getMacAddress().toUpperCase();

        splayerView = findViewById(R.id.player_view);
        edpassv = findViewById(R.id.edPassw);
        edSearch = findViewById(R.id.edSearch);

        brojacv = findViewById(R.id.brojac);
        brojacv.setVisibility(View.GONE);

        trackSelector = new DefaultTrackSelector(this);
        // PlayVideo later turns off text tracks through the player's selection parameters, not
        // through this selector directly.
        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        splayerView.setPlayer(player);

        splayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        String userAgent = Util.getUserAgent(this, "ddplayer");

        dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);

        mHandler = new Handler();
        sHandler = new Handler();

        mPosition = new Handler();
        sPosition = new Handler();

        int videowidth = getWindowManager().getDefaultDisplay().getWidth();
        videox = videowidth;

        // A 1920-wide screen gives 1920×1080, and any width of 1280 or less gives a height of 720;
        // myscreen uses videox by videoy for full screen.
        if (videowidth > 1280)
            videoy = 1080;
        else
            videoy = 720;

        mWebView = findViewById(R.id.activity_main_webview);
        // The page reaches the WebAppInterface methods under the global name ArtIPTV.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "ArtIPTV");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Cached content is dropped and a blank page loaded before mylink, so the first real load
        // starts empty.
        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");
        mWebView.reload();
        mWebView.loadUrl(mylink);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {


                // Runs after every page load, including the portal page loaded later.
                // JSONObject.quote wraps the id in quotes and escapes it, so it cannot end the
                // JavaScript string early.
                mWebView.loadUrl("javascript:Messu.mess(" + JSONObject.quote(mymac) + ")");

            }

        });


        edSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Search starts at the third character: "ne" sends nothing, while "new" calls
                // Player.searchbf and then MessuVC.search.
                if (s.toString().length() > 2) {
                    mWebView.loadUrl("javascript:Player.searchbf(" + JSONObject.quote(s.toString()) + ")");
                    mWebView.loadUrl("javascript:MessuVC.search()");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        edpassv.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // Each non-empty edit goes to the page at once, and the field takes focus back
                // after each change.
                if (s.toString().length() != 0) {

                    mWebView.loadUrl("javascript:MessuTV.passw(" + JSONObject.quote(s.toString()) + ")");
                }

                edpassv.requestFocus();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        edpassv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // The manager also gets the activity and permission results passed on below.
        keiraFolderManager = new KeiraFolderManager(this);
        keiraFolderManager.createKeiraFolder();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_MANAGE_STORAGE){

            // All-files access can only be checked on Android R and later; earlier versions show
            // no message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

                if (Environment.isExternalStorageManager()){
                    // Dozvola je odobrena, možemo pristupiti fajlovima
                    Toast.makeText(this, "Dozvola je odobrena!", Toast.LENGTH_SHORT).show();
                } else {
                    // Dozvola je odbijena, prikažite odgovarajuću poruku
                    Toast.makeText(this, "Dozvola NIJE odobrena", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Every result, including the storage one, is passed on as well.
        keiraFolderManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        keiraFolderManager.handlePermissionsResult(requestCode, grantResults);
    }

    /**
     * Uses the app's first-install time in milliseconds as a serial, which stays the same until
     * the app is reinstalled. It names the stored id file in Documents, and getSNM returns it to
     * the page.
     */
    private String getSN() {

        PackageManager mgr = getApplicationContext().getPackageManager();
        String pname = getApplicationContext().getPackageName();
        PackageInfo info = null;
        try {
            info = mgr.getPackageInfo(pname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Long.toString(info.firstInstallTime);

    }

    @Override
    protected void onResume() {
        // Restarts the stream only when ScreenReceiver reports the screen was off; this pairs with
        // onPause, which stops the player only while the screen is on.
        if (ScreenReceiver.wasScreenOn == false)
            PlayVideo();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (ScreenReceiver.wasScreenOn == true)
            player.stop();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops playback and then calls finish, which exits the process, so leaving the activity ends
     * the app instead of pausing it.
     */
    @Override
    protected void onStop() {
        player.stop();
        super.onStop();
        finish();
    }

    /**
     * Every path into onDestroy, including a logout from erunnable, ends in finish and so in the
     * process exit.
     */
    @Override
    public void onDestroy() {
        finish();

        super.onDestroy();

    }

    /**
     * Tears down the WebView, unregisters the receiver, cancels the countdown, closes all
     * activities in the task and then calls System.exit(0). That call does not return, so code
     * placed after a call to finish never runs.
     */
    @Override
    public void finish() {

        mWebView.removeAllViews();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearView();
        mWebView.destroy();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        cancelTimer();
        finishAffinity();
        System.exit(0);

        return;
    }

    /**
     * The branch is empty and super is not called, so the default back behaviour never closes the
     * activity; BACK is handled in dispatchKeyEvent instead.
     */
    @Override
    public void onBackPressed() {
        if (mypage.equals("main_menu")) {
        }
    }

    /**
     * super passes each key to the focused view, the WebView included, before anything below runs.
     * Native handling acts only on key down, and the method returns super's result, except for
     * KEYCODE_0, which always returns true.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = super.dispatchKeyEvent(event);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Any key press hides the countdown label and restarts the four-hour countdown.
            brojacv.setVisibility(View.GONE);
            cancelTimer();
            startTimer();

            // Any key press also closes an open search box: it hides the keyboard, clears the text
            // and gives focus back to the page.
            if (edSearch.getVisibility() == View.VISIBLE) {
                msear = 0;
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                mWebView.requestFocus();
                edSearch.setText("");
                edSearch.setVisibility(View.GONE);
            }

            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DEL:
                    // When nothing is previewed, the overlay is off, the main menu is shown and
                    // nothing plays, finish ends the process and nothing below runs.
                    if (preview == -1 && rcu == 0 && mypage.equals("main_menu") && vplay == 0) finish();
                    // In mode 1, BACK cancels by sending an empty password; otherwise it submits
                    // the typed text and keeps it for the next time callpass opens the field.
                    if (edpassv.getVisibility() == View.VISIBLE) {
                        if (mpassw == 1) {
                            mpassw = 0;
                            mWebView.loadUrl("javascript:MessuTV.passw('')");
                            lastpassw = "";
                        } else {
                            mWebView.loadUrl("javascript:MessuTV.passw(" + JSONObject.quote(edpassv.getText().toString()) + ")");
                            lastpassw = edpassv.getText().toString();
                        }

                        View view = this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        mWebView.requestFocus();
                        edpassv.setText("");
                        edpassv.setVisibility(View.GONE);
                    }
                    // An open picker takes priority, so BACK only closes it on that press.
                    if (picker == 1) {
                        picker = 0;
                        mWebView.loadUrl("javascript:MessuVC.picker()");
                    } else if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {
                        if (vplay == 1) {
                            player.setPlayWhenReady(false);
                            player.stop();
                        }
                        if(keyCode==KeyEvent.KEYCODE_BACK) mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        stotalDelay = 0;
                        vplay = 0;
                    } else if (mypage.equals("main_menu") || mypage.equals("tv.show")) {
                        // On the menu and live pages, BACK acts only when nothing plays; it sends
                        // DEL and sets the page name back to main_menu.
                        if (vplay == 0) {
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                            mypage = "main_menu";
                        }

                    } else if(mypage.equals("audioclub_show")){
                        mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        mypage = "main_menu";
                    }
                    break;
                case KeyEvent.KEYCODE_0:
                    return true;
                case KeyEvent.KEYCODE_SPACE:
                    if (picker == 1) {
                        picker = 0;
                        mWebView.loadUrl("javascript:MessuVC.picker()");
                    }
                    break;
                case KeyEvent.KEYCODE_H:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BOOKMARK:
                case KeyEvent.KEYCODE_TV_INPUT:
                    // The menu-type keys toggle the overlay on a live preview or on a stopped VOD
                    // page. When a VOD or EPG stream plays or is paused, they switch vplay between
                    // 1 and 2.
                    if (mypage.equals("tv.show") && preview == 1) {
                        if (rcu == 1) {
                            mWebView.loadUrl("javascript:Player.rcu('0')");
                            rcolor = 0;
                        } else {
                            mWebView.loadUrl("javascript:Player.rcu('1')");
                        }
                    }
                    if (mypage.equals("vclub.show")) {
                        if (vplay == 0) {
                            if (rcu == 1) {
                                mWebView.loadUrl("javascript:Player.rcu('0')");
                                rcolor = 0;
                            } else {
                                mWebView.loadUrl("javascript:Player.rcu('1')");
                            }
                        } else if (vplay == 1) {
                            player.setPlayWhenReady(false);
                            // Every pause, resume or seek restarts the position report and sends
                            // FORWARD_DEL to the page.
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                            vplay = 2;
                        } else if (vplay == 2) {
                            player.setPlayWhenReady(true);
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                            vplay = 1;
                        }
                    }
                    if (mypage.equals("epg_simple.show")) {
                        if (vplay == 1) {
                            player.setPlayWhenReady(false);
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                            vplay = 2;
                        } else if (vplay == 2) {
                            player.setPlayWhenReady(true);
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                            vplay = 1;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // ENTER in mode 1 closes the password field, calls passwch and keeps the typed
                    // text in lastpassw.
                    if (mpassw == 1) {
                        View view = this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        mpassw = 0;
                        mWebView.requestFocus();
                        mWebView.loadUrl("javascript:MessuTV.passwch('')");
                        lastpassw = edpassv.getText().toString();
                        edpassv.setText("");
                        edpassv.setVisibility(View.GONE);
                    }
                    // ENTER on the VOD or live page closes the overlay and the search box and sets
                    // rcu to 0 here, instead of waiting for setRCU.
                    if (mypage.equals("vclub.show") || mypage.equals("tv.show")) {
                        mWebView.loadUrl("javascript:Player.rcu('0')");
                        rcolor = 0;
                        edSearch.setText("");
                        edSearch.setVisibility(View.GONE);
                        rcu = 0;
                    }
                    if (mypage.equals("exit")) {
                        finish();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:

                    // LEFT and RIGHT both toggle mlogout on the exit page, and erunnable reads it
                    // after OK.
                    if (mypage.equals("exit")) {
                        if (mlogout == 0) mlogout = 1;
                        else mlogout = 0;
                    }

                    // RIGHT on a preview without the overlay stops it from playing (not ready,
                    // vplay 0); with the overlay open, it asks the page to close the overlay.
                    if (mypage.equals("main_menu") || mypage.equals("tv.show")) {
                        if (preview == 1 && rcu == 0) {
                            vplay = 0;
                            player.setPlayWhenReady(false);
                        }
                        if (rcu == 1) {
                            mWebView.loadUrl("javascript:Player.rcu('0')");
                            rcolor = 0;
                        }

                    } else if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {

                    }

                    if (vplay == 1) {

                        if (rcu == 0 && (mypage.equals("vclub.show") || mypage.equals("epg_simple.show"))) {
                            // Seeks forward 60 s: for example, a position of 125000 ms gives
                            // seekTo(185000).
                            position = (int) player.getCurrentPosition() + 60000;
                            player.seekTo(position);
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                        }
                    } else if (mypage.equals("vclub.show")) {
                        // On a stopped VOD page with the overlay open and no colour picked, RIGHT
                        // picks blue ('4').
                        if (rcu == 0 || rcolor != 0) {
                        } else {
                            if (rcu != 0) {
                                mWebView.loadUrl("javascript:Player.rccolor('4')");
                                mWebView.loadUrl("javascript:MessuVC.messb()");
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:

                    if (vplay == 1) {

                        if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {
                            // UP seeks forward 10 minutes (600000 ms) in VOD or EPG; on a live
                            // page with the overlay open and no colour picked, it picks yellow
                            // ('3').
                            position = (int) player.getCurrentPosition() + 600000;
                            player.seekTo(position);
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                        } else if (mypage.equals("tv.show")) {

                            if (rcu == 0) return result;
                            if (rcolor != 0) return result;

                            if (rcu != 0) {
                                mWebView.loadUrl("javascript:Player.rccolor('3')");
                                mWebView.loadUrl("javascript:MessuTV.messy()");
                            }


                        }
                    } else if (mypage.equals("vclub.show")) {
                        // On a stopped VOD page, UP with the overlay open runs MessuVC.messy and
                        // closes the overlay, clearing rcu and rcolor right here.
                        if (rcolor != 0) {
                        } else {
                            if (rcu != 0) {
                                mWebView.loadUrl("javascript:MessuVC.messy()");
                                mWebView.loadUrl("javascript:Player.rcu('0')");
                                rcolor = 0;
                                rcu = 0;
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:

                    if (mypage.equals("exit")) {
                        if (mlogout == 0) mlogout = 1;
                        else mlogout = 0;
                    }

                    // LEFT on a preview clears the saved password. Without the overlay it stops
                    // the preview; with the overlay open and no colour picked, it picks green
                    // ('2').
                    if (mypage.equals("main_menu") || mypage.equals("tv.show")) {
                        if (preview == 1) {
                            lastpassw = "";
                            if (rcu == 0) {
                                player.stop();
                                player.setPlayWhenReady(false);
                                vplay = 0;

                            } else {
                                if (rcolor == 0) {
                                    mWebView.loadUrl("javascript:Player.rccolor('2')");
                                    mWebView.loadUrl("javascript:MessuTV.messg()");
                                }
                            }
                        }
                    }

                    if (vplay == 1) {

                        if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {

                            if (rcu == 0) {
                                // Seeks back 60 s, for example from 125000 to 65000, and resets
                                // the subtitle scan to cue 0 so that cues before the old position
                                // can match again.
                                position = (int) player.getCurrentPosition() - 60000;
                                player.seekTo(position);
                                mPosition.post(runnable);
                                mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                                endctrltime = 0;
                                currtitl = 0;
                            }

                        }


                    } else if (mypage.equals("vclub.show")) {
                        if (rcu == 0 || rcolor != 0) {
                        } else {
                            if (rcu != 0) {
                                mWebView.loadUrl("javascript:Player.rccolor('2')");
                                mWebView.loadUrl("javascript:MessuVC.messg()");
                            }
                        }
                    }

                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (vplay == 1) {

                        if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {

                            // DOWN seeks back 10 minutes; on a live page with the overlay open and
                            // no colour picked, it picks red ('1').
                            position = (int) player.getCurrentPosition() - 600000;
                            player.seekTo(position);
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                            endctrltime = 0;
                            currtitl = 0;
                        } else if (mypage.equals("tv.show")) {

                            if (rcu == 0) return result;
                            if (rcolor != 0) return result;

                            if (rcu != 0) {
                                mWebView.loadUrl("javascript:Player.rccolor('1')");
                                mWebView.loadUrl("javascript:MessuTV.messr()");
                            }


                        }
                    } else if (mypage.equals("vclub.show")) {
                        if (rcolor != 0) {
                        } else {
                            if (rcu != 0) {
                                mWebView.loadUrl("javascript:Player.rccolor('1')");
                                mWebView.loadUrl("javascript:MessuVC.messr()");
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:

                    // OK on the menu or live page sets ctrlOK. With the overlay open, yellow (3)
                    // makes it call rcu('0') and any other colour makes it call rcu('1'); rcolor
                    // is cleared in both cases.
                    if (mypage.equals("main_menu") || mypage.equals("tv.show")) {
                        ctrlOK = 1;
                        if (rcu > 0) {
                            if (rcolor != 3) {
                                mWebView.loadUrl("javascript:Player.rcu('1')");
                                rcolor = 0;
                            } else {
                                mWebView.loadUrl("javascript:Player.rcu('0')");
                                rcolor = 0;
                            }
                        }
                    } else if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {
                        // OK in VOD or EPG sets preview to 0, for full screen at the next
                        // myscreen. It then shows the position if a stream is loaded, or otherwise
                        // closes the overlay when a colour is picked.
                        if (preview != 0)
                            preview = 0;
                        if (vplay > 0) {
                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));

                        }
                        else if (rcu > 0 && rcolor > 0) {
                            mWebView.loadUrl("javascript:Player.rcu('0')");
                            rcolor = 0;
                        }


                    } else if (mypage.equals("exit")) {

                        // OK on the exit page does not quit at once: erunnable runs one second
                        // later and reads mlogout then.
                        sHandler.postDelayed(erunnable, 1000);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // Next and fast-forward seek +60 s only while ctrlOK is 0; rewind always seeks
                    // back 60 s and also resets the subtitle scan.
                    if (ctrlOK == 0) {
                        position = player.getCurrentPosition() + 60000;
                        player.seekTo(position);
                        mPosition.post(runnable);
                        mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    position = player.getCurrentPosition() - 60000;
                    player.seekTo(position);
                    mPosition.post(runnable);
                    mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                    endctrltime = 0;
                    currtitl = 0;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play/pause switches vplay between 1 and 2, and only on the VOD and EPG
                    // pages.
                    if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {
                        if (vplay == 1) {
                            player.setPlayWhenReady(false);

                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                            vplay = 2;

                        } else if (vplay == 2) {

                            player.setPlayWhenReady(true);

                            mPosition.post(runnable);
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
                            vplay = 1;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // STOP on VOD or EPG pauses a playing stream without calling player.stop, ends
                    // the subtitle loop and tells the page with DEL.
                    if (mypage.equals("vclub.show") || mypage.equals("epg_simple.show")) {
                        if (vplay == 1) {
                            player.setPlayWhenReady(false);
                        }
                        mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        stotalDelay = 0;
                        vplay = 0;
                    } else if (mypage.equals("main_menu") || mypage.equals("tv.show")) {
                        if (vplay == 0) {
                            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        }
                    } else if (mypage.equals("audioclub_show")) {
                        mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        mypage = "main_menu";
                    }
                    break;
                // The colour keys pass 1 red, 2 green, 3 yellow or 4 blue to rccolor along with
                // the matching MessuTV or MessuVC message. Yellow on VOD, and blue on the menu or
                // live page, call Player.rcu('0') instead.
                case KeyEvent.KEYCODE_PROG_RED:
                    if (mypage.equals("tv.show")) {
                        mWebView.loadUrl("javascript:Player.rccolor('1')");
                        mWebView.loadUrl("javascript:MessuTV.messr()");
                    }
                    if (mypage.equals("vclub.show")) {
                        mWebView.loadUrl("javascript:Player.rccolor('1')");
                        mWebView.loadUrl("javascript:MessuVC.messr()");
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_GREEN:
                    if (mypage.equals("main_menu") || mypage.equals("tv.show")) {
                        mWebView.loadUrl("javascript:Player.rccolor('2')");
                        mWebView.loadUrl("javascript:MessuTV.messg()");
                    }
                    if (mypage.equals("vclub.show")) {
                        mWebView.loadUrl("javascript:Player.rccolor('2')");
                        mWebView.loadUrl("javascript:MessuVC.messg()");
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    if (mypage.equals("tv.show")) {
                        mWebView.loadUrl("javascript:Player.rccolor('3')");
                        mWebView.loadUrl("javascript:MessuTV.messy()");
                    }
                    if (mypage.equals("vclub.show")) {
                        mWebView.loadUrl("javascript:MessuVC.messy()");
                        mWebView.loadUrl("javascript:Player.rcu('0')");
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_BLUE:
                    if (mypage.equals("main_menu") || mypage.equals("tv.show")) {
                        mWebView.loadUrl("javascript:Player.rcu('0')");
                    }
                    if (mypage.equals("vclub.show")) {
                        mWebView.loadUrl("javascript:Player.rccolor('4')");
                        mWebView.loadUrl("javascript:MessuVC.messb()");
                    }
                    break;
            }
        }

        return result;
    }


    /**
     * Ticks once a second for forcount ms, storing the seconds left in restart at each tick. Below
     * 60 it shows the warning, so with 45 s left the label starts "45 sec to Sleep!". When it runs
     * out, it stops the player and calls finish, which ends the process.
     */
    void startTimer() {

        cTimer = new CountDownTimer(forcount, 1000) {
            public void onTick(long millisUntilFinished) {
                restart = (int) (millisUntilFinished / 1000);
                if (restart < 60) {
                    brojacv.setVisibility(View.VISIBLE);
                    brojacv.setText(restart + " sec to Sleep!\n" + "use remote control!!");
                }
            }

            public void onFinish() {
                brojacv.setVisibility(View.GONE);

                player.stop();
                player.setPlayWhenReady(false);
                vplay = 0;
                finish();
            }
        };

        cTimer.start();
    }


    /**
     * cTimer stays null until the first key press, and finish can run before any key is pressed.
     */
    void cancelTimer() {
        if (cTimer != null)
            cTimer.cancel();
    }

    /**
     * Places the player under the page. Preview 1 gives a fixed window: at 925,120 sized 875×515
     * on screens wider than 1280, and at 620,87 sized 585×340 otherwise. Preview 0 fills
     * videox×videoy from the origin, -1 leaves the layout unchanged, and nothing changes while the
     * overlay is on.
     */
    public void myscreen() {

        if (rcu != 0) return;

        if (preview == 1) {

            if (videox > 1280) {
                splayerView.setX(925);
                splayerView.setY(120);
                splayerView.setLayoutParams(new FrameLayout.LayoutParams(875, 515));
            } else {
                splayerView.setX(620);
                splayerView.setY(87);
                splayerView.setLayoutParams(new FrameLayout.LayoutParams(585, 340));
            }

        } else if (preview == 0) {

            splayerView.setX(0);
            splayerView.setY(0);
            splayerView.setLayoutParams(new FrameLayout.LayoutParams(videox, videoy));
        }
    }

    /**
     * Shows the password field filled with the last entry. Mode 1 forces the keyboard open; other
     * modes hide it, so input comes from the remote.
     */
    private void callpass() {

        edpassv.setVisibility(View.VISIBLE);
        edpassv.requestFocus();
        edpassv.setText(lastpassw);

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mpassw == 1) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }

    /**
     * Shows and focuses the search box, which is always empty here because every close clears it.
     * The saved password goes back into the password field.
     */
    private void callsearc() {
        edSearch.setVisibility(View.VISIBLE);
        edSearch.requestFocus();
        edpassv.setText(lastpassw);
    }

    /**
     * Seeks to vktime seconds: setTime("90") gives seekTo(90000). It then starts the position
     * report and signals the page.
     */
    private void time() {

        player.seekTo(vktime * 1000);

        mPosition.post(runnable);
        mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));

    }

    /**
     * Stops the player and builds a new source from murl on each call. EPG pages always use HLS.
     * Other pages use progressive media when isHLS is 0, with the TS extractor accepting non-IDR
     * keyframes and text tracks turned off, and HLS otherwise. It replaces the state listener,
     * starts playback and sets vplay to 1. It touches views, so bridge calls reach it through
     * mHandler.
     */
    private void PlayVideo() {

        MediaSource videoSource;

        player.stop();

        if (mypage.equals("epg_simple.show")) {
            videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(murl));
            // Both flags ask prepare to reset the position and the player state for the new
            // source.
            player.prepare(videoSource, true, true);
        } else {

            if (isHLS == 0) {
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
                mediaSource = new ProgressiveMediaSource.Factory(
                        httpDataSourceFactory,
                        extractorsFactory).createMediaSource(MediaItem.fromUri(murl));
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                player.setMediaSource(mediaSource);
                player.prepare();

            } else {
                videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(murl));
                player.prepare(videoSource, true, true);
            }
        }


        // Without this removal, each call would add one more listener, and an ended stream would
        // restart once per listener.
        if (playerListener != null) player.removeListener(playerListener);
        playerListener = new Player.Listener() {

            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // The listener acts only while vplay is 1, so state changes during pause (2) or
                // after stop (0) are ignored.
                if (vplay == 1) {
                switch (playbackState) {

                    case Player.STATE_IDLE:

                        mypage.equals("tv.show");

                        break;

                    case Player.STATE_BUFFERING:

                        // On the live page, every buffering state leads to seekTo(0).
                        if (mypage.equals("tv.show")) player.seekTo(0);
                        break;
                    case Player.STATE_READY:

                        // Live streams fill the view and start as soon as they are ready; VOD
                        // keeps its aspect ratio with FIT.
                        if (mypage.equals("tv.show")) {
                            player.setPlayWhenReady(true);
                            splayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        }
                        if(mypage.equals("vclub.show")) splayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        break;

                    case Player.STATE_ENDED:

                        // An ended stream is reopened from murl through PlayVideo, so it plays
                        // again from the start.
                        player.seekTo(0);
                        PlayVideo();

                        break;

                }
                }
            }

            public void onPlayWhenReadyCommitted() {

            }


        };
        player.addListener(playerListener);
        player.setPlayWhenReady(true);
        vplay = 1;
    }


    /**
     * Writes content to the public Documents directory, creating the directory if needed and
     * deleting any old file first; the context parameter is not used. readStoredMac reads the same
     * file through a path built from the external storage root. Write errors are only printed.
     */
    public void saveStoredMac(Context context, String filename, String content) {
        File externalStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

        // Provjeri da li direktorijum postoji
        if (!externalStorageDir.exists()) {
            externalStorageDir.mkdirs();
        }

        File file = new File(externalStorageDir, filename);

        // Ako fajl već postoji, briši ga
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(content.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks length characters from candidateChars, uniformly and with repeats allowed;
     * getMacAddress asks for pairs such as "Q7".
     */
    public static String generateRandomChars(String candidateChars, int length) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
        }

        return sb.toString();
    }

    /**
     * Reads Documents/<mysn> under the external storage root and joins its lines with no
     * separator. It returns an empty string when the file is missing or cannot be read, and
     * getMacAddress treats that as having no stored id.
     */
    public String readStoredMac() {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        externalStorageDir = new File(externalStorageDir, "/Documents/" + mysn);

        if (externalStorageDir.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(externalStorageDir);
                 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                return stringBuilder.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return "";
    }

    /**
     * Builds a new id of "0B:" plus five pairs joined by colons: 3 + 5×2 + 4 = 17 characters,
     * matching both 17-step loops. If an id is already stored, it recovers that id instead. Either
     * way it sends n='<id>'='<codes>' to the portal and returns the id.
     */
    public String getMacAddress() {

        String g = "0B:";
        for (int i = 0; i < 5; i++) {
            g += generateRandomChars("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890", 2);
            if (i < 4)
                g += ":";
        }

        String address = readStoredMac();

        String s = "";
        String ss = "";
        // An empty string from readStoredMac means this is the first run, so the new random id is
        // saved.
        if (address.equals("")) {

            // The stored form shifts each character by the matching digit; the reported form lists the shifted codes
            for (int i = 0; i < 17; i++) {
                s += (char) (g.charAt(i) + "03174923042539482".charAt(i));
                // Each sum of the two character codes is added to ss as decimal digits, with no
                // separator.
                ss += (g.charAt(i) + "03174923042539482".charAt(i));
            }

            saveStoredMac(this, mysn, s);

        } else {

            g = "";

            for (int i = 0; i < 17; i++) {
                // Subtracting the same key character brings back the original id, and s rebuilds
                // the decimal code list, so ss matches what the first run sent.
                g += (char) (address.charAt(i) - "03174923042539482".charAt(i));
                s += (int) address.charAt(i);
            }

            ss = s;

        }

        s = "n='" + g;
        s += "'='";
        s += ss;
        s += "'";

        // The request runs on an AsyncTask thread; the host can be overridden through the
        // portal.host system property.
        new ClientSocketTask(System.getProperty("portal.host", "media-portal.example"), 1121, s).execute();

        return g;
    }

    /**
     * Sends one line over plain TCP and reads one line back; the reply becomes the WebView URL.
     */
    public class ClientSocketTask extends AsyncTask<Void, Void, String> {
        private String serverIp;
        private int serverPort;
        private String messageToSend;

        public ClientSocketTask(String serverIp, int serverPort, String messageToSend) {
            this.serverIp = serverIp;
            this.serverPort = serverPort;
            this.messageToSend = messageToSend;
        }

        @Override
        protected String doInBackground(Void... params) {
            Socket socket = null;
            String link = "";
            try {
                socket = new Socket();
                // The connection attempt gives up after 5000 ms.
                socket.connect(new InetSocketAddress(serverIp, serverPort), 5000); // Postavi timeout

                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
                // With autoflush on, println sends the message and a line separator at once.
                out.println(messageToSend);

                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Only the first line of the reply is used; readLine gives null if the server
                // closes the connection before sending a line.
                String response = in.readLine();
                link = response;
                mylink = response;
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O error the result is this error text, and onPostExecute loads it just
                // like a normal reply.
                link = "Greška: " + e.getMessage();
            } finally {
                try {
                    if (socket != null) socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return link;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so it can safely use mWebView here.
            mylink = result;
            mWebView.loadUrl(mylink);
        }
    }

    /**
     * JavaScript bridge. Its methods run on the WebView's own background thread, so the ones that
     * change views post the work to mHandler; the others only set fields.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        // Metoda koju poziva JavaScript za čuvanje podataka
        @JavascriptInterface
        public void saveToc(String content) throws IOException {
            // Overwrites the internal file toc on each call.
            File file = new File(mContext.getFilesDir(), "toc");
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            try {
                fileOutputStream.write(content.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                fileOutputStream.close();
            }
        }

        @JavascriptInterface
        public String getSNM() {
            // Returns the first-install serial made by getSN.
            return mysn;
        }

        // Metoda koju poziva JavaScript za čitanje podataka
        @JavascriptInterface
        public String readToc() throws IOException {
            File file = new File(mContext.getFilesDir(), "toc");
            // File.length() is 0 for a missing file, so a missing toc returns an empty string; the
            // bytes are decoded with the default charset.
            byte[] buffer = new byte[(int) file.length()];

            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    fileInputStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fileInputStream.close();
                }
            }
            return new String(buffer);
        }

        @JavascriptInterface
        public void showToast(String page) {
            // Despite its name, this records the current page name that the key handler compares
            // against.
            mypage = page;
        }
        @JavascriptInterface
        public void setTime( String seconds) {
            // parseInt throws on text that is not a number, before anything is posted.
            vktime = Integer.parseInt(seconds);
            mHandler.post(new Runnable() {
                public void run() {
                    time();
                    mHandler.removeCallbacks(this);
                }
            });
        }

        @JavascriptInterface
        public void msidebar() {
            // Marks the picker as open for the BACK and SPACE handling.
            picker = 1;
        }

        @JavascriptInterface
        public void msearch(String mode) {
            // The mode is stored before callsearc runs on the main thread.
            msear = Integer.parseInt(mode);
            mHandler.post(new Runnable() {
                public void run() {
                    callsearc();
                    mHandler.removeCallbacks(this);
                }
            });
        }

        @JavascriptInterface
        public void mpassword(String mode) {
            // Mode 1 makes callpass force the keyboard open.
            mpassw = Integer.parseInt(mode);
            mHandler.post(new Runnable() {
                public void run() {
                    callpass();
                    mHandler.removeCallbacks(this);
                }
            });
        }

        @JavascriptInterface
        public void setRCU(String state) {
            // Turns the overlay on or off; the D-pad and OK branches read it.
            rcu = Integer.parseInt(state);
        }

        @JavascriptInterface
        public void setRcolor(String color) {
            rcolor = Integer.parseInt(color);
        }

        @JavascriptInterface
        public void setPage(String page) {
            // Stores the layout mode and resizes the player on the main thread.
            preview = Integer.parseInt(page);
            mHandler.post(new Runnable() {
                public void run() {
                    myscreen();
                    mHandler.removeCallbacks(this);
                }
            });
        }

        @JavascriptInterface
        public void debug(String message) {
        }

        @JavascriptInterface
        public void screen(String value) {
        }

        @JavascriptInterface
        public void url(String url) {
            // The first URL moves preview from -1 to 0; later calls keep whatever setPage set.
            murl = url;
            if (preview == -1) preview = 0;
        }

        @JavascriptInterface
        public void srt(String srtUrl) {
            // A malformed URL is ignored and the previous cues are kept; a valid one is downloaded
            // and parsed off the main thread.
            msrt = srtUrl;
            mHandler.post(new Runnable() {
                public void run() {
                    mHandler.removeCallbacks(this);
                }
            });

            URL url;
            try {
                url = new URL(msrt);
                new ReadTextTask().execute(url);
            } catch (MalformedURLException e1) {
            }
        }

        /**
         * Downloads and parses an SRT file into new lists, then hands them to the activity on the
         * main thread.
         */
        private class ReadTextTask extends AsyncTask<URL, Void, String> {
            // Filled off the main thread; the subtitle loop gets them in onPostExecute
            ArrayList<String> stime = new ArrayList<String>();
            ArrayList<String> etime = new ArrayList<String>();
            ArrayList<String> titlt = new ArrayList<String>();

            @Override
            protected String doInBackground(URL... params) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(params[0].openStream()))) {
                    StringBuilder builder = new StringBuilder();
                    String currentLine;

                    // Matches a cue number with its whitespace, the start time, " --> ", the end
                    // time, one whitespace character and the text; DOTALL lets the text run over
                    // several lines.
                    Pattern regex = Pattern.compile(
                            "(\\d+\\s)" +
                                    "([\\d:,]+)" +
                                    "( --> )" +
                                    "([\\d:,]+)" +
                                    "(\\s)" +
                                    "(.*)",
                            Pattern.DOTALL
                    );

                    // Each blank-line separated block is one subtitle entry
                    while ((currentLine = reader.readLine()) != null) {
                        // Non-empty lines build up one block, and a blank line ends it, so each
                        // block holds exactly one cue.
                        if (currentLine.length() > 0) builder.append(currentLine).append("\n");
                        else {
                            Matcher matcher = regex.matcher(builder.toString());

                            while (matcher.find()) {

                                stime.add(timeMs(matcher.group(2)));
                                etime.add(timeMs(matcher.group(4)));
                                titlt.add(matcher.group(6));

                            }
                            builder.setLength(0);
                        }
                    }

                    // The last block is matched after the loop, for files that do not end with a
                    // blank line.
                    Matcher matcher = regex.matcher(builder.toString());

                    while (matcher.find()) {

                        stime.add(timeMs(matcher.group(2)));
                        etime.add(timeMs(matcher.group(4)));
                        titlt.add(matcher.group(6));

                    }

                } catch (IOException e) {
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // Swaps in the new lists on the main thread, resets the scan and starts the
                // subtitle loop.
                MainActivity.this.stime = stime;
                MainActivity.this.etime = etime;
                MainActivity.this.titlt = titlt;
                endctrltime = 0;
                currtitl = 0;
                showtitl = 0;
                stotalDelay = 1;
                sPosition.post(srunnable);
            }

        }


        /**
         * Turns "HH:MM:SS,mmm" into milliseconds as a string. For "00:01:02,500": h 0, m 1, and
         * seconds plus milliseconds joined as "02500" give 2500, so the total is 62500. It returns
         * an empty string when nothing matches.
         */
        private String timeMs(String time) {

            String ms = "";
            Pattern regex = Pattern.compile(
                    "(\\d+):(\\d{2}):(\\d{2}),(\\d{3})"
            );

            Matcher matcher = regex.matcher(time);

            while (matcher.find()) {

                int h = Integer.parseInt(matcher.group(1));
                int m = Integer.parseInt(matcher.group(2));
                int s = Integer.parseInt(matcher.group(3) + matcher.group(4));

                ms += h * 3600000 + m * 60000 + s;

            }

            return ms;
        }

        @JavascriptInterface
        public void play() {

            // PlayVideo touches views, so it is posted to the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    PlayVideo();
                    mHandler.removeCallbacks(this);
                }
            });
        }

        @JavascriptInterface
        public void setHLS(int hls) {
            // The page passes a number here, and PlayVideo reads it the next time it runs.
            isHLS = hls;
        }

    }

    /**
     * Counts the runs of the current position report.
     */
    int totalDelay = 0;

    /**
     * Each run sends the duration. Runs 1 to 5 also send the position and repost after one second;
     * run 6 stops and resets the counter, so one post reports for about five seconds.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            long u = player.getDuration();

            mWebView.loadUrl("javascript:Player.takeMediaLEN('" + u + "')");

            totalDelay++;
            if (totalDelay <= 5) {
                long cpos = player.getCurrentPosition();
                mWebView.loadUrl("javascript:Player.curpos('" + cpos + "')");
                mPosition.postDelayed(this, 1000);
            } else {
                mPosition.removeCallbacks(this);
                totalDelay = 0;
            }
        }
    };


    /**
     * Runs one second after OK on the exit page: mlogout 1 ends the app through onDestroy, and
     * otherwise it clears mlogout and returns to main_menu.
     */
    Runnable erunnable = new Runnable() {
        public void run() {

            if (mypage.equals("exit")) {


                if (mlogout == 1) onDestroy();
                mlogout = 0;
                mypage = "main_menu";
            }

            sHandler.removeCallbacks(this);
        }
    };

    /**
     * While it is nonzero the subtitle loop keeps running. Loading subtitles sets it to 1; BACK,
     * STOP and hiding the last cue set it to 0.
     */
    int stotalDelay = 0;

    /**
     * Every millisecond it either searches for a cue that covers the current position and shows
     * it, or waits for the shown cue's end and hides it. It stops once stotalDelay is 0.
     */
    Runnable srunnable = new Runnable() {
        public void run() {

            if (stotalDelay > 0) {
                long cpos = player.getCurrentPosition();

                if (showtitl == 0) {
                    // Finds the first cue from currtitl whose start is at or before the position
                    // and whose end is after it; cues the position has already passed are skipped.
                    for (int i = currtitl; i < stime.size(); i++) {
                        if (cpos >= Integer.parseInt(stime.get(i))) {
                            endctrltime = Integer.parseInt(etime.get(i));

                            if (cpos < endctrltime) {
                                endctrltime = Integer.parseInt(etime.get(i));
                                currtitl = i + 1;
                                showtitl = 1;

                                // The text group ends with "\n", and split drops the trailing
                                // empty piece; only the first two lines of a cue are shown.
                                String parts[] = titlt.get(i).split("\n");

                                if (parts.length > 1)
                                    mWebView.loadUrl("javascript:Player.showtwo(" + JSONObject.quote(parts[0]) + "," + JSONObject.quote(parts[1]) + ")");
                                else
                                    mWebView.loadUrl("javascript:Player.showone(" + JSONObject.quote(parts[0]) + ")");
                                break;
                            }
                        }
                    }

                } else {
                    if (cpos >= endctrltime) {
                        showtitl = 0;
                        mWebView.loadUrl("javascript:Player.hide('1')");
                        // Hiding the last cue ends the loop on its next run.
                        if (currtitl == stime.size())
                            stotalDelay = 0;
                    }
                }


                // Reposts after 1 ms, so checks run as often as the main looper allows.
                sPosition.postDelayed(this, 1);
            } else {
                stotalDelay = 0;
                sPosition.removeCallbacks(this);
            }
        }
    };

}
