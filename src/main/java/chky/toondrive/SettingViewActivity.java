/*
 * Shows and edits the per-account viewing and list options of the app through a settings screen.
 * onCreate finds the views and fills them once through refreshData. It then attaches click
 * handlers, and most of them flip one boolean on the current AccountObject, repaint that button
 * and sometimes show a short centered toast. The account object and several flags live on the
 * shared MyApp instance, so changes here are seen by other screens without being passed
 * explicitly. onResume calls refreshData again, so returning from the account picker shows the
 * newly selected account.
 */
package chky.toondrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chky.toondrive.data.AccountObject;

import java.util.Date;

/**
 * Every toggle button is drawn on or off from a single boolean field of the current account, and
 * setBtnStatus is the only place that maps that boolean to a background.
 */
public class SettingViewActivity extends Activity {
	
	private TextView _tv_title;
	
	/**
	 * The application object, cast once in onCreate; the account, database helper, tab host and
	 * donation flow are all reached through it.
	 */
	private MyApp _myApp;
	/**
	 * Replaced on each refreshData call, so handlers always act on whichever account was current
	 * at the last refresh.
	 */
	private AccountObject _currentAccount;
	
	private TextView _tv_account;
	private Button _btn_thumb;
	private Button _btn_new;
	private Button _btn_menulock;
	private Button _btn_longclick;
	private Button _btn_showmenubutton;
	private Button _btn_useswipemenu;
	private Button _btn_touchscroll;
	private Button _btn_volumnscroll;
	private Button _btn_rotatelock;
	private Button _btn_showstatusbar;
	private Button _btn_mobileview;
	private Button _btn_addontop;
	private Button _btn_autorate;
	private Button _btn_sendfav;
	
