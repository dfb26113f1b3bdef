/*
 * Shows one episode of a comic in a WebView and lets the reader move between episodes, rate them,
 * share links and toggle reading options. onCreate applies the account's options, wires the
 * buttons and a touch overlay over the WebView, then starts a background thread that runs
 * LoadContent; whatever happens there, CompleteHandler then runs on the main thread, adopts the
 * loaded title list and calls ShowSubtitle to load the current episode. _currentPage counts from
 * the first episode, while the title and URL lists hold episodes in reverse order, so the current
 * entry is always read at size - _currentPage - 1. When MyApp.currentCode is 0 the activity reads
 * and writes its position through the current favourite entry and sets favUpdated.
 */
package chky.toondrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import chky.toondrive.GCM.GCMManager;
import chky.toondrive.data.FavData;
import chky.toondrive.data.ToonData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements GCMManager.GCMListener so that subscribe and unsubscribe requests made from the push
 * button report back through onSubscribe.
 */
public class ContentViewActivity extends Activity implements GCMManager.GCMListener
{
	/**
	 * Shared app state: account options, favourites, current code and page, saved orientation and
	 * the database helper.
	 */
	private MyApp				_myApp;
	private ProgressBar			progressBar;
	private WebView				_webView;
	private RelativeLayout		_rootLayout;
	private ImageView			_header_l, _header_r;
	/**
	 * Episode titles used by the page selector and the share texts; replaced wholesale by
	 * _tempTitleList in CompleteHandler.
	 */
	private ArrayList<String>	_subTitleList;
	/**
	 * Episode URL suffixes appended to the view link; filled directly by LoadContent on the loader
	 * thread.
	 */
	private ArrayList<String>	_subUrlList;
	/**
	 * Titles gathered on the loader thread and handed over to _subTitleList only when at least one
	 * was read.
	 */
	private ArrayList<String>	_tempTitleList;
	private ImageButton			_btn_menuLock, _btn_rotateLock, _btn_useSwipeMenu, _btn_push, _btn_pcView;
	private ImageButton			_btn_prev, _btn_select, _btn_next, _btn_rate;
	private RelativeLayout		_topBar;
	private LinearLayout		_bottomBar;
	/**
	 * Tracks whether the top and bottom bars are shown; set before their animations finish.
	 */
	private boolean				_isMenuVisible;
	private ToonData			_currentContent;
	/**
	 * Comic code and zero-based episode index being viewed, resolved in LoadContent.
	 */
	private int					_currentCode, _currentPage;
	/**
	 * Created in onCreate on the main thread, so its messages are handled there.
	 */
	private CompleteHandler		_completeHandler;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_myApp = (MyApp) getApplicationContext();

		_subTitleList = new ArrayList<String>();
		_subUrlList = new ArrayList<String>();
		_tempTitleList = new ArrayList<String>();

