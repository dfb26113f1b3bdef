/*
 * Keeps the app-wide state: the account list, the selected account's favorites list, shared
 * preferences and the database helper. It also serializes favorites to and from a compact string,
 * and persists accounts to a private file. It syncs favorites and a donation expiry with a remote
 * server, and wraps sharing to social apps. onCreate must run first because it builds the lists,
 * the static prefs and dbHelper that every other method uses. loadAccountInfo then fills
 * _accountList and _favList. Edits set favUpdated, and saveAccount writes the data out only while
 * that flag is set.
 */
package chky.toondrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import chky.toondrive.GCM.GCMManager;
import chky.toondrive.data.AccountObject;
import chky.toondrive.data.DBHelper;
import chky.toondrive.data.FavData;
import chky.toondrive.data.ToonData;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * Also registered as the GCMManager listener so that DelFav can pass itself to unsubscribeTopics.
 */
public class MyApp extends Application implements GCMManager.GCMListener {
	public final static String UPDATE_COUNT = "UPDATE_COUNT";

	/**
	 * Favorites of the selected account in display order; an entry with code 0 is a titled
	 * separator, not a comic.
	 */
	public ArrayList<FavData> _favList;
	/**
	 * Always refilled with at least one account by loadAccountInfo and getCurrentAccountObject, so
	 * most methods index it without a size check.
	 */
	public ArrayList<AccountObject> _accountList;
	/**
	 * Seventeen drawable ids in fixed order, filled in onCreate; callers index it by position.
	 */
	public int[] _siImage;
	/**
	 * Index into _accountList of the active account; read from and written as the first line of
	 * accountData.txt.
	 */
	public int selectedAccountNo = 0;
	public int currentFav = 0;
	public int currentCode = 0;
	public int currentPage = 0;
	public String restoreAcc = "";
	public String restoreBm = "";
	public boolean doNotUpload = false;
	/**
	 * Static and assigned in onCreate, so it is null until the Application is created.
	 */
	public static SharedPreferences prefs;
	public DBHelper dbHelper;
	/**
	 * Dirty flag: set by favorite and account edits, checked by saveAccount, cleared in
	 * saveOnDevice's finally block.
	 */
	public boolean favUpdated;
	public String oldFavString = "";
	public KakaoLink _kakaoLink;
	public KakaoTalkLinkMessageBuilder _kakaoTalkLinkMessageBuilder;

	public ToonDriveActivity mainActivity;
	public FirstViewActivity firstViewActivity;

	public long last_updateTime, last_dbUpdate;

	public static String _inAppProductKey;
	public static String _developerPayload;

	public int _orientation = 0;

	public boolean needUpdate = true;	// 업데이트 필요 여부

	/**
	 * Asks the package manager for every activity that handles MAIN/LAUNCHER and returns the first
	 * one whose package matches this app (case-insensitive), or null if none matches.
	 */
	public String getLauncherClassName() {

		PackageManager pm = getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		// Assigned before anything else because later methods read the static prefs without a null
		// check.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		CookieSyncManager.createInstance(this);
		// Turns off HTTP keep-alive for every connection the process makes through the platform's
		// URL stack.
		System.setProperty("http.keepAlive", "false");
		FacebookSdk.sdkInitialize(getApplicationContext());	// 페이스북 앱 초기화
		_inAppProductKey = "toondrive_donation_0.99_1year";	// 인앱 구입 아이템 아이디
		// Derived as the 32-char lowercase hex MD5 of a fixed string, so it is the same on every
		// install.
		_developerPayload = MD5("ToonDrive_DP_for_d0.99");	// 인앱 구매 정보 수신용 키 생성

		// 즐겨찾기 관련 변수 생성
		_favList = new ArrayList<>(20);
		// Filled by loadAccountInfo, which always leaves at least one account.
		_accountList = new ArrayList<>(1);

		// source image list
		_siImage = new int[17];
		_siImage[0] = R.drawable.si_naver;
		_siImage[1] = R.drawable.si_daum;
		_siImage[2] = R.drawable.si_olleh;
		_siImage[3] = R.drawable.si_tstore;
		_siImage[4] = R.drawable.si_nate;
		_siImage[5] = R.drawable.si_nv_best;
		_siImage[6] = R.drawable.si_daum_sp;
		_siImage[7] = R.drawable.si_nate_sp;
		_siImage[8] = R.drawable.si_stoo;
		_siImage[9] = R.drawable.si_mt;
		_siImage[10] = R.drawable.si_donga;
		_siImage[11] = R.drawable.si_kakao;
		_siImage[12] = R.drawable.si_hani;
		_siImage[13] = R.drawable.si_sseoul;
		_siImage[14] = R.drawable.si_schosun;
		_siImage[15] = R.drawable.si_ttale;
		_siImage[16] = R.drawable.si_etc;

		// DB 연결
		dbHelper = new DBHelper(this);

		// 카카오링크 객체
		try {
			_kakaoLink = KakaoLink.getKakaoLink(this);
		} catch (KakaoParameterException e) {
			e.printStackTrace();
		}

		favUpdated = false;
		// Both timestamps start from the database's stored last-update value; last_updateTime can
		// later move apart from last_dbUpdate.
		last_dbUpdate = dbHelper.getLastUpdateTimeStamp();
		last_updateTime = last_dbUpdate;
		super.onCreate();
	}

