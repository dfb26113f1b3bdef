/*
 * Main tab screen: builds five tabs that each host their own activity and binds to the in-app
 * billing service. When the binding connects, owned purchases whose developer payload matches are
 * consumed, and each successful consumption adds a year of subscription. purchaseDonation starts a
 * purchase flow whose result comes back to onActivityResult under request code 1001 and is
 * consumed the same way. Confirmed back presses, pauses and destroys route through
 * saveAccountAndQuit, which stores the current subscription string in the selected account, asking
 * first if a non-empty list became empty. onPause also resets the launcher badge count.
 */
package chky.toondrive;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import chky.toondrive.GCM.GCMManager;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ToonDriveActivity extends TabActivity {
	private MyApp _myApp;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected. purchaseDonation
	 * checks for null before using it.
	 */
	public IInAppBillingService _Service = null;
	private ServiceConnection _ServiceConn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_myApp = (MyApp)getApplicationContext();
		// Stored in MyApp so other parts of the app can reach this activity.
		_myApp.mainActivity = this;
		
	    GCMManager.getInstance().init(_myApp);
		
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		TabHost tabHost = getTabHost();
		LayoutInflater inflater = LayoutInflater.from(this);

		// Every tab follows the same steps: an intent to the hosted activity with
		// FLAG_ACTIVITY_CLEAR_TOP, an indicator inflated from tab_indicator with a label and icon,
		// then addTab. Tab indices 0 to 4 therefore follow the order of addition, and
		// onBackPressed relies on index 1 being SelectViewActivity.
		Intent firstIntent = new Intent(this, FirstViewActivity.class);
		firstIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = tabHost.newTabSpec("Tab1");
		View firstTabView = inflater.inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		((TextView) firstTabView.findViewById(R.id.label)).setText("구독 목록");
		((ImageView) firstTabView.findViewById(R.id.icon))
				.setImageResource(R.drawable.tb_home);
		spec.setIndicator(firstTabView);
		spec.setContent(firstIntent);
		tabHost.addTab(spec);
		
		Intent secondIntent = new Intent(this, SelectViewActivity.class);
		secondIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("Tab2");
		View secondTabView = inflater.inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		((TextView) secondTabView.findViewById(R.id.label)).setText("구독 추가");
		((ImageView) secondTabView.findViewById(R.id.icon))
				.setImageResource(R.drawable.tb_add);
		spec.setIndicator(secondTabView);
		spec.setContent(secondIntent);
		tabHost.addTab(spec);
		
		Intent thirdIntent = new Intent(this, RankingViewActivity.class);
		thirdIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("Tab3");
		View thirdTabView = inflater.inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		((TextView) thirdTabView.findViewById(R.id.label)).setText("구독 랭킹");
		((ImageView) thirdTabView.findViewById(R.id.icon))
				.setImageResource(R.drawable.tb_ranking);
		spec.setIndicator(thirdTabView);
		spec.setContent(thirdIntent);
		tabHost.addTab(spec);
		
		Intent fourthIntent = new Intent(this, BoardViewActivity.class);
		fourthIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("Tab4");
		View fourthTabView = inflater.inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		((TextView) fourthTabView.findViewById(R.id.label)).setText("게시판");
		((ImageView) fourthTabView.findViewById(R.id.icon))
				.setImageResource(R.drawable.tb_board);
		spec.setIndicator(fourthTabView);
		spec.setContent(fourthIntent);
		tabHost.addTab(spec);
		
		Intent fifthIntent = new Intent(this, SettingViewActivity.class);
		fifthIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("Tab5");
		View fifthTabView = inflater.inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		((TextView) fifthTabView.findViewById(R.id.label)).setText("환경 설정");
		((ImageView) fifthTabView.findViewById(R.id.icon))
				.setImageResource(R.drawable.tb_option);
		spec.setIndicator(fifthTabView);
		spec.setContent(fifthIntent);
		tabHost.addTab(spec);

		// Index 0 is the subscription-list tab.
		tabHost.setCurrentTab(0);
		
		//인앱 서비스 연결
		_ServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                _Service = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Converts the raw binder into the AIDL proxy used for every later billing call.
                _Service = IInAppBillingService.Stub.asInterface(service);
            
                try {                	
                	// API version 3, item type "inapp" and a null continuation token ask for the
                	// first page of purchases the user currently owns.
                	Bundle ownedItems = _Service.getPurchases(3, getPackageName(), "inapp", null);
                	int response = ownedItems.getInt("RESPONSE_CODE");
                	// A response code of 0 means the query succeeded. Any other value skips the
                	// whole purchase list.
                	if (response == 0) {
                	   ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                	   String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                	
                	   if(purchaseDataList != null){
	                	   for (int i = 0; i < purchaseDataList.size(); ++i) {
	                	      String purchaseData = purchaseDataList.get(i);
	                	      try {
								JSONObject jo = new JSONObject(purchaseData);								
								String devPayload = jo.getString("developerPayload");
								// Only purchases carrying this app's payload are consumed.
								// Consuming removes ownership so the product can be bought again,
								// and each result of 0 adds one year. A purchase left unconsumed
								// by onActivityResult is therefore credited here the next time the
								// service binds.
								if(devPayload.equals(MyApp._developerPayload)) {
									int result = _Service.consumePurchase(3,getPackageName(), jo.getString("purchaseToken"));
									if(result == 0){
										_myApp.add_1year_subscription();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                	   }
                	   }

                	   if (continuationToken != null) { //추가 검색할 정보가 있으면
                	      ownedItems = _Service.getPurchases(3, getPackageName(), "inapp", continuationToken);
                	   }
                	}	
                }catch(RemoteException e) {
            		e.printStackTrace();
            	}
            }
        };
        
        // Setting the package makes the intent explicit, which bindService requires on Android 5.0
        // and later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, _ServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		//복원을 하여 도착할때는 무조건 첫번째 탭으로 이동
		if (!_myApp.restoreAcc.equals("")
				&& !_myApp.restoreBm.equals("")) {
			TabHost mTabHost = getTabHost();
			if(mTabHost.getCurrentTab() != 0)
				mTabHost.setCurrentTab(0);
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		TabHost tabHost = getTabHost();
		//구독 추가 탭에서는 특별히 백버튼으로 리스트로 돌아가게 한다.
		if(tabHost.getCurrentTab() == 1){	
			// Tab 1 hosts SelectViewActivity, so its current view's context is that activity. In
			// detail mode, onClick(null) returns to the list instead of asking to quit.
			SelectViewActivity c = (SelectViewActivity)tabHost.getCurrentView().getContext();
			if(c.m_isDetailmode){
				c.onClick(null);
				return;
			}
		}
		// The app quits only after the user confirms. Passing true lets saveAccountAndQuit finish
		// the app once saving is done.
		new AlertDialog.Builder(this).setMessage("종료하시겠습니까?")
			.setNegativeButton("취소", null)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveAccountAndQuit(true);
					}
			}).show();
	}

	/**
	 * finishApp is passed on to MyApp.saveAccount. With a null or empty account list nothing is
	 * saved, and the activity finishes only when finishApp is true.
	 */
	public void saveAccountAndQuit(final boolean finishApp) {
		// 변경사항 반영
		if (_myApp._accountList != null
				&& _myApp._accountList.size() > 0) { // 에러 대비 사전 확인
			String favString = _myApp.getCurrentFavString(); // 문자열로 된 리스트를 가져옴.
			// 목록이 모두 비었는데 기존 목록이 있었다면 확인을 요청함.
			if (favString.equals("")) {
				if (!_myApp.oldFavString.equals("")) {
					new AlertDialog.Builder(this)
							.setMessage(
									"구독목록이 모두 삭제되었습니다. 의도한 것이 아니라면 기존목록 유지를 선택하십시오.")
							.setCancelable(false)
							.setNegativeButton(
									"기존목록 유지",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Writes the previous list back into the selected
											// account before saving.
											_myApp._accountList
													.get(_myApp.selectedAccountNo)
													.favString = _myApp.oldFavString;
											_myApp.saveAccount(finishApp);
										}
									})
							.setPositiveButton(
									"모두 삭제",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											_myApp._accountList
													.get(_myApp.selectedAccountNo)
													.favString = "";
											_myApp.saveAccount(finishApp);
										}
									}).show();
				} else {
					// Both old and current lists are empty, so the empty string is saved without
					// asking.
					_myApp._accountList
							.get(_myApp.selectedAccountNo)
							.favString = favString;
					_myApp.saveAccount(finishApp);
				}
			} else {
				_myApp._accountList.get(_myApp.selectedAccountNo)
						.favString = favString;
				_myApp.saveAccount(finishApp);
			}
		} else {
			if (finishApp)
				finish();
		}
	}
	
	public void purchaseDonation(){
		Bundle buyIntentBundle;
		try {
			// _Service is still null when the binding has not completed yet or the service has
			// disconnected.
			if(_Service == null) {
				Toast toast = Toast.makeText(this, "구글 결제 서비스가 정상적으로 시작되지 못했습니다.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			// The payload sent here is the value that onActivityResult and onServiceConnected
			// compare before consuming a purchase.
			buyIntentBundle = _Service.getBuyIntent(3, getPackageName(), MyApp._inAppProductKey, "inapp", MyApp._developerPayload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if(pendingIntent != null){
				try {
					// Request code 1001 routes the result to onActivityResult. The three zeros are
					// the fill-in flags mask, the flag values and the extra flags.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			} else {
				Toast toast = Toast.makeText(this, "PendingIntent is null!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// Activity finished. Datas return from google billing service
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the purchase flow are handled here; everything still reaches super.
		if (requestCode == 1001) {
			if(resultCode == RESULT_OK) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				Log.i("purchaseData", "purchase data received");
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String devPayload = jo.getString("developerPayload");
					// A matching payload leads to consumption, and a response of 0 adds one year.
					// If consumption does not succeed, the purchase stays owned and
					// onServiceConnected tries to consume it again on the next bind.
					if(devPayload.equals(MyApp._developerPayload)){ //customer identifier is matched!! We can add 1year subscription here!!
						//consume purchase
						int response;
						try {
							response = _Service.consumePurchase(3,getPackageName(), jo.getString("purchaseToken"));
							if(response == 0){
								_myApp.add_1year_subscription();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else { //customer is wrong
						Toast t = Toast.makeText(this, "구매 정보가 올바르지 않습니다!", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				} catch (JSONException e) {
					Toast t = Toast.makeText(this, "Failed to parse purchase data!", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		//배지 카운트 제거 라인
		SharedPreferences.Editor _editor = MyApp.prefs.edit();
		_editor.putInt(MyApp.UPDATE_COUNT, 0);
		_editor.apply();
		
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name",  getApplicationContext().getPackageName());
		intent.putExtra("badge_count_class_name", _myApp.getLauncherClassName());
		sendBroadcast(intent);
		
		// Saves without finishing the app unless MyApp.doNotUpload is set.
		if(!_myApp.doNotUpload) saveAccountAndQuit(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Saves without finishing, then releases the billing binding before the activity is torn
		// down.
		saveAccountAndQuit(false);
		if(_ServiceConn != null) {
			unbindService(_ServiceConn);
		}
		super.onDestroy();
	}
}