		// 화면 회전 처리
		if ( _myApp._accountList.size() > 0 )
		{
			// A locked account maps the stored rotation to a fixed orientation: 90 to landscape,
			// 180 to reverse portrait, 270 to reverse landscape, anything else to portrait. An
			// unlocked account follows the sensor; with no accounts no orientation is requested.
			if ( _myApp.getCurrentAccountObject().option_rotateLock )
			{
				switch (_myApp._orientation)
				{
				case Surface.ROTATION_90:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_270:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				default:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				}
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}

		// 상단 메뉴바 및 액션바 숨기기
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if ( !_myApp.getCurrentAccountObject().option_showStatusBar )
		{
			// Hide the status bar.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// The title feature and fullscreen flag are set above because requestWindowFeature must
		// come before setContentView.
		setContentView(R.layout.contentview);

		progressBar = (ProgressBar) findViewById(R.id.cv_progressBar);
		_webView = (WebView) findViewById(R.id.cv_webView);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setBuiltInZoomControls(true);
		// Wide viewport with overview mode makes a page fit the screen width when it first loads.
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.setVerticalScrollbarOverlay(true);
		_webView.setWebViewClient(new SmartWebViewClient());
		_webView.setWebChromeClient(new SmartWebChromeClient());
		// Clearing the cache and disabling it makes every episode load come from the network.
		_webView.clearCache(true);
		_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Hide the zoom controls
		try
		{
			// Both zoom-control calls go through reflection, so when the method is absent the
			// exception lands in a catch below and the controls stay as they were.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			{
				Method getZoomButtonsController = _webView.getClass().getMethod("getZoomButtonsController");
				ZoomButtonsController zoomButtonsController = (ZoomButtonsController) getZoomButtonsController.invoke(_webView);
				zoomButtonsController.getContainer().setVisibility(View.GONE);
			}
			else
			{
				Method setDisplayZoomControls = _webView.getSettings().getClass().getMethod("setDisplayZoomControls", boolean.class);
				setDisplayZoomControls.invoke(_webView.getSettings(), false);
			}
		}
		catch ( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		catch ( NoSuchMethodException e )
		{
			e.printStackTrace();
		}
		catch ( InvocationTargetException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		catch ( SecurityException e )
		{
			e.printStackTrace();
		}

		try
		{
			// The hardware acceleration flag is only set on Honeycomb and later; any failure is
			// printed and ignored.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				// 하드웨어 가속모드 켜기
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		_rootLayout = (RelativeLayout) findViewById(R.id.cv_rootLayout);
		_header_l = (ImageView) findViewById(R.id.header_l);
		_header_r = (ImageView) findViewById(R.id.header_r);

		// This view sits over the WebView and takes every touch, deciding whether it is a tap, a
		// vertical drag, a horizontal swipe or a pinch before passing anything to the page.
		View _touchView = findViewById(R.id.touchView);
		_touchView.setOnTouchListener(new View.OnTouchListener() {
			// sX and sY hold the down point, dX and dY the offset from it, pY the previous dY and
			// aY the vertical travel in the current direction. mode is 0 undecided, 1 swipe, 2
			// vertical drag, 3 pinch; swipeStep is the swipe stage 0 to 2.
			private float				sX, sY, dX, dY, pY, aY;
			private int					mode, swipeStep;
			// Read once when the listener is built, so toggling the option later does not affect
			// this screen.
			private boolean				_touchScrollEnabled = _myApp.getCurrentAccountObject().option_touchScroll;
			private RelativeLayout.LayoutParams	lp_web;
			boolean						_longClicking;
			Handler						_longClickHandler	= new Handler();
			// Fires 750 ms after a touch goes down unless cancelled by movement, a second finger
			// or release; the option is checked when it fires.
			Runnable					_longClickRunnable	= new Runnable() {
				@Override
				public void run()
				{
					if ( _myApp.getCurrentAccountObject().option_longClick )
					{
						// 길게 클릭: 종료
						_webView.stopLoading();
						finish();
					}
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				switch (e.getAction() & MotionEvent.ACTION_MASK)
				{
				// Only records state here; the page receives nothing until the gesture is
				// classified.
				case MotionEvent.ACTION_DOWN:
					sX = e.getX();
					sY = e.getY();
					pY = aY = 0;
					mode = 0;
					swipeStep = 0;

					_longClicking = true;
					_longClickHandler.postDelayed(_longClickRunnable, 750);

					return true;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_UP:

					if ( _longClicking )
					{
						// Releasing before 750 ms cancels the pending long press.
						_longClickHandler.removeCallbacks(_longClickRunnable);
						_longClicking = false;
					}

					switch (mode)
					{
					case 0: // 웹터치로 전달
						// A tap in the top 30% scrolls up and one in the bottom 30% scrolls down;
						// e.g. with a 1000 px WebView, y 250 scrolls up, y 800 scrolls down and y
						// 500 is a tap.
						if ( _touchScrollEnabled )
						{
							if ( e.getY() < (_webView.getHeight() * 0.3) )
							{
								scrollUp();
								break;
							}
							if ( e.getY() > (_webView.getHeight() * 0.7) )
							{
								scrollDown();
								break;
							}
						}
						if ( _isMenuVisible )
						{
							toggleMenuBar();
						}
						// A tap in the middle hides the bars and is replayed on the page: a
						// synthetic down stamped 20 ms earlier here, then the real up event is
						// dispatched after the switch.
						MotionEvent _startTouchEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime() - 20, MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
						_webView.dispatchTouchEvent(_startTouchEvent);
						break;
					case 1: // 스와이프 메뉴 처리
						switch (swipeStep)
						{
						// Stage 1 is a short swipe: finger moving right goes to the previous
						// episode, left to the next one.
						case 1:
							if ( dX > 0 )
							{
								goPrev();
							}
							else
							{
								goNext();
							}
							break;
						case 2:
							// Stage 2 is a long swipe: right returns to the main list, left opens
							// the share menu; stage 0 does nothing.
							if ( dX > 0 )
							{
								_webView.stopLoading();
								startActivity(new Intent(ContentViewActivity.this, ToonDriveActivity.class));
								finish();
							}
							else
							{
								popupSNS();
							}
							break;
						}
						break;
					// Drag and pinch events were already forwarded; the up event is passed on
					// after the switch.
					case 2: // 웹터치로 전달
						break;
					case 3: // 핀치줌은 웹으로 전달
						break;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					dX = e.getX() - sX;
					dY = e.getY() - sY;
					// The gesture is classified on the first move past 10 dp; vertical is tested
					// first, so a diagonal move past both thresholds becomes a drag.
					if ( mode == 0 )
					{
						if ( Math.abs(dY) > _myApp.dpToPx(10) )
						{
							mode = 2;

							if ( _longClicking )
							{
								_longClickHandler.removeCallbacks(_longClickRunnable);
								_longClicking = false;
							}

							// 웹문서로 이벤트 전환
							MotionEvent _startTouchEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
							_webView.dispatchTouchEvent(_startTouchEvent);
						}
						else if ( Math.abs(dX) > _myApp.dpToPx(10) )
						{
							// Horizontal movement becomes a swipe only when the swipe option is
							// on; otherwise it is forwarded as a drag.
							if ( _longClicking )
							{
								_longClickHandler.removeCallbacks(_longClickRunnable);
								_longClicking = false;
							}

							if ( _myApp.getCurrentAccountObject().option_useSwipeMenu )
							{
								mode = 1;
								if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
								{
									// Before Honeycomb the WebView is moved by margins, so its
									// layout params are kept for the moves that follow.
									lp_web = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
								}
							}
							else
							{
								// 웹문서로 이벤트 전환
								MotionEvent _startTouchEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
								_webView.dispatchTouchEvent(_startTouchEvent);
								mode = 2;
							}
						}
					}
					else
					{
						switch (mode)
						{
						// The WebView follows the finger. Under 50 dp is stage 0 (black
						// background, no headers), under 120 dp stage 1 (previous/next headers),
						// beyond that stage 2 (list/share headers). The views are only touched
						// when the stage changes.
						case 1:
							if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
							{
								_webView.setTranslationX(dX);
							}
							else
							{
								lp_web.leftMargin = (int) dX;
								lp_web.rightMargin = -(int) dX;
								_webView.setLayoutParams(lp_web);
							}

							if ( Math.abs(dX) < _myApp.dpToPx(50) )
							{
								if ( swipeStep != 0 )
								{
									_rootLayout.setBackgroundColor(Color.BLACK);
									_header_l.setVisibility(ImageView.GONE);
									_header_r.setVisibility(ImageView.GONE);
									swipeStep = 0;
								}
							}
							else if ( Math.abs(dX) < _myApp.dpToPx(120) )
							{
								if ( swipeStep != 1 )
								{
									_rootLayout.setBackgroundColor(Color.GRAY);
									_header_l.setImageResource(R.drawable.header_prev);
									_header_l.setVisibility(ImageView.VISIBLE);
									_header_r.setImageResource(R.drawable.header_next);
									_header_r.setVisibility(ImageView.VISIBLE);
									swipeStep = 1;
								}
							}
							else
							{
								if ( swipeStep != 2 )
								{
									_rootLayout.setBackgroundColor(Color.parseColor("#cdd05a"));
									_header_l.setImageResource(R.drawable.header_list);
									_header_l.setVisibility(ImageView.VISIBLE);
									_header_r.setImageResource(R.drawable.header_send);
									_header_r.setVisibility(ImageView.VISIBLE);
									swipeStep = 2;
								}
							}
							break;
						case 2:
							// y is the vertical change since the last move; aY is reset when the
							// direction flips, so it sums only travel in one direction. E.g. moves
							// of -20, -20 and -15 dp give aY -55 and hide the bars; a following +5
							// resets aY to 5.
							float y = dY - pY;
							if ( aY * y < 0 )
							{
								aY = 0;
							}
							aY += y;
							// Finger travelling up 50 dp hides the bars, down 50 dp shows them.
							if ( aY < -_myApp.dpToPx(50) )
							{
								if ( _isMenuVisible )
								{
									toggleMenuBar();
								}
							}
							if ( aY > _myApp.dpToPx(50) )
							{
								if ( !_isMenuVisible )
								{
									toggleMenuBar();
								}
							}
							// No break: a drag falls through to the pinch case so the move is
							// forwarded to the page.
							pY = dY;
						case 3:
							_webView.dispatchTouchEvent(e);
							break;
						}
					}
					return true;
				// A second finger switches to pinch mode; if the page has not yet had a down event
				// (any mode but 2) one is sent first, then the pointer event is rebuilt 10 ms
				// later and forwarded.
				case MotionEvent.ACTION_POINTER_DOWN:

					if ( _longClicking )
					{
						_longClickHandler.removeCallbacks(_longClickRunnable);
						_longClicking = false;
					}

					if ( mode != 2 )
					{
						// 웹문서로 이벤트 전환
						MotionEvent _startTouchEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
						_webView.dispatchTouchEvent(_startTouchEvent);
					}
					mode = 3;
					MotionEvent _pinchTouchEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime() + 10, e.getAction(), e.getX(), e.getY(), 0);
					_webView.dispatchTouchEvent(_pinchTouchEvent);
					return true;
				case MotionEvent.ACTION_POINTER_UP:
					_webView.dispatchTouchEvent(e);
					return true;
				// Other actions are not consumed.
				default:
					return false;
				}

				// Reached only after cancel or up. A swipe springs back: on Honeycomb and later
				// the translation is reset and a 200 ms animation slides the view from dX to 0;
				// before that the margins are zeroed.
				if ( mode == 1 )
				{
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					{
						_webView.setTranslationX(0);
						TranslateAnimation anim_closeCover = new TranslateAnimation(dX, 0, 0, 0);
						anim_closeCover.setDuration(200);
						anim_closeCover.setFillAfter(true);
						_webView.startAnimation(anim_closeCover);
					}
					else
					{
						lp_web.leftMargin = 0;
						lp_web.rightMargin = 0;
						_webView.setLayoutParams(lp_web);
					}
				}

				// The final up or cancel reaches the page and the next gesture starts undecided.
				_webView.dispatchTouchEvent(e);
				mode = 0;
				return true;
			}

		});

		_topBar = (RelativeLayout) findViewById(R.id.topBar);
		_bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		// Bars start shown; toggleMenuBar relies on this matching the layout.
		_isMenuVisible = true;

		// 핀 고정 처리
		_btn_menuLock = (ImageButton) findViewById(R.id.btn_pin);
		// A disabled option shows its button dimmed; each press flips the option on the current
		// account object and redraws the button.
		if ( !_myApp.getCurrentAccountObject().option_menuLock )
		{
			toggleButton(_btn_menuLock, false);
		}

		_btn_menuLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_myApp.getCurrentAccountObject().option_menuLock = !_myApp.getCurrentAccountObject().option_menuLock;
				toggleButton(_btn_menuLock, _myApp.getCurrentAccountObject().option_menuLock);
			}
		});
		_btn_rotateLock = (ImageButton) findViewById(R.id.btn_rotateLock);
		if ( !_myApp.getCurrentAccountObject().option_rotateLock )
		{
			toggleButton(_btn_rotateLock, false);
		}

		_btn_rotateLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Locking reuses the same rotation-to-orientation mapping as onCreate; unlocking
				// returns to the sensor.
				if ( _myApp.getCurrentAccountObject().option_rotateLock )
				{
					_myApp.getCurrentAccountObject().option_rotateLock = false;
					toggleButton(_btn_rotateLock, false);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				else
				{
					_myApp.getCurrentAccountObject().option_rotateLock = true;
					toggleButton(_btn_rotateLock, true);
					switch (_myApp._orientation)
					{
					case Surface.ROTATION_90:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case Surface.ROTATION_180:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;
					case Surface.ROTATION_270:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
					default:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					}
				}
			}
		});