	/**
	 * Views must be looked up before refreshData runs, because refreshData writes into them; the
	 * listeners are attached afterwards and read the fields at click time, not at setup time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		
		_myApp = (MyApp) getApplicationContext();		
		// Toggles write straight into this shared object; refreshData reads the current account
		// again, so an account chosen on another screen is shown when this one returns.
		_currentAccount = _myApp.getCurrentAccountObject();
		
		_tv_title = (TextView) findViewById(R.id.stv_title);
		
		_tv_account = (TextView) findViewById(R.id.stv_text_account);
		_btn_thumb = (Button) findViewById(R.id.stv_btn_thumb);
		_btn_new = (Button) findViewById(R.id.stv_btn_new);
		_btn_menulock = (Button) findViewById(R.id.stv_btn_menulock);
		_btn_longclick = (Button) findViewById(R.id.stv_btn_longclick);
		_btn_showmenubutton = (Button) findViewById(R.id.stv_btn_showmenubutton);
		_btn_useswipemenu = (Button) findViewById(R.id.stv_btn_useswipemenu);
		_btn_touchscroll = (Button) findViewById(R.id.stv_btn_touchscroll);
		_btn_volumnscroll = (Button) findViewById(R.id.stv_btn_volumnscroll);
		_btn_rotatelock = (Button) findViewById(R.id.stv_btn_rotatelock);
		_btn_showstatusbar = (Button) findViewById(R.id.stv_btn_showstatusbar);
		_btn_mobileview = (Button) findViewById(R.id.stv_btn_mobileview);
		_btn_autorate = (Button) findViewById(R.id.stv_btn_autorate);
		_btn_sendfav = (Button) findViewById(R.id.stv_btn_sendfav);
		_btn_addontop = (Button) findViewById(R.id.stv_btn_addontop);
		
		// If the package lookup fails, the title keeps whatever text the layout gave it and the
		// screen still opens.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			_tv_title.setText("ToonDrive " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Paints all buttons and the account label before any click can happen, so the first
		// toggle starts from the stored value rather than the layout default.
		refreshData();
		
		// Tapping the account row opens the account picker; the new choice is picked up by
		// refreshData in onResume when this screen comes back.
		RelativeLayout RL_account = (RelativeLayout) findViewById(R.id.stv_cell_account);
		RL_account.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//계정바꾸기 화면
				_myApp.doNotUpload = true;
				
				Intent intent = new Intent(getApplicationContext(), SelectAccountActivity.class);
				// CLEAR_TOP means that if the picker is already in the task, the activities above
				// it are closed instead of a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// The slide animation is applied through the parent activity, so this handler
				// expects the screen to be hosted inside one.
				getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		// Same pattern as most toggles below: invert the field and repaint, with a toast only when
		// the option is turned on; turning it off is silent.
		_btn_thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_useThumbImg) {
					_currentAccount.option_useThumbImg = false;
				} else {
					_currentAccount.option_useThumbImg = true;
					notice("웹툰 리스트에 썸네일 이미지를 사용합니다.");
				}
				
				setBtnStatus(_btn_thumb, _currentAccount.option_useThumbImg);
			}
		});
		
		_btn_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_newContent) {
					_currentAccount.option_newContent = false;
				} else {
					_currentAccount.option_newContent = true;
					notice("구독목록 클릭 시 새로 볼 차례의 화부터 감상합니다.");
				}
				
				setBtnStatus(_btn_new, _currentAccount.option_newContent);
			}
		});
		
		_btn_longclick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_longClick) {
					_currentAccount.option_longClick = false;
				} else {
					_currentAccount.option_longClick = true;
					notice("롱클릭으로 웹툰을 닫습니다.");
				}
				
				setBtnStatus(_btn_longclick, _currentAccount.option_longClick);
			}
		});
		
		// Unlike the silent-off toggles, this one explains both states, since turning the lock off
		// changes how the menu is revealed.
		_btn_menulock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_menuLock) {
					_currentAccount.option_menuLock = false;
					notice("웹툰 감상 시 메뉴바 고정을 해제합니다.\n(위/아래 스크롤로 메뉴를 토글합니다.)");
				} else {
					_currentAccount.option_menuLock = true;
					notice("웹툰 감상 시 메뉴바를 고정합니다.");
				}
				
				setBtnStatus(_btn_menulock, _currentAccount.option_menuLock);
			}
		});

		_btn_showmenubutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_showMenuButton) {
					_currentAccount.option_showMenuButton = false;
					notice("웹툰 감상 시 메뉴버튼을 감춥니다.\n(아래로 스와이프 하면 메뉴가 나타납니다.)");
				} else {
					_currentAccount.option_showMenuButton = true;
					notice("웹툰 감상 시 메뉴버튼을 표시합니다.");
				}
				
				setBtnStatus(_btn_showmenubutton, _currentAccount.option_showMenuButton);
			}
		});
		
		_btn_useswipemenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_useSwipeMenu) {
					_currentAccount.option_useSwipeMenu = false;
				} else {
					_currentAccount.option_useSwipeMenu = true;
					notice("웹툰 감상 시 좌우 스와이프로 화수를 이동합니다.");
				}
				
				setBtnStatus(_btn_useswipemenu, _currentAccount.option_useSwipeMenu);
			}
		});
		
		
		_btn_touchscroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_touchScroll) {
					_currentAccount.option_touchScroll = false;
				} else {
					_currentAccount.option_touchScroll = true;
					notice("상하단 터치로 웹툰을 스크롤합니다.");
				}
				
				setBtnStatus(_btn_touchscroll, _currentAccount.option_touchScroll);
			}
		});
		
		_btn_volumnscroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_volumnScroll) {
					_currentAccount.option_volumnScroll = false;
				} else {
					_currentAccount.option_volumnScroll = true;
					notice("볼륨키로 웹툰을 스크롤합니다. 웹툰 감상 시 음량을 조절할 수 없습니다.");
				}
				
				setBtnStatus(_btn_volumnscroll, _currentAccount.option_volumnScroll);
			}
		});
		
		_btn_rotatelock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipped first so that the repaint and the orientation request below both see the
				// new value.
				_currentAccount.option_rotateLock = !_currentAccount.option_rotateLock;
				
				setBtnStatus(_btn_rotatelock, _currentAccount.option_rotateLock);
				
				if (_currentAccount.option_rotateLock) {
					// 현재 화면 방향으로 고정
				    // The raw rotation is kept on the application object so the lock direction
				    // outlives this activity; it is mapped below to the matching fixed
				    // orientation.
				    _myApp._orientation = ((WindowManager) getSystemService(WINDOW_SERVICE))
				            .getDefaultDisplay().getRotation();
				    // ROTATION_90 maps to landscape, ROTATION_180 to reverse portrait and
				    // ROTATION_270 to reverse landscape. ROTATION_0 and any other value fall to
				    // portrait.
				    switch (_myApp._orientation) { 
			            case Surface.ROTATION_90: 
			                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			                         break; 
			            case Surface.ROTATION_180: 
			                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); 
			                         break; 
			            case Surface.ROTATION_270: 
			                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
			                         break; 
			            default : 
			                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			                         break; 
				    }
				} else {
					// Unlocking hands orientation back to the sensor, so the screen follows the
					// device again.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		});
		
		_btn_showstatusbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_showStatusBar) {
					_currentAccount.option_showStatusBar = false;
					notice("웹툰 감상 시 상단에 상태표시바를 표시하지 않습니다.");
				} else {
					_currentAccount.option_showStatusBar = true;
					notice("웹툰 감상 시 상단에 상태표시바를 표시합니다.");
				}
				
				setBtnStatus(_btn_showstatusbar, _currentAccount.option_showStatusBar);
			}
		});
		
		_btn_addontop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_addOnTop) {
					_currentAccount.option_addOnTop = false;
					notice("구독 추가시 하단에 추가합니다.");
				} else {
					_currentAccount.option_addOnTop = true;
					notice("구독 추가시 상단에 추가합니다.");
				}
				
				setBtnStatus(_btn_addontop, _currentAccount.option_addOnTop);
			}
		});
		
		_btn_mobileview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_mobileMode) {
					_currentAccount.option_mobileMode = false;
					notice("PC 모드로 웹툰을 감상합니다..");
				} else {
					_currentAccount.option_mobileMode = true;
					notice("모바일 모드로 웹툰을 감상합니다.");
				}
				
				setBtnStatus(_btn_mobileview, _currentAccount.option_mobileMode);
			}
		});
		
		// Resetting needs a confirmation; the negative button has no listener and just closes the
		// dialog.
		LinearLayout LL_resetdb = (LinearLayout) findViewById(R.id.stv_cell_resetdb);
		LL_resetdb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingViewActivity.this)
				.setMessage("데이터베이스를 초기화 하시겠습니까? 구독목록 정보는 유지됩니다.")
				.setNegativeButton("취소", null)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// After the reset, the stored last update time is zeroed and needUpdate is
						// set, and the main tab host is switched to tab 0, so data is fetched
						// again from scratch there.
						_myApp.dbHelper.resetDB();
						_myApp.last_dbUpdate = 0;
						_myApp.needUpdate = true;
						_myApp.mainActivity.getTabHost().setCurrentTab(0);
					}
				}).show();
			}
		});
		
		// Silent when turned off, like the thumbnail toggle.
		_btn_autorate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_naverAutoRate) {
					_currentAccount.option_naverAutoRate = false;
				} else {
					_currentAccount.option_naverAutoRate = true;
					notice("평점 부여 시 네이버/네이트 별점도 함께 부여합니다.");
				}
				
				setBtnStatus(_btn_autorate, _currentAccount.option_naverAutoRate);
			}
		});
		
		_btn_sendfav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentAccount.option_sendMyFavInfo) {
					_currentAccount.option_sendMyFavInfo = false;
				} else {
					_currentAccount.option_sendMyFavInfo = true;
					notice("전체 구독 랭킹에 내 즐겨찾기 정보를 반영합니다.");
				}
				
				setBtnStatus(_btn_sendfav, _currentAccount.option_sendMyFavInfo);
			}
		});
		
		// Only asks for confirmation here; the purchase itself is started by the main activity.
		LinearLayout LL_donation = (LinearLayout) findViewById(R.id.stv_cell_donation);
		LL_donation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingViewActivity.this)
				.setTitle("ToonDrive 후원(0.99$)")
				.setMessage("ToonDrive를 후원해주시는 분께는 감사의 표시로 광고뷰를 1년간 제거해드립니다. " + 
							"(본 기기에만 적용되며, 중복 후원 시 누적 적용됩니다.")
				.setNegativeButton("취소", null)
				.setPositiveButton("후원", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						_myApp.mainActivity.purchaseDonation();
					}
				}).show();
			}
		});
		
		LinearLayout LL_review = (LinearLayout) findViewById(R.id.stv_cell_review);
		LL_review.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Opens the store listing with a plain VIEW intent, so whichever app handles that
				// link on the device is used.
				String url = "https://play.google.com/store/apps/details?id=chky.toondrive";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
	}
	
	/**
	 * Besides repainting, every call sets favUpdated on the application object. That includes the
	 * calls refreshData makes just to display values, so merely opening or resuming this screen
	 * marks it.
	 */
	void setBtnStatus(Button btn, boolean enabled) {
		if (enabled) {
			btn.setBackgroundResource(R.drawable.btn_setting_on);
		} else {
			btn.setBackgroundResource(R.drawable.btn_setting_off);
		}
		_myApp.favUpdated = true;
	}
	