	// 계정 정보 읽기
	public void loadAccountInfo() {
		// 즐겨찾기 데이터를 파일에서 읽기
		_accountList.clear();
		// File layout: line one holds selectedAccountNo and each later line is one AccountObject
		// built from its dataString form.
		File file = new File(this.getFilesDir().getAbsolutePath()
				+ "/accountData.txt");
		if (file.exists()) {
			try {
				FileInputStream fIn = this.openFileInput("accountData.txt");
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader br = new BufferedReader(isr);
				String tempStr;

				// A missing or non-numeric first line throws here; the catch below logs it and any
				// accounts already read stay in the list.
				selectedAccountNo = Integer.parseInt(br.readLine());
				// 저장된 계정 정보들 읽기
				while (true) {
					tempStr = br.readLine();
					if (tempStr != null) {
						AccountObject newAccount = new AccountObject(tempStr);
						_accountList.add(newAccount);
					} else break;
				}
				br.close();
				isr.close();
				fIn.close();

				// 선택된 계정의 즐겨찾기 불러오기
				if (_accountList.size() > selectedAccountNo) {
					oldFavString = _accountList.get(selectedAccountNo).favString;
					setFavoriteFromString(oldFavString);

					// 계정정보의 즐겨찾기 동기화 설정을 확인하고, 각각 동기화 설정된 곳에서만 다운로드
					if (_accountList.get(selectedAccountNo).option_saveFavOnAncweb) {
						Log.d("ToonDrive", "download fav on startup!");
						// mainActivity is used as the dialog and toast context, so the download
						// result depends on it being set when this runs.
						downloadFavWithAlert(mainActivity, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 현재 계정 정보가 없는 상황이면 기본 계정 하나를 만들어줌
		// (계정정보를 읽었는데 내용이 없는 경우, 또는 계정 정보를 만들어서 처음으로 접속한 경우)
		if (_accountList.size() < 1) {
			AccountObject newAccount = new AccountObject("");
			newAccount.title = "기본 계정";
			_accountList.add(newAccount);
		}
	}

	/**
	 * Repairs the state instead of failing: it creates the list, adds a blank account if the list
	 * is empty, and resets an out-of-range selectedAccountNo to 0, then returns that entry.
	 */
	public AccountObject getCurrentAccountObject() {
		AccountObject currentAccount;

		if (_accountList != null && _accountList.size() > selectedAccountNo) {
			currentAccount = _accountList.get(selectedAccountNo);
		} else {
			if (_accountList == null) _accountList = new ArrayList<>(1);
			if (_accountList.size() == 0) {
				AccountObject newAccount = new AccountObject("");
				_accountList.add(newAccount);
			}
			if (selectedAccountNo >= _accountList.size()) selectedAccountNo = 0;
			currentAccount = _accountList.get(selectedAccountNo);
		}
		return currentAccount;
	}

	/**
	 * Inserts a code-0 FavData, which getCurrentFavString writes as "0|title". The position is
	 * clamped to 0..size, so -5 inserts at the top and size+3 appends.
	 */
	public void addSeparator(int position, String title) {
		FavData newFav = new FavData();

		newFav.code = 0;
		newFav.current = 0;
		newFav.title = title;
		if (position < 0) position = 0;
		if (position > _favList.size()) position = _favList.size();
		_favList.add(position, newFav);
	}

	/**
	 * Does nothing for a code of 0 or less, for a code already in the list, or when the database
	 * has no comic for the code; other fields are copied from the database row.
	 */
	public void addFav(int code, int current, int bookmark, boolean useAddOnTop) {
		if (code <= 0) return;
		if (getFavByCode(code) != null) return;

		ToonData toonData = dbHelper.getToonDataByCode(code);
		FavData newFav;
		if (toonData != null) {
			newFav = new FavData();
			newFav.code = code;
			newFav.current = current;
			newFav.count = toonData.count;
			newFav.title = toonData.title;
			newFav.author = toonData.author;
			newFav.thumbUrl = toonData.thumbUrl;
			newFav.isRun = toonData.isRun;
			newFav.site = toonData.site;
			newFav.bookmark_scrollY = bookmark;

			// 새로운 즐겨찾기 등록 시에 맨 위에 등록하는 옵션이 켜져 있다면
			// useAddOnTop이 true일 때에만 맨 위에 등록되도록.
			if(useAddOnTop && _accountList.get(selectedAccountNo).option_addOnTop)
				_favList.add(0, newFav);
			else
				_favList.add(newFav);
		}
	}

	/**
	 * Removes only the first entry with a matching code; with no match the list is unchanged.
	 */
	public void DelFavWithCode(int code) {
		for (int i = 0; i < _favList.size(); i++) {
			if (_favList.get(i).code == code) {
				DelFav(i);
				break;
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for a bad index. Separators (code 0) never touch the push
	 * list.
	 */
	public void DelFav(int index) {
		FavData fav = _favList.remove(index);
		favUpdated = true;

		// 푸시정보가 등록된 경우 푸시 해제
		if(fav.code != 0 && GCMManager.getInstance()._pushList.contains(fav.code)) {
			GCMManager.getInstance().unsubscribeTopics(fav.code, this);
		}
	}

	/**
	 * Callback for GCMManager topic changes; this class ignores the result of the unsubscribe
	 * started in DelFav.
	 */
	@Override
	public void onSubscribe(int code, boolean subscribed) {
		// do nothing
	}

	/**
	 * Out-of-range indexes are ignored silently; otherwise current becomes the database count for
	 * that code minus one.
	 */
	public void ClearFav(int index) {
		if (index >= 0 && index <= _favList.size() - 1) {
			_favList.get(index).current = dbHelper.getCount(_favList.get(index).code) - 1;
			favUpdated = true;
		}
	}

	public FavData getFavByCode(int code) {
		for (int i = 0; i < _favList.size(); i++) {
			if (_favList.get(i).code == code) return _favList.get(i);
		}
		return null;
	}

	/**
	 * Rebuilds _favList from the "_"-joined form written by getCurrentFavString. Each entry is
	 * "code|current", "code|current:scrollY" or "0|title". For example "12|3:450_0|News_7|0_"
	 * gives comic 12 at 3 with scroll 450, a separator "News", and comic 7 at 0. The trailing "_"
	 * yields no empty entry because split drops trailing empties.
	 */
	public boolean setFavoriteFromString(String favString) {
		// 사용중인 즐겨찾기 목록이 존재했다면 딜리트
		if (_favList != null && _favList.size() > 0) {
			_favList.clear();
		}

		// An empty string leaves the list empty and returns false; the first screen is still
		// refreshed.
		if (favString.length() < 1) {
			if (firstViewActivity != null) firstViewActivity.refreshList();
			return false;
		}
		String[] result = favString.split("_");

		try {
			String[] favdata, detail;
			// 각각의 즐겨찾기 정보에 대해 반복해서 즐겨찾기 데이터 순회하며 등록
			for (String favEntry : result) {
				if (favEntry.length() > 0) {
					// Entries with no "|" or a leading "|" are skipped, so stray text between
					// underscores is ignored.
					if (favEntry.indexOf("|") > 0) {
						favdata = favEntry.split("\\|");
						if (favdata.length > 0) {
							if (Integer.parseInt(favdata[0]) == 0) {
								//구분자 등록
								if (favdata.length < 2) {
									addSeparator(_favList.size(), "");
								} else {
									addSeparator(_favList.size(), favdata[1]);
								}
							} else {
								//즐겨찾기 등록
								if (favdata.length > 1) {
									if (favdata[1].indexOf(":") > 0) {
										detail = favdata[1].split(":");
										int i = 0;
										// The scroll part is optional: "5|2:" splits to ["2"] and
										// keeps a bookmark of 0.
										if(detail.length > 1) i = Integer.parseInt(detail[1]);
										addFav(Integer.parseInt(favdata[0]),
												Integer.parseInt(detail[0]),
												i,
												false);
									} else {
										addFav(Integer.parseInt(favdata[0]),
												Integer.parseInt(favdata[1]),
												0, false);
									}
								} else {
									addFav(Integer.parseInt(favdata[0]), 0, 0, false);
								}
							}
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			// A bad number stops parsing at that entry; entries added before it remain and the
			// method still returns true.
			Toast toast = Toast.makeText(this, "즐겨찾기 정보 처리 시 에러가 발생했습니다.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		if (firstViewActivity != null) firstViewActivity.refreshList();
		return true;
	}

	/**
	 * Posts a "get" request with the current account's credentials. The reply's first line, minus
	 * its first character, is the status, and the second line is the favorites string. The
	 * callback applies the result to whichever account is selected when the reply arrives.
	 */
	public void downloadFavWithAlert(final Context context, final boolean alert) {
		final AccountObject currentAccount = _accountList.get(selectedAccountNo);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("act", "get");
		params.put("aid", currentAccount.ancwebID);
		params.put("apw", currentAccount.ancwebPass);
		client.post("https://toondrive-sync.example/webtoon/fav_s.php", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				String[] data = response.split("\n", -1);
				// The first character of the status line is dropped before matching, so the status
				// word is expected one character into the reply.
				data[0] = data[0].length() > 0 ? data[0].substring(1) : "";
				switch (data[0]) {
					case "TD_FGET_OK":
						final String favs = data[1];
						// An empty download only clears favorites after the user confirms. If the
						// account's favorites were already empty, nothing happens and no message
						// is shown.
						if (favs == null || favs.equals("")) {
							if (!currentAccount.favString.equals("")) {
								new AlertDialog.Builder(context)
										.setMessage("다운로드 받은 구독목록이 비어있어 모든 목록이 삭제됩니다. 확실합니까?")
										.setNegativeButton("취소", null)
										.setPositiveButton("확인", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												setFavoriteFromString(favs);
												// Reads the selected account again at click time,
												// since the selection may have changed while the
												// dialog was open.
												AccountObject currentAccount = _accountList.get(selectedAccountNo);
												currentAccount.favString = favs;
												favUpdated = true;
												if (firstViewActivity != null) {
													firstViewActivity.notifyFavListChanged();
												}
												Toast.makeText(getBaseContext(), "즐겨찾기를 다운로드 했습니다.", Toast.LENGTH_SHORT).show();
											}
										}).show();
							}
						} else {
							setFavoriteFromString(favs);
							currentAccount.favString = favs;
							favUpdated = true;
							if (firstViewActivity != null) {
								firstViewActivity.notifyFavListChanged();
							}
							// Success is only announced when alert is true; the error branches
							// below always show a toast.
							if (alert) Toast.makeText(context, "즐겨찾기를 다운로드 했습니다.", Toast.LENGTH_SHORT).show();
						}
						break;
					case "즐겨찾기를 다운로드하려면 안끄웹에 로그인해야 합니다.":
						Toast.makeText(context, "로그인 상태가 아닙니다.", Toast.LENGTH_SHORT).show();
						break;
					case "잘못된 요청입니다.":
						Toast.makeText(context, "잘못된 요청입니다.", Toast.LENGTH_SHORT).show();
						break;
					case "안끄웹 계정인증 실패!":
						// An authentication failure turns off auto-sync for this account; the
						// change is saved to disk on the next save with favUpdated set.
						currentAccount.option_saveFavOnAncweb = false;
						Toast.makeText(context, "인증 실패로 안끄웹 로그인이 해제되었습니다.", Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(context, "예외가 발생했습니다.", Toast.LENGTH_SHORT).show();
						break;
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The toast is skipped when the failure carries status 200, for example when the
				// handler itself throws.
				if (statusCode != 200)
					Toast.makeText(context, "네트워크 에러가 발생했습니다.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Inverse of setFavoriteFromString. Separators become "0|title_", and bookmarks above 0 add
	 * ":scrollY". For example, comic 12 at episode 3 with scroll 450 becomes "12|3:450_".
	 */
	public String getCurrentFavString() {
		String favString = "";

		for (int i = 0; i < _favList.size(); i++) {
			FavData currentFav = _favList.get(i);
			if (currentFav.code == 0) {
				favString += "0|" + currentFav.title + "_";
			} else if (currentFav.bookmark_scrollY > 0) {
				favString += currentFav.code + "|" + currentFav.current + ":" + currentFav.bookmark_scrollY + "_";
			} else {
				favString += currentFav.code + "|" + currentFav.current + "_";
			}
		}
		return favString;
	}

	/**
	 * Index 0 is only protected while it is the sole account. After any deletion the selection
	 * resets to 0 and favUpdated is set, so the next saveAccount writes the file.
	 */
	public boolean deleteAccount(int accountNo) {
		if (accountNo < 0 || accountNo >= _accountList.size()) {
			Toast toast = Toast.makeText(this, "계정이 존재하지 않습니다.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return false;
		}

		if (accountNo == 0 && _accountList.size() == 1) {
			Toast toast = Toast.makeText(this, "기본 계정은 삭제할 수 없습니다.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return false;
		}

		_accountList.remove(accountNo);
		selectedAccountNo = 0;
		favUpdated = true;
		return true;
	}

	/**
	 * Nothing is written unless favUpdated is set; finishApp closes mainActivity either way.
	 */
	public void saveAccount(boolean finishApp) {
		if (favUpdated) {
			// Runs before saveOnDevice because saveAncwebWithAlert refreshes the current account's
			// favString from _favList, which the device file then stores.
			saveOnAncweb();
			saveOnDevice();
		}
		if (finishApp)
			mainActivity.finish();
	}

	private void saveOnDevice() {
		try {
			// MODE_PRIVATE overwrites the whole file each time, in the same layout loadAccountInfo
			// reads.
			FileOutputStream fOut = this.openFileOutput("accountData.txt",
					MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(selectedAccountNo + "\n");
			for (AccountObject currentAccount : _accountList) {
				osw.write(currentAccount.dataString() + "\n");
			}
			osw.flush();
			osw.close();
			fOut.close();

			// gcm_pushList 저장
			GCMManager.getInstance().savePushList();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared even when the write fails, so a failed save is not retried until another
			// edit sets the flag again.
			favUpdated = false;
		}
	}

	//현재 계정의 즐겨찾기를 서버에 저장 (옵션이 꺼져 있으면 생략)
	private void saveOnAncweb() {
		// Uploads only when the account has either the restore-upload option or the auto-sync
		// option turned on.
		if (_accountList.get(selectedAccountNo).option_sendMyFavInfo // 복원용 설정을 켜서 즐겨찾기 전송하거나
				|| _accountList.get(selectedAccountNo).option_saveFavOnAncweb) // 안끄웹과 자동 동기화를 설정하는 경우
			saveAncwebWithAlert(this.mainActivity, false);
	}

	/**
	 * Serializes _favList into the account's favString, then posts it as "set" with the
	 * credentials and the telephony device id. "ano"=1 marks an upload made only for the restore
	 * option.
	 */
	public void saveAncwebWithAlert(final Context context, final boolean alert) {
		final AccountObject currentAccount = _accountList.get(selectedAccountNo);

		currentAccount.favString = getCurrentFavString();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("act", "set");
		params.put("aid", currentAccount.ancwebID);
		params.put("apw", currentAccount.ancwebPass);
		params.put("mtag", ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		params.put("bms", currentAccount.favString);
		if(!_accountList.get(selectedAccountNo).option_saveFavOnAncweb)
			params.put("ano", "1");

		client.post("https://toondrive-sync.example/webtoon/fav_s.php", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				// An authentication-failure reply disables auto-sync for the selected account.
				if (response.equals("안끄웹 계정인증 실패!")) {
					_accountList.get(selectedAccountNo).option_saveFavOnAncweb = false;
					Toast.makeText(context, "인증 문제로 안끄웹 연동옵션이 해제되었습니다.", Toast.LENGTH_SHORT).show();
				} else if (response.contentEquals("즐겨찾기를 업로드하려면 안끄웹에 로그인해야 합니다.")
						&& prefs.getBoolean("saveAncweb", false)) {
					// 저장 여기서 막히면 설정도 끔.
					_accountList.get(selectedAccountNo).option_saveFavOnAncweb = false;
					Toast.makeText(context, "로그인이 풀려 안끄웹 연동 옵션이 해제되었습니다.", Toast.LENGTH_SHORT).show();
				} else {
					if(alert) Toast.makeText(context, "즐겨찾기를 업로드 했습니다.", Toast.LENGTH_SHORT).show();
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (statusCode != 200)
					Toast.makeText(context, "네트워크 에러가 발생했습니다.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Converts dp to pixels with mainActivity's display metrics, so it needs mainActivity to be
	 * set; the fractional part is truncated.
	 */
	public int dpToPx(float dipValue) {
		DisplayMetrics metrics = mainActivity.getResources()
				.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
	}

	public String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte anArray : array) {
				// OR-ing 0x100 forces three hex digits so substring keeps two with a leading zero:
				// byte 0x0A gives "10a", then "0a".
				sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Only reached when the platform has no MD5 provider; callers then get null.
		return null;
	}

	/**
	 * Hashes the input followed by its characters 3 to 6. Inputs of nine characters or fewer
	 * return an empty string, so callers must pass at least ten.
	 */
	public String customMD5(String str) {
		String result = "";
		if (str.length() > 9) {
			result = MD5(str + str.substring(3, 7));
		}
		return result;
	}

	/**
	 * Returns the stored expiry in epoch seconds, or 0 when there is no session, the check
	 * characters do not match, or the expiry is already past.
	 */
	public double getCurrentExpirationDate() {
		String savedSession = prefs.getString("session", "");
		double currentExpirationDate = encryptedStringToDate(savedSession);		// 저장된 세션 문자열에서 만료 시각 복원

		Date currentDate = new Date();

		if (currentExpirationDate < currentDate.getTime() / 1000) {
			currentExpirationDate = 0;
		}
		return currentExpirationDate;
	}

	/**
	 * Pads the seconds to ten digits (123 becomes "0000000123") and takes the first ten hex
	 * characters of customMD5 on them. It then interleaves digit, hash character, digit and so on
	 * into a 20-character session string.
	 */
	public String dateToEncryptedString(double date) {
		String dateString = String.format("%010.0f", date);
		String md5date = customMD5(dateString);
		// Values of eleven or more digits still hash, but only their first ten digits get
		// interleaved.
		md5date = md5date.substring(0, 10);

		String result = "";
		for (int i = 0; i < 10; i++) {
			result += dateString.substring(i, i + 1);
			result += md5date.substring(i, i + 1);
		}

		return result;
	}

	/**
	 * Reverses dateToEncryptedString: even positions give the digits and odd positions give the
	 * check characters. The digits are only accepted if recomputing the hash matches, otherwise it
	 * returns 0. Strings shorter than 20 characters also return 0.
	 */
	public double encryptedStringToDate(String encryptedString) {
		double result = 0;
		if (encryptedString.length() >= 20) {
			String dateString = "";
			String md5date = "";
			for (int i = 0; i < 10; i++) {
				dateString += encryptedString.substring(i * 2, i * 2 + 1);
				md5date += encryptedString.substring(i * 2 + 1, i * 2 + 2);
			}
			String checkMD5 = customMD5(dateString);
			if (checkMD5.substring(0, 10).equals(md5date)) {
				result = Double.valueOf(dateString);
			}
		}
		return result;
	}

	public void add_1year_subscription() {
		double newDate, currentExpirationDate;
		currentExpirationDate = getCurrentExpirationDate();

		// 기존 구독 기한이 없었던 경우 현재 시각부터 계산
		if (currentExpirationDate == 0) {
			Date currentDate = new Date();
			currentExpirationDate = currentDate.getTime() / 1000L;		// 자바 시간은 밀리초라 초로 환산
		}

		// 31536000 seconds is 365 days of 86400 seconds each.
		newDate = currentExpirationDate + 31536000L;

		String session = dateToEncryptedString(newDate);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("session", session);
		edit.apply();

		// 사용자가 기한 연장 확인 하도록 안내 메시지
		new AlertDialog.Builder(mainActivity)
				.setTitle("ToonDrive 후원 완료")
				.setMessage("광고뷰 제거 기한이 1년 연장되었습니다. 계정 설정에서 안끄웹 로그인 후 후원 동기화를 하시면 내역이 서버에 저장되어, 앱 재설치 시에도 후원 내역을 복원하실 수 있습니다.")
				.setPositiveButton("확인", null).show();
	}

	public void syncDonation(final Context context) {
		AccountObject currentAccount = _accountList.get(selectedAccountNo);
		// Skipped silently when either credential is empty.
		if (currentAccount.ancwebID.length() < 1 || currentAccount.ancwebPass.length() < 1)
			return;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("aid", currentAccount.ancwebID);
		params.put("apw", currentAccount.ancwebPass);
		// Sends the local expiry re-encoded; when nothing is active, getCurrentExpirationDate
		// gives 0, which is sent as "0000000000" plus its check characters.
		params.put("ed", dateToEncryptedString(getCurrentExpirationDate()));
		client.post("http://toondrive-sync.example/webtoon/donation.php", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				if (response.equals("안끄웹 계정인증 실패!")) {
					Toast.makeText(context, "아이디와 패스워드를 다시 확인해주세요.", Toast.LENGTH_SHORT).show();
				} else if (response.equals("후원기간이 만료되었습니다.")) {
					Toast.makeText(context, "후원기간이 만료되었습니다.", Toast.LENGTH_SHORT).show();
				} else if (response.equals("후원기간이 연장되었습니다.")) {
					Toast.makeText(context, "후원기간을 서버에 정상적으로 저장하였습니다.", Toast.LENGTH_SHORT).show();
				} else if (response.equals("동기화 가능회수 초과!")) {
					Toast.makeText(context, "동시 사용 가능한 기기는 최대 3대입니다. 자세한 사항은 안끄웹 게시판에 문의해주세요.", Toast.LENGTH_SHORT).show();
				} else if (response.startsWith("set:")) {
					double newDate = Double.valueOf(response.substring(4, 14));
					String session = dateToEncryptedString(newDate);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("session", session);
					edit.apply();
					Toast.makeText(context, "후원기간이 연장되었습니다.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "잘못된 요청입니다.", Toast.LENGTH_SHORT).show();
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (statusCode != 200)
					Toast.makeText(context, "네트워크 에러가 발생했습니다.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Called after super.onTerminate so the database helper is released last.
		dbHelper.release();
	}

	// facebook send
	public void sendFacebook(Activity activity, String title, String link) {
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentTitle(title)
				.setContentUrl(Uri.parse(link))
				.build();
		ShareDialog.show(activity, content);
	}

	/**
	 * Holds the text for TwitterActivity; the intent below carries no extras, so these fields are
	 * the only handoff.
	 */
	public String currentTitle, currentLink;

	// twitter send
	public void sendTwitter(Activity activity, String title, String link) {
		currentTitle = title;
		currentLink = link;
		activity.startActivity(new Intent(activity, TwitterActivity.class));
	}

	// kakaotalk send
	public void sendKakaoTalk(String title, String link, Context context, int code, int current) {
		try {
			_kakaoTalkLinkMessageBuilder = _kakaoLink.createKakaoTalkLinkMessageBuilder();
			_kakaoTalkLinkMessageBuilder.addText(title + "\n" + link + "\n" + "from ToonDrive");
			_kakaoTalkLinkMessageBuilder.addAppButton("앱으로 이동",
					new AppActionBuilder()
							.addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
									.setExecuteParam("code=" + code + "&page=" + current)
									.setMarketParam("referrer=kakaotalklink")
									.build())
							.addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder()
									.setExecuteParam("code=" + code + "&page=" + current)
									.build())
							.build());

			String linkContents = _kakaoTalkLinkMessageBuilder.build();
			_kakaoLink.sendMessage(linkContents, context);
		} catch (KakaoParameterException e) {
			e.printStackTrace();
		}
	}

	// line send
	public void sendLine(Activity activity, String title) {
		String msg;
		try {
			// The whole text is URL-encoded into one query value so line breaks and non-ASCII
			// titles survive inside the view URL.
			msg = URLEncoder.encode(title + "\n\nFrom ToonDrive", "UTF-8");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://line.me/R/msg/text/?" + msg));
			activity.startActivity(i);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(activity, "UnsupportedEncodingException", Toast.LENGTH_SHORT).show();
		}
	}

	// e-mail send
	public void sendEMail(Activity activity, String subject, String content) {
		Intent i = new Intent(Intent.ACTION_SEND);

		// The message/rfc822 type limits the chooser to mail-capable apps; when none exists, a
		// toast is shown instead.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, content);
		try {
			activity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