		// 좌우스와이프 처리
		_btn_useSwipeMenu = (ImageButton) findViewById(R.id.btn_useSwipeMenu);
		if ( !_myApp.getCurrentAccountObject().option_useSwipeMenu )
		{
			toggleButton(_btn_useSwipeMenu, false);
		}

		_btn_useSwipeMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_myApp.getCurrentAccountObject().option_useSwipeMenu = !_myApp.getCurrentAccountObject().option_useSwipeMenu;
				toggleButton(_btn_useSwipeMenu, _myApp.getCurrentAccountObject().option_useSwipeMenu);
			}
		});

		// 푸시등록 처리
		_btn_push = (ImageButton) findViewById(R.id.btn_push);

		_btn_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Membership in the push list decides the request; the list and the button are
				// only updated when onSubscribe reports back.
				if ( GCMManager.getInstance()._pushList.contains(_currentCode) )
				{
					GCMManager.getInstance().unsubscribeTopics(_currentCode, ContentViewActivity.this);
				}
				else
				{
					GCMManager.getInstance().subscribeTopics(_currentCode, ContentViewActivity.this);
				}
			}
		});

		// 모바일모드 처리
		_btn_pcView = (ImageButton) findViewById(R.id.btn_pcView);
		// The button is lit when mobile mode is off. Toggling reloads the current episode through
		// ShowSubtitle.
		if ( _myApp.getCurrentAccountObject().option_mobileMode )
		{
			toggleButton(_btn_pcView, false);
		}

		_btn_pcView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_myApp.getCurrentAccountObject().option_mobileMode = !_myApp.getCurrentAccountObject().option_mobileMode;
				toggleButton(_btn_pcView, !_myApp.getCurrentAccountObject().option_mobileMode);
				ShowSubtitle();
			}
		});

		// 웹뷰 컨트롤 버튼 처리
		ImageButton _btn_web_sns = (ImageButton) findViewById(R.id.btn_web_sns);
		ImageButton _btn_web_top = (ImageButton) findViewById(R.id.btn_web_top);
		ImageButton _btn_web_bottom = (ImageButton) findViewById(R.id.btn_web_bottom);
		ImageButton _btn_web_back = (ImageButton) findViewById(R.id.btn_web_back);
		ImageButton _btn_web_refresh = (ImageButton) findViewById(R.id.btn_web_refresh);
		ImageButton _btn_web_forward = (ImageButton) findViewById(R.id.btn_web_forward);
		_btn_web_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				_webView.scrollTo(0, 0);
			}
		});

		_btn_web_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Content height is in page units, so it is multiplied by the scale to get a pixel
				// offset.
				_webView.scrollTo(0, (int) (_webView.getContentHeight() * _webView.getScale()));
			}
		});

		_btn_web_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				_webView.goBack();
			}
		});

		_btn_web_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				_webView.reload();
			}
		});

		_btn_web_forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				_webView.goForward();
			}
		});

		_btn_web_sns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				popupSNS();
			}
		});

		ImageButton _btn_main = (ImageButton) findViewById(R.id.btn_main);
		ImageButton _btn_bookmark = (ImageButton) findViewById(R.id.btn_bookmark);
		ImageButton _btn_first = (ImageButton) findViewById(R.id.btn_first);
		_btn_prev = (ImageButton) findViewById(R.id.btn_prev);
		_btn_select = (ImageButton) findViewById(R.id.btn_select);
		_btn_next = (ImageButton) findViewById(R.id.btn_next);
		ImageButton _btn_last = (ImageButton) findViewById(R.id.btn_last);
		_btn_rate = (ImageButton) findViewById(R.id.btn_rate);

		_btn_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				_webView.stopLoading();
				startActivity(new Intent(ContentViewActivity.this, ToonDriveActivity.class));
				finish();
			}
		});

		_btn_bookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				_webView.stopLoading();
				int bookmark = _webView.getScrollY();
				// A top-of-page position of 0 is stored as 1 because onPageFinished only restores
				// values above 0.
				if ( bookmark == 0 )
				{
					bookmark = 1;
				}
				_myApp._favList.get(_myApp.currentFav).bookmark_scrollY = bookmark;
				Toast.makeText(ContentViewActivity.this, "책갈피가 추가되었습니다.", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ContentViewActivity.this, ToonDriveActivity.class));
				finish();
			}
		});

		_btn_first.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// In favourite mode the favourite's position is reset too and flagged for saving.
				if ( _myApp.currentCode == 0 )
				{
					_myApp.favUpdated = true;
					_myApp._favList.get(_myApp.currentFav).current = 0;
				}
				_currentPage = 0;
				ShowSubtitle();
			}
		});

		_btn_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				goPrev();
			}
		});

		_btn_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				AlertPageSelect();
			}
		});

		_btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				goNext();
			}
		});

		_btn_last.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if ( _myApp.currentCode == 0 )
				{
					_myApp.favUpdated = true;
					// Same as the first-episode button, but jumps to the last index, count - 1.
					_myApp._favList.get(_myApp.currentFav).current = _currentContent.count - 1;
				}
				_currentPage = _currentContent.count - 1;
				ShowSubtitle();
			}
		});

		_btn_rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				AlertRateSelect();
			}
		});

		// 설정에 따라 메뉴 버튼 보이기
		ImageButton _btn_menu = (ImageButton) findViewById(R.id.btn_menu);
		// The on-screen menu button is an optional way to call toggleMenuBar.
		if ( _myApp.getCurrentAccountObject().option_showMenuButton )
		{
			_btn_menu.setVisibility(View.VISIBLE);
			_btn_menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					toggleMenuBar();
				}
			});
		}
		else
		{
			_btn_menu.setVisibility(View.GONE);
		}

		_completeHandler = new CompleteHandler(this);

		// The loader thread calls prepare so it has a Looper; the finally block sends the
		// completion message even if LoadContent returns early or throws, so CompleteHandler
		// always runs.
		new Thread()
		{
			public void run()
			{
				try
				{
					Looper.prepare();
					LoadContent();
				}
				finally
				{
					_completeHandler.sendEmptyMessage(0);
				}
			}
		}.start();

		// The ringer stays muted while volume keys scroll the page; onPause unmutes it.
		if ( _myApp.getCurrentAccountObject().option_volumnScroll )
		{
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_RING, true);
		}
	}

	/**
	 * In favourite mode a favourite already at episode 0 returns silently without the toast.
	 * Otherwise the favourite position and _currentPage both step back and ShowSubtitle loads the
	 * episode.
	 */
	private void goPrev()
	{
		_webView.stopLoading();
		if ( _myApp.currentCode == 0 )
		{
			FavData fav = _myApp._favList.get(_myApp.currentFav);
			if ( fav.current < 1 )
			{
				return;
			}
			fav.current--;
			_myApp.favUpdated = true;
		}

		if ( _currentPage > 0 )
		{
			_currentPage--;
			ShowSubtitle();
		}
		else
		{
			Toast.makeText(ContentViewActivity.this, "이전 화가 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	private void goNext()
	{
		_webView.stopLoading();
		if ( _myApp.currentCode == 0 )
		{
			FavData fav = _myApp._favList.get(_myApp.currentFav);
			// Stops when the favourite is on its last episode; e.g. count 10 and current 9 gives 9
			// > 8, so nothing happens.
			if ( fav.current > fav.count - 2 )
			{
				return;
			}
			fav.current++;
			_myApp.favUpdated = true;
		}

		if ( _currentPage < _currentContent.count-1 )
		{
			_currentPage++;
			ShowSubtitle();
		}
		else
		{
			Toast.makeText(ContentViewActivity.this, "다음 화가 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The callback's code argument is ignored; the list is updated with _currentCode and saved
	 * each time.
	 */
	@Override
	public void onSubscribe(int code, boolean subscribed)
	{
		if ( subscribed )
		{
			GCMManager.getInstance()._pushList.add(_currentCode);
			toggleButton(_btn_push, true);
			ShowToast("웹툰 업데이트 시 알림을 받습니다.");
		}
		else
		{
			// The Integer cast makes remove delete the value, not the element at that index.
			GCMManager.getInstance()._pushList.remove((Integer) _currentCode);
			toggleButton(_btn_push, false);
			ShowToast("업데이트 알림이 해제되었습니다.");
		}
		GCMManager.getInstance().savePushList();
	}

	/**
	 * Sets full opacity (255) or dimmed (77); posting to the UI thread lets LoadContent call it
	 * from the loader thread.
	 */
	private void toggleButton(final ImageButton button, boolean on)
	{
		if( on )
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					button.setAlpha(255);
				}
			});
		}
		else
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					button.setAlpha(77);
				}
			});
		}
	}

	/**
	 * Offers six share choices for the current episode; every choice needs the URL list, hence the
	 * early return when it is empty.
	 */
	private void popupSNS()
	{
		// 공유할 화의 링크는 화별 데이터에서 만든다
		if ( _subUrlList.size() == 0 )
		{
			ShowToast("화별 데이터를 읽지 못했습니다.");
			return;
		}
		String alertMenu[] = { "Facebook", "Twitter", "KakaoTalk", "Line", "eMail", "Copy URL" };
		new AlertDialog.Builder(this).setTitle("웹툰 링크 공유").setItems(alertMenu, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0: // facebook
					sendFacebook();
					break;
				case 1: // twitter
					sendTwitter();
					break;
				case 2: // kakaotalk
					sendKakaoTalk();
					break;
				case 3: // line
					sendLine();
					break;
				case 4: // email
					sendEMail();
					break;
				case 5: // clipboard
					// The copied link is the system's view link plus the current episode's URL,
					// read at the reversed index.
					String url = _myApp.dbHelper.getViewLink(_currentContent.system) + _subUrlList.get(_subUrlList.size() - _currentPage - 1);
					// Before Honeycomb only the text clipboard exists; later versions take a
					// ClipData.
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
					{
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(url);
					}
					else
					{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Link from ToonDrive", url);
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(ContentViewActivity.this, "링크가 클립보드에 복사되었습니다.", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}).setNegativeButton("취소", null).show();
	}

	public void AlertPageSelect()
	{
		// The list shows episodes in reverse order, so the checked row is count - _currentPage - 1
		// and a choice maps back with count - which - 1; e.g. with 10 episodes, row 0 is page 9.
		new AlertDialog.Builder(this).setTitle("화수 선택").setNeutralButton("취소", null).setSingleChoiceItems(new SubtitleArrayAdapter(this), _currentContent.count - _currentPage - 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				if ( _myApp.currentCode == 0 )
				{
					_myApp.favUpdated = true;
					_myApp._favList.get(_myApp.currentFav).current = _currentContent.count - which - 1;
				}
				_currentPage = _currentContent.count - which - 1;
				ShowSubtitle();
				dialog.cancel();
			}
		}).show();
	}

	public void AlertRateSelect()
	{
		// Ten choices from best to worst; the rating sent is 10 - which, so row 0 sends 10 and row
		// 9 sends 1.
		final String alertMenu[] = { "★★★★★", "★★★★☆", "★★★★", "★★★☆", "★★★", "★★☆", "★★", "★☆", "★", "☆" };
		new AlertDialog.Builder(this).setTitle("평점 주기").setItems(alertMenu, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which)
			{
				TelephonyManager tm = (TelephonyManager) (ContentViewActivity.this.getSystemService(Context.TELEPHONY_SERVICE));
				String IMEI = tm.getDeviceId();
				int cid, sid;
				// In favourite mode the code and episode come from the favourite, otherwise from
				// the app code and the current page.
				if ( _myApp.currentCode == 0 )
				{
					FavData currentFav = _myApp._favList.get(_myApp.currentFav);
					cid = currentFav.code;
					sid = currentFav.current;
				}
				else
				{
					cid = _myApp.currentCode;
					sid = _currentPage;
				}
				final String Url = "http://toonserver.example/webtoon/rating.php?cid=" + cid + "&sid=" + sid + "&rating=" + (10-which) + "&mtag=" + IMEI;
				// 사이트 별점 스크립트는 웹뷰를 쓰므로 UI 스레드에서 보낸다
				final Runnable siteRate = new Runnable() {
					@Override
					public void run()
					{
						sendSiteRate(10-which);
					}
				};
				// 평점 전송은 네트워크를 쓰므로 메인 스레드 밖에서 한다
				new Thread()
				{
					public void run()
					{
						try
						{
							final InputStream IStream = getInputStreamFromUrl(Url);
							if ( IStream != null )
							{
								BufferedReader br = new BufferedReader(new InputStreamReader(IStream, "UTF-8"));
								String line;
								try
								{
									// The reply is scanned line by line for the success or
									// already-rated marker; both can trigger the site rating when
									// the account's auto-rate option is on.
									while ((line = br.readLine()) != null)
									{
										if ( line.contains("부여했습니다") )
										{
											ShowToast("평점을 부여했습니다.");
											if ( _myApp.getCurrentAccountObject().option_naverAutoRate )
											{
												runOnUiThread(siteRate);
											}
											break;
										}
										else if ( line.contains("이미") )
										{
											ShowToast("이미 평점을 부여하셨습니다.");
											if ( _myApp.getCurrentAccountObject().option_naverAutoRate )
											{
												runOnUiThread(siteRate);
											}
											break;
										}
									}
									br.close();
								}
								catch ( IOException e )
								{
									e.printStackTrace();
								}
							}
							else
							{
								// A null stream means getInputStreamFromUrl failed.
								ShowToast("네트워크 연결 오류로 평점을 부여하지 못했습니다.");
							}
						}
						catch ( UnsupportedEncodingException e1 )
						{
							e1.printStackTrace();
						}
					}
				}.start();
			}
		}).setNeutralButton("취소", null).show();
	}

	/**
	 * Runs script in the loaded page to set its own star rating, chosen by the content's system
	 * code; system codes other than 1, 5 and 6 do nothing.
	 */
	private void sendSiteRate(int rate)
	{
		switch (_currentContent.system)
		{
		case 1:
		case 6:
			if ( _myApp.getCurrentAccountObject().option_mobileMode )
			{
				_webView.loadUrl("javascript:nclk(this,'end.star','',''); " 
					+ "starAct.toggle('starToggleButton','grade'); " 
					+ "starAct.star_clk('" + rate + "'); " 
					+ "var e=document.createEvent(\"MouseEvents\"); e.initEvent(\"click\",true,true); document.getElementById('bottomStarScoreSubmitButton').dispatchEvent(e);");
			}
			else
			{
				// On the desktop page the star for the rate is clicked if present, then the submit
				// button, or the page's login function when there is no submit button.
				_webView.loadUrl("javascript:if(document.getElementById('topStar" + rate + "Select') != undefined) "
					+ "{var e=document.createEvent(\"MouseEvents\"); e.initEvent(\"click\",true,true); document.getElementById('topStar" + rate + "Select').dispatchEvent(e);} "
					+ "if(document.getElementById('topStarScoreSubmitButton') != undefined) "
					+ "{var e=document.createEvent(\"MouseEvents\"); e.initEvent(\"click\",true,true); document.getElementById('topStarScoreSubmitButton').dispatchEvent(e);} "
					+ "else fn_naverLogin();");
			}
			break;
		case 5:
			if ( _myApp.getCurrentAccountObject().option_mobileMode )
			{
				// The episode URL must contain '&' and '='; e.g. "12&no=34" gives btno "12" and
				// bsno "34".
				String detailURL = _subUrlList.get(_subUrlList.size() - _currentPage - 1);
				String btno = detailURL.substring(0, detailURL.indexOf("&"));
				String bsno = detailURL.substring(detailURL.indexOf("=") + 1, detailURL.length());
				String redirectURL = _myApp.dbHelper.getViewLink(_currentContent.system) + _subUrlList.get(_subUrlList.size() - _currentPage - 1);
				_webView.loadUrl("javascript:makeHttpRequest(\"/view/StarComment\",'chk_star',false, "
					+ "\"cmd=star&key=" + escapeJsString(btno) + "&type=W&subkey=" + escapeJsString(bsno) + "&service_domains=N&redirect_url=" + escapeJsString(redirectURL) + "&title=&login=1&score=" + rate + "\");");
			}
			else
			{
				_webView.loadUrl("javascript:chgStarValue(" + rate + "); " 
					+ "webtoonStarCheck();");
			}
			break;
		default:
			break;
		}
	}

	private static String escapeJsString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for ( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt(i);
			if ( Character.isLetterOrDigit(c) || ".-_~/:=?&,+*!@$;#".indexOf(c) >= 0 )
			{
				sb.append(c);
			}
			else
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Clamps _currentPage into the URL list and sets the previous and next buttons to match, then
	 * loads the episode. E.g. 5 URLs and page 7 becomes 4 with next disabled; with an empty list
	 * the lookup throws and the catch shows the failure toast.
	 */
	public void ShowSubtitle()
	{
		int count = _subUrlList.size();
		if ( _currentPage < 1 )
		{
			_currentPage = 0;
			_btn_prev.setEnabled(false);
			toggleButton(_btn_prev, false);
		}
		else
		{
			_btn_prev.setEnabled(true);
			toggleButton(_btn_prev, true);
		}
		if ( _currentPage > count - 2 )
		{
			_currentPage = count - 1;
			_btn_next.setEnabled(false);
			toggleButton(_btn_next, false);
		}
		else
		{
			_btn_next.setEnabled(true);
			toggleButton(_btn_next, true);
		}

		if ( _myApp.currentCode == 0 )
		{
			// The favourite's position follows every episode load.
			_myApp._favList.get(_myApp.currentFav).current = _currentPage;
		}

		try
		{
			Log.d("title", _myApp.dbHelper.getViewLink(_currentContent.system) + _subUrlList.get(_subUrlList.size() - _currentPage - 1));
			_webView.loadUrl(_myApp.dbHelper.getViewLink(_currentContent.system) + _subUrlList.get(_subUrlList.size() - _currentPage - 1));
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			ShowToast("페이지 로딩에 실패했습니다.");
		}
	}

	/**
	 * Posts to the UI thread so the loader and rating threads can show toasts.
	 */
	public void ShowToast(final String message)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Toast toast = Toast.makeText(ContentViewActivity.this, message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Runs on the loader thread. Picks the code and page from the favourite or the app, dims the
	 * push button if not subscribed, looks up the content and downloads its episode file. Each
	 * line holding '|' is split into title and URL, e.g. "Ep 1|abc" adds "Ep 1" and "abc"; other
	 * lines are skipped.
	 */
	public void LoadContent()
	{
		if ( _myApp.currentCode == 0 )
		{
			// A favourite index past the end of the list cannot be read, so the screen closes.
			if ( _myApp._favList.size() < _myApp.currentFav + 1 )
			{
				ShowToast("컨텐츠 정보를 읽지 못했습니다.");
				finish();
				return;
			}
			else
			{
				_currentCode = _myApp._favList.get(_myApp.currentFav).code;
				_currentPage = _myApp._favList.get(_myApp.currentFav).current;
			}
		}
		else
		{
			_currentCode = _myApp.currentCode;
			_currentPage = _myApp.currentPage;
		}

		if ( !GCMManager.getInstance()._pushList.contains(_currentCode) )
		{
			toggleButton(_btn_push, false);
		}

		_currentContent = _myApp.dbHelper.getToonDataByCode(_currentCode);

		if ( _currentContent == null )
		{
			ShowToast("데이터베이스에 존재하지 않는 컨텐츠입니다.");
		}
		else
		{
			try
			{
				_tempTitleList = new ArrayList<String>();
				InputStream IStream;
				if ( _myApp.getCurrentAccountObject().option_mobileMode )
				{
					// Mobile mode reads a separate episode file, since its URLs suit the mobile
					// view link.
					IStream = getInputStreamFromUrl("http://toonserver.example/webtoon/toondata_m/" + _currentContent.code + ".txt");
				}
				else
				{
					IStream = getInputStreamFromUrl("http://toonserver.example/webtoon/toondata/" + _currentContent.code + ".txt");
				}
				if ( IStream != null )
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(IStream, "UTF-8"));
					String line;
					try
					{
						while ((line = br.readLine()) != null)
						{
							if ( line.contains("|") )
							{
								String result[] = line.split("\\|");
								_tempTitleList.add(result[0]);
								_subUrlList.add(result[1]);
							}
						}
						br.close();
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
			catch ( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}
			// Without any titles the comic's list page is loaded instead, so the screen still
			// shows something.
			if ( _tempTitleList.size() == 0 )
			{
				ShowToast("화별 데이터를 읽지 못했습니다.");
				// 웹뷰는 UI 스레드에서만 다룬다
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							_webView.loadUrl(_myApp.dbHelper.getListLink(_currentContent.system) + _currentContent.URL);
						}
						catch ( Exception ex )
						{
							ex.printStackTrace();
							ShowToast("페이지 로딩에 실패했습니다.");
						}
					}
				});
			}
		}
	}

	/**
	 * Returns the response body of a GET, or null when any exception occurs; callers treat null as
	 * a network failure.
	 */
	public static InputStream getInputStreamFromUrl(String url)
	{
		InputStream contentStream = null;
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(new HttpGet(url));
			contentStream = response.getEntity().getContent();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return contentStream;
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
	{
		// With the option on, volume keys page the content and are consumed so the volume does not
		// change.
		if ( _myApp.getCurrentAccountObject().option_volumnScroll )
		{
			if ( (keyCode == KeyEvent.KEYCODE_VOLUME_UP) )
			{
				scrollUp();
				return true;
			}
			else if ( (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) )
			{
				scrollDown();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Pages up by the view height minus 50 px of overlap, only when the scrollable range exceeds
	 * 177 px. E.g. a 1000 px view over 3000 px of content scrolls by -950, and a position below 0
	 * is clamped to the top.
	 */
	private boolean scrollUp()
	{
		if ( _isMenuVisible )
		{
			toggleMenuBar();
		}
		if ( (int) (_webView.getContentHeight() * _webView.getScale()) - _webView.getHeight() > 177 )
		{
			_webView.scrollBy(0, -(_webView.getHeight() - 50));
			if ( _webView.getScrollY() < 0 )
			{
				_webView.scrollTo(0, 0);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean scrollDown()
	{
		if ( _isMenuVisible )
		{
			toggleMenuBar();
		}
		// The scrollable range is scaled content height minus view height.
		int contentHeight = (int) (_webView.getContentHeight() * _webView.getScale()) - _webView.getHeight();
		if ( contentHeight > 177 )
		{
			// E.g. range 2000 and position 1500: scrolling by 950 gives 2450, clamped to 2000.
			_webView.scrollBy(0, _webView.getHeight() - 50);
			if ( _webView.getScrollY() > contentHeight )
			{
				_webView.scrollTo(0, contentHeight);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Does nothing while the menu lock option is on. Hiding fades both bars over 500 ms and marks
	 * them GONE when the fade ends; showing makes them visible first, then fades in with
	 * fill-after so they stay opaque.
	 */
	private void toggleMenuBar()
	{
		if ( !_myApp.getCurrentAccountObject().option_menuLock )
		{
			if ( _isMenuVisible )
			{
				_isMenuVisible = false;
				Animation anim_fadeout_topbar = new AlphaAnimation(1f, 0f);
				anim_fadeout_topbar.setDuration(500);
				anim_fadeout_topbar.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation)
					{
						_topBar.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				_topBar.startAnimation(anim_fadeout_topbar);
				Animation anim_fadeout_bottombar = new AlphaAnimation(1f, 0f);
				anim_fadeout_bottombar.setDuration(500);
				anim_fadeout_bottombar.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation)
					{
						_bottomBar.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				_bottomBar.startAnimation(anim_fadeout_bottombar);
			}
			else
			{
				_isMenuVisible = true;
				Animation anim_fadein = new AlphaAnimation(0f, 1f);
				anim_fadein.setFillAfter(true);
				anim_fadein.setDuration(500);
				_topBar.setVisibility(View.VISIBLE);
				_topBar.startAnimation(anim_fadein);
				_bottomBar.setVisibility(View.VISIBLE);
				_bottomBar.startAnimation(anim_fadein);
			}
		}
	}

	/**
	 * The menu key toggles the bars; returning false keeps an options menu from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		toggleMenuBar();
		return false;
	}

	/**
	 * Back always returns to the main list activity and closes this one.
	 */
	@Override
	public void onBackPressed()
	{
		startActivity(new Intent(ContentViewActivity.this, ToonDriveActivity.class));
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.d("new rotation", "" + newConfig.orientation);

		// The rotation is only recorded while unlocked, so locking later fixes the orientation at
		// the last recorded rotation.
		if ( !_myApp.getCurrentAccountObject().option_rotateLock )
		{
			_myApp._orientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

			Log.d("new rotation", "" + newConfig.orientation);
			Log.d("rotation", "" + _myApp._orientation);
		}
	}

	@Override
	protected void onPause()
	{
		// Undoes the ringer mute applied in onCreate.
		if ( _myApp.getCurrentAccountObject().option_volumnScroll )
		{
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_RING, false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Resetting to 0 puts the next viewer in favourite mode unless the caller sets a code.
		_myApp.currentCode = 0;
		_myApp.currentPage = 0;
	}

	/**
	 * Each share method uses the comic title plus the current episode title as text and the view
	 * link plus its URL as the link, both read at the reversed index.
	 */
	public void sendFacebook()
	{
		_myApp.sendFacebook(this, _currentContent.title + ":" + _subTitleList.get(_subTitleList.size() - _currentPage - 1), _myApp.dbHelper.getViewLink(_currentContent.system)
				+ _subUrlList.get(_subUrlList.size() - _currentPage - 1));
	}

	public void sendTwitter()
	{
		_myApp.sendTwitter(this, _currentContent.title + ":" + _subTitleList.get(_subTitleList.size() - _currentPage - 1), _myApp.dbHelper.getViewLink(_currentContent.system)
				+ _subUrlList.get(_subUrlList.size() - _currentPage - 1));
	}

	public void sendKakaoTalk()
	{
		_myApp.sendKakaoTalk(_currentContent.title + ":" + _subTitleList.get(_subTitleList.size() - _currentPage - 1), _myApp.dbHelper.getViewLink(_currentContent.system)
				+ _subUrlList.get(_subUrlList.size() - _currentPage - 1), this, _currentContent.code, _currentPage);
	}

	public void sendLine()
	{
		// The text and link are joined into one string for this service.
		_myApp.sendLine(this, _currentContent.title + ":" + _subTitleList.get(_subTitleList.size() - _currentPage - 1) + _myApp.dbHelper.getViewLink(_currentContent.system)
				+ _subUrlList.get(_subUrlList.size() - _currentPage - 1));
	}

	public void sendEMail()
	{
		_myApp.sendEMail(this, _currentContent.title + _subTitleList.get(_subTitleList.size() - _currentPage - 1), _myApp.dbHelper.getViewLink(_currentContent.system) + _subUrlList.get(_subUrlList.size() - _currentPage - 1));
	}

	/**
	 * Backed by _subTitleList as it is when the dialog is built; each row is inflated anew and the
	 * current episode's row is highlighted.
	 */
	class SubtitleArrayAdapter extends ArrayAdapter<String>
	{
		Activity	context;

		SubtitleArrayAdapter(Activity context)
		{
			super(context, R.layout.list_row, _subTitleList);

			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = context.getLayoutInflater().inflate(R.layout.subtitle_row, null);

			TextView textView = (TextView) row.findViewById(R.id.sr_label);
			textView.setText(_subTitleList.get(position));

			if ( position == _currentContent.count - _currentPage - 1 )
			{
				row.setBackgroundColor(Color.YELLOW);
			}

			return row;
		}

	}

	/**
	 * Shows the progress bar while a page loads and, in favourite mode, restores a saved bookmark
	 * when it finishes.
	 */
	private class SmartWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);

			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			progressBar.setVisibility(View.GONE);

			if ( _myApp.currentCode == 0 )
			{
				FavData currentFav = _myApp._favList.get(_myApp.currentFav);
				if ( currentFav.bookmark_scrollY > 0 )
				{
					_webView.scrollTo(0, currentFav.bookmark_scrollY);
				}
				// The bookmark is cleared after any page finishes, so it applies to one load only.
				currentFav.bookmark_scrollY = 0;
			}
		}
	}

	/**
	 * Mirrors the page's load progress in the progress bar.
	 */
	private class SmartWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			progressBar.setProgress(newProgress);
		}
	}

	/**
	 * Runs on the main thread after the loader thread ends. With titles loaded it adopts them and
	 * loads the current episode; without them it disables episode navigation, selection and
	 * rating.
	 */
	private static class CompleteHandler extends Handler
	{
		ContentViewActivity	activity;

		public CompleteHandler(ContentViewActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if ( activity._tempTitleList.size() > 0 )
			{
				activity._subTitleList.clear();
				activity._subTitleList = activity._tempTitleList;

				activity.ShowSubtitle();
			}
			else
			{
				activity._btn_prev.setEnabled(false);
				activity._btn_next.setEnabled(false);
				activity._btn_select.setEnabled(false);
				activity._btn_rate.setEnabled(false);
			}
		}
	}

}