	/**
	 * Rereads the current account from the application object, then repaints every toggle and the
	 * account label from it. The donation label is changed only when an expiration is stored.
	 */
	void refreshData()	{
		// The Date starts at the current time but is shown only after being overwritten below.
		@SuppressWarnings("deprecation")
		Date currentExpiration = new Date();
		
		_currentAccount = _myApp.getCurrentAccountObject();
		_tv_account.setText("현재 계정 : " + _currentAccount.title);
		setBtnStatus(_btn_thumb, _currentAccount.option_useThumbImg);
		setBtnStatus(_btn_new, _currentAccount.option_newContent);
		setBtnStatus(_btn_menulock, _currentAccount.option_menuLock);
		setBtnStatus(_btn_longclick, _currentAccount.option_longClick);
		setBtnStatus(_btn_showmenubutton, _currentAccount.option_showMenuButton);
		setBtnStatus(_btn_useswipemenu, _currentAccount.option_useSwipeMenu);
		setBtnStatus(_btn_touchscroll, _currentAccount.option_touchScroll);
		setBtnStatus(_btn_volumnscroll, _currentAccount.option_volumnScroll);
		setBtnStatus(_btn_rotatelock, _currentAccount.option_rotateLock);
		setBtnStatus(_btn_showstatusbar, _currentAccount.option_showStatusBar);
		setBtnStatus(_btn_addontop, _currentAccount.option_addOnTop);
		setBtnStatus(_btn_mobileview, _currentAccount.option_mobileMode);
		setBtnStatus(_btn_autorate, _currentAccount.option_naverAutoRate);
		setBtnStatus(_btn_sendfav, _currentAccount.option_sendMyFavInfo);
		
		// A value of zero or less leaves the donation label as laid out, with no expiry shown.
		if(_myApp.getCurrentExpirationDate() > 0) {
			// The stored value is treated as seconds and multiplied by 1000 for Date, which counts
			// milliseconds; for example 1500000000 becomes 1500000000000 ms.
			currentExpiration.setTime((long) (_myApp.getCurrentExpirationDate() * 1000));
			
			TextView donationText = (TextView) findViewById(R.id.stv_label_donation);
			// Date.getYear() counts from 1900 and getMonth() from 0, hence the +1900 and +1;
			// getDate() is already the day of the month.
			donationText.setText(String.format("ToonDrive 후원 (%04d/%02d/%02d 만료)", currentExpiration.getYear() + 1900, currentExpiration.getMonth() + 1, currentExpiration.getDate()));
		}
	}
	
	/**
	 * Shared by all toggles; a short toast placed in the center of the screen instead of the
	 * default bottom position.
	 */
	void notice(String str) {
		Toast toast=Toast.makeText (SettingViewActivity.this ,str,Toast.LENGTH_SHORT);
		toast .setGravity(Gravity.CENTER, 0, 0);
		toast .show();
	}
	
	/**
	 * Runs both on first start, after onCreate's own refresh, and on every return to this screen,
	 * such as coming back from the account picker.
	 */
	@Override
	protected void onResume() {
		// Refreshed before super.onResume, so views and the account reference are updated as the
		// activity becomes active.
		refreshData();
		super.onResume();
	}
	
	/**
	 * Only forwards to the superclass; no view or option is recomputed here when the configuration
	 * changes.
	 */
	@Override 
	 public void onConfigurationChanged(Configuration newConfig) { 
	 super.onConfigurationChanged(newConfig); 
	} 
}
