/*
 * Lets the user pick, add, edit and delete accounts, each holding a title, login credentials and a
 * favorites string, all kept in the list shared through the application object. A ViewFlipper
 * switches between the account list and an edit page. Rows call selectAccount and goNext to open
 * an existing account, and the "new account" row sets the sentinel -1 first. The edit page's
 * buttons copy the typed credentials into the selected account and then hand upload, download,
 * donation sync or e-mail backup to the application object. LoginTask checks the credentials on a
 * background thread, and its answer drives setLogged, which enables or disables upload and
 * download.
 */
package chky.toondrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import chky.toondrive.data.AccountObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class SelectAccountActivity extends Activity {

	private ViewFlipper viewFlipper;
	private ListView selectAccountList;
	private ListView operationList;

	/**
	 * Index into _myApp._accountList of the account shown on the edit page, or -1 while a new
	 * account is being created; several handlers branch on that sentinel.
	 */
	private int selectedAccountNo;
	/**
	 * Titles backing SelectArrayAdapter; refreshAccountTable rebuilds this array from the shared
	 * list.
	 */
	private String[] accountTitles;
	private String[] operationTitles;
	
	private EditText _et_accountName;
	private EditText _et_ancID;
	private EditText _et_ancPass;
	private Button _btn_login;
	private Button _btn_join;
	private Button _btn_upload;
	private Button _btn_download;
	private Button _btn_emailBackup;
	private Button _btn_syncDonation;
	private Button _btn_deleteAccount;
	private Button _btn_back;
	
	/**
	 * Mirrors the login button state; on Done it is stored into the account's
	 * option_saveFavOnAncweb flag.
	 */
	private boolean _isLogged = false;
	private boolean _ancwebSettingChanged = false;
	
	private MyApp _myApp;
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectaccountview);
        
        _myApp = (MyApp) getApplicationContext();
        
        // With no accounts there is nothing to list or edit, so the activity closes; the return is
        // required because everything below indexes the account list.
        if(_myApp._accountList == null || _myApp._accountList.size()<1)
        {
        	Toast toast = Toast.makeText(this, "계정 정보가 없습니다.", Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        	this.finish();
        	return;
        }
        
        viewFlipper = (ViewFlipper) findViewById(R.id.sav_flipper);
        
        _et_accountName = (EditText) findViewById(R.id.sav_editText_title);
        _et_ancID = (EditText) findViewById(R.id.sav_editText_ancID);
        _et_ancPass = (EditText) findViewById(R.id.sav_editText_ancPass);
        _btn_login = (Button) findViewById(R.id.btn_login);
        _btn_join = (Button) findViewById(R.id.btn_join);
        _btn_upload = (Button) findViewById(R.id.btn_upload);
        _btn_download = (Button) findViewById(R.id.btn_download);
        _btn_emailBackup = (Button) findViewById(R.id.btn_emailBackup);
        _btn_back = (Button) findViewById(R.id.sav_btn_back);
        
		// On a fresh instance this field still has its default 0, so the first account's saved
		// option sets the initial login look.
		if(selectedAccountNo>-1)
		{
			setLogged(_myApp._accountList.get(selectedAccountNo).option_saveFavOnAncweb);
		}
		
        _btn_back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				finish();
			}
		});
        
        
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				goBack();
			}
		});

        Button btn_done = (Button) findViewById(R.id.btn_done);
        // Saves the edit page: -1 builds and appends a new account, and any other value overwrites
        // the selected account's fields in place.
        btn_done.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				if(selectedAccountNo==-1)
				{
					//새계정 추가
					AccountObject newAccount = new AccountObject("");
					newAccount.title = _et_accountName.getText().toString();
					newAccount.ancwebID = _et_ancID.getText().toString();
					newAccount.ancwebPass = _et_ancPass.getText().toString();
					newAccount.option_saveFavOnAncweb = _isLogged;
					
		        	_myApp._accountList.add(newAccount);
		        	// Stores the current favorites into the previously selected account before
		        	// switching, then points the app at the new entry, which is the last index
		        	// after the add, and starts it with empty favorites.
		        	_myApp._accountList.get(_myApp.selectedAccountNo).favString = _myApp.getCurrentFavString();
		        	_myApp.selectedAccountNo = _myApp._accountList.size()-1;
		        	_myApp.setFavoriteFromString("");
		        	_myApp.favUpdated = true;
		        	goBack();
				}
				else
				{
					//선택계정 수정
					AccountObject selectedAccount = _myApp._accountList.get(selectedAccountNo);
					selectedAccount.title = _et_accountName.getText().toString();
					selectedAccount.ancwebID = _et_ancID.getText().toString();
					selectedAccount.ancwebPass = _et_ancPass.getText().toString();
					selectedAccount.option_saveFavOnAncweb = _isLogged;
		        	_myApp.favUpdated = true;
		        	goBack();
				}
			}
		});

        // Any editor action on the ID or password field drops the login state, so changed
        // credentials must log in again before upload or download are enabled; returning false
        // keeps the keyboard's default handling.
        _et_ancID.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				setLogged(false);
				return false;
			}
		});
        
        _et_ancPass.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				setLogged(false);
				return false;
			}
		});
        
        // Acts as a toggle: logging out is local only, and logging in runs LoginTask off the UI
        // thread.
        _btn_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(_isLogged)
				{
					setLogged(false);
				}
				else
				{
					LoginTask loginTask = new LoginTask();
					loginTask.execute();
				}
			}
		});
        
        _btn_join.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
	            // Asks for confirmation, then opens the sign-up page inside BoardViewActivity.
	            new AlertDialog.Builder(SelectAccountActivity.this)
        		.setTitle("앙끄웹 아이디 등록")
        		.setMessage("인증메일 확인 후 정상 로그인이 가능합니다.")
        		.setNegativeButton("취소", null)
        		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
			        	Intent intent = new Intent(SelectAccountActivity.this, BoardViewActivity.class);
			        	intent.putExtra("url", "http://webtoon-sync.example/xe/index.php?mid=webtoon&act=dispMemberSignUpForm");
			        	startActivity(intent);
					}
				}).show();
	        	
			}
		});
        
        _btn_upload.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				// Upload, download, e-mail backup and donation sync all need a saved account, so
				// the new-account sentinel only shows a toast.
				if(selectedAccountNo!=-1)
				{
					new AlertDialog.Builder(SelectAccountActivity.this)
					.setMessage("구독목록을 업로드 하시겠습니까?")
					.setNegativeButton("취소", null)
					.setPositiveButton("업로드", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The app-wide selection and the stored credentials are updated before
							// the upload call, so it works on this account with what was typed,
							// and saving favorites on the server is forced on.
							_myApp.selectedAccountNo = selectedAccountNo;
							_myApp._accountList.get(selectedAccountNo).ancwebID = _et_ancID.getText().toString();
							_myApp._accountList.get(selectedAccountNo).ancwebPass = _et_ancPass.getText().toString();
							_myApp._accountList.get(selectedAccountNo).option_saveFavOnAncweb = true;
							_myApp.saveAncwebWithAlert(SelectAccountActivity.this, true);
							_ancwebSettingChanged = false;
						}
					}).show();
				}
				else
				{
	    			Toast.makeText(SelectAccountActivity.this, "계정 생성을 완료 후 이용해주세요!", Toast.LENGTH_SHORT).show();
	    			
				}
			}
		});

        _btn_download.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				if(selectedAccountNo!=-1)
				{
					new AlertDialog.Builder(SelectAccountActivity.this)
					.setMessage("구독목록을 다운로드 하시겠습니까?")
					.setNegativeButton("취소", null)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Same preparation as upload: sync the selection, copy the typed
							// credentials and force the option on before asking the application to
							// download favorites.
							_myApp.selectedAccountNo = selectedAccountNo;
							_myApp._accountList.get(selectedAccountNo).ancwebID = _et_ancID.getText().toString();
							_myApp._accountList.get(selectedAccountNo).ancwebPass = _et_ancPass.getText().toString();
							_myApp._accountList.get(selectedAccountNo).option_saveFavOnAncweb = true;
							_myApp.downloadFavWithAlert(SelectAccountActivity.this, true);
							_ancwebSettingChanged = false;
						}
					}).show();
				}
				else
				{
	    			Toast.makeText(SelectAccountActivity.this, "계정 생성을 완료 후 이용해주세요!", Toast.LENGTH_SHORT).show();
	    			
				}
			}
		});
        
        _btn_emailBackup.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				if(selectedAccountNo!=-1)
				{
					new AlertDialog.Builder(SelectAccountActivity.this)
					.setMessage("eMail로 즐겨찾기를 백업하시겠습니까?")
					.setNegativeButton("취소", null)
					.setPositiveButton("eMail 전송", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Date date = new Date();
							_myApp.selectedAccountNo = selectedAccountNo;

							// The latest favorites are written into the account first, so the
							// backup reflects the current state and not the last saved one.
							AccountObject currentAccount = _myApp._accountList.get(_myApp.selectedAccountNo);
        					currentAccount.favString = _myApp.getCurrentFavString();

							String accTitle = "";
							String accBM = "";
							try
							{
								// Both values are URL-encoded because they go into the query of
								// the restore link below; if encoding fails they stay as empty
								// strings.
								accTitle = URLEncoder.encode(currentAccount.title, "UTF-8");
								accBM = URLEncoder.encode(currentAccount.favString, "UTF-8");
							}
							catch(UnsupportedEncodingException e1)
							{
								e1.printStackTrace();
							}
							
							Intent i = new Intent(Intent.ACTION_SEND);
							// The message/rfc822 type narrows the chooser to apps that handle
							// e-mail.
							i.setType("message/rfc822");

							// Date.getYear counts from 1900 and getMonth from 0, hence the +1900
							// and +1; for example a getMonth of 0 is printed as 01.
							i.putExtra(Intent.EXTRA_SUBJECT, String.format("ToonDrive 백업(%s, %04d/%02d/%02d)", 
									_myApp._accountList.get(_myApp.selectedAccountNo).title,
									date.getYear()+1900,date.getMonth()+1,date.getDate()
									));
							// Html.fromHtml turns the markup into styled text so the restore link
							// can be clickable; the encoded title and favorites fill both the href
							// and the visible text, which is why each is passed twice.
							i.putExtra(Intent.EXTRA_TEXT   , Html.fromHtml(String.format("<br><br>\n"
									+ "구독목록 복원 안내 :<br><br>\n"
									+ "1. 먼저 ToonDrive 앱에 백업 시와 동일한 이름의 계정이 존재하는지 확인합니다. (디폴트로 생성되는 계정 이름은 '기본 계정'입니다.)<br>\n"
									+ "2. 본 메일을 사용 중이신 디바이스에서 여신 후, 아래의 링크를 클릭해주세요.<br>" 
									+ "(gMail등 일부 메일에서는 링크가 자동 제거될 수 있으니 필요 시에는 수동으로 주소를 복사 후 열어주십시오.)\n"
									+ "ToonDrive 앱으로 자동으로 돌아간 뒤 복원 여부를 확인해주시면 완료됩니다.<br><br>\n"
									+ "<a href=\"toondrive://restore?acc=%s&bm=%s\">toondrive://restore?acc=%s&bm=%s</a><br><br>\n"
									+ "<br><br>\n"
									+ "감사합니다.<br><br><br>\n"
									+ "<a href=\"http://www.studio.example\">http://www.studio.example</a>\n"
									+ "\n"
									+ "", accTitle, accBM, accTitle, accBM)));
							
							try {
								startActivity(Intent.createChooser(i, "Send mail..."));
							} catch (ActivityNotFoundException ex) {
							    Toast.makeText(SelectAccountActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					}).show();
				}
				else
				{
	    			Toast.makeText(SelectAccountActivity.this, "계정 생성을 완료 후 이용해주세요!", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        _btn_syncDonation = (Button) findViewById(R.id.btn_syncdonation);
        _btn_syncDonation.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				if(selectedAccountNo==-1)
				{
	    			Toast.makeText(SelectAccountActivity.this, "계정 생성을 완료 후 이용해주세요!", Toast.LENGTH_SHORT).show();
				}
				else if(_et_ancID.getText().length()<1 || _et_ancPass.getText().length() <1)
				{
					new AlertDialog.Builder(SelectAccountActivity.this)
					.setMessage("후원 동기화를 위해서는 먼저 앙끄웹 계정 정보를 입력해주셔야 합니다.")
					.setNegativeButton("확인", null)
					.show();
				}
				else
				{
					new AlertDialog.Builder(SelectAccountActivity.this)
					.setMessage("후원 만료 기간을 서버와 동기화 합니다.")
					.setNegativeButton("취소", null)
					.setPositiveButton("동기화", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							_myApp.selectedAccountNo = selectedAccountNo;
							_myApp._accountList.get(selectedAccountNo).ancwebID = _et_ancID.getText().toString();
							_myApp._accountList.get(selectedAccountNo).ancwebPass = _et_ancPass.getText().toString();
							_myApp.syncDonation(SelectAccountActivity.this);
						}
					}).show();

				}
				
			}
		});

        _btn_deleteAccount = (Button) findViewById(R.id.btn_delete);
        _btn_deleteAccount.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				new AlertDialog.Builder(SelectAccountActivity.this)
				.setMessage("계정을 삭제하시겠습니까?")
				.setNegativeButton("취소", null)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The application removes the account and picks the selection that
						// follows, which this activity then adopts; recreate rebuilds all views
						// and lists from the updated account list.
						_myApp.deleteAccount(selectedAccountNo);
						selectedAccountNo = _myApp.selectedAccountNo;
						recreate();
					}
				}).show();
			}
		});
        
        selectAccountList = (ListView) findViewById(R.id.sav_selectList);
        // Sized before the adapter is attached, since the adapter's constructor binds to this
        // array; refreshAccountTable then fills it and rebinds.
        accountTitles = new String[_myApp._accountList.size()];
        
        selectAccountList.setAdapter(new SelectArrayAdapter(this));
        
        refreshAccountTable();

        selectAccountList.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// Switching accounts saves the current favorites into the old account, loads the
    			// chosen account's favorites, flags the change and closes the screen.
    			_myApp._accountList.get(_myApp.selectedAccountNo).favString = _myApp.getCurrentFavString();
    			_myApp.selectedAccountNo = position;
    			_myApp.setFavoriteFromString(_myApp._accountList.get(_myApp.selectedAccountNo).favString);
    			_myApp.favUpdated = true;
    			
        		finish();
       		}
		});
        
        // A one-row list whose only entry starts creating a new account.
        operationTitles = new String[1];
        operationTitles[0] = "새 계정 추가";
        
        operationList = (ListView) findViewById(R.id.sav_operationList);
        operationList.setAdapter(new OperationArrayAdapter(this));

        operationList.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent==operationList)
				{
					// Marks the edit page as creating a new account, pre-fills a default title,
					// clears the credentials and hides delete, since there is nothing to delete
					// yet.
					selectedAccountNo = -1;
					_et_accountName.setText("새 계정");
					_et_ancID.setText("");
					_et_ancPass.setText("");
					_btn_deleteAccount.setVisibility(View.GONE);
					
					goNext();
				}
		
       		}
		});
  

    }
    
    
	/**
	 * Updates the login button label and colour and enables upload and download only while logged
	 * in; it is the only place _isLogged is assigned.
	 */
	public void setLogged(boolean logged)
	{
		if(logged)
		{
			_btn_login.setText("Logout");
			_btn_login.setTextColor(Color.BLUE);
			
			_btn_upload.setTextColor(Color.BLACK);
			_btn_download.setTextColor(Color.BLACK);
		}
		else
		{
			_btn_login.setText("Login");
			_btn_login.setTextColor(Color.GRAY);
			
			_btn_upload.setTextColor(Color.GRAY);
			_btn_download.setTextColor(Color.GRAY);
		}
		
		_btn_upload.setEnabled(logged);
		_btn_download.setEnabled(logged);
		_isLogged = logged;
	}

    /**
     * ArrayAdapter keeps the array it was built with, so after replacing accountTitles a new
     * adapter must be set for the list to show the new titles.
     */
    public void refreshAccountTable()
    {
    	accountTitles = new String[_myApp._accountList.size()];
        for(int i=0;i<_myApp._accountList.size();i++)
        {
        	accountTitles[i] = _myApp._accountList.get(i).title;
        }
        
    	selectAccountList.setAdapter(new SelectArrayAdapter(this));

    }
    
    /**
     * Refreshes the titles first so edits made on the edit page show when sliding back to the
     * list, and the slide goes right, the reverse of goNext.
     */
    public void goBack()
    {
    	refreshAccountTable();
    	viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
    	viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        viewFlipper.showPrevious();
        
		// If the sync settings were flagged as changed, offers a download right after returning,
		// then clears the flag so the prompt appears once.
		if(_ancwebSettingChanged)
		{
			new AlertDialog.Builder(this)
				.setMessage("앙끄웹 연동 옵션이 변동되었습니다. 지금 바로 해당 계정의 구독 목록을 다운로드 하시겠습니까?")
				.setNegativeButton("취소", null)
				.setPositiveButton("다운로드", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						_myApp.downloadFavWithAlert(SelectAccountActivity.this, true);
					}
				}).show();
				
			_ancwebSettingChanged = false;
		}
    }
    
    public void goNext()
    {
    	viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
    	viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

        viewFlipper.showNext();
    }


	/**
	 * Opens an existing account for editing: the local and app-wide selection both change, the
	 * fields are filled from the account, delete is shown, and the login look comes from the saved
	 * option.
	 */
	public void selectAccount(int accountNo)
	{
		selectedAccountNo = accountNo;
		_myApp.selectedAccountNo = accountNo;
		
		AccountObject selectedAccount = _myApp._accountList.get(selectedAccountNo);
		
		_et_accountName.setText(selectedAccount.title);
		_et_ancID.setText(selectedAccount.ancwebID);
		_et_ancPass.setText(selectedAccount.ancwebPass);
		_btn_deleteAccount.setVisibility(View.VISIBLE);
		
		setLogged(selectedAccount.option_saveFavOnAncweb);

	}

    @Override
    protected void onResume()
    {
    	// Rebuilds the list from the shared account list each time the screen returns to the
    	// foreground.
    	refreshAccountTable();
    	
    	super.onResume();
    }
  
    @Override
    protected void onDestroy()
    {
		// Clears the application's doNotUpload flag when this screen is torn down.
		_myApp.doNotUpload = false;
    	super.onDestroy();
    } 



	/**
	 * Draws the operation rows with the same layout as account rows but hides the selection icon
	 * and edit button, which have no meaning here.
	 */
	class OperationArrayAdapter extends ArrayAdapter<String>
	{
		Activity context;

		OperationArrayAdapter(Activity context)
		{
			super(context, R.layout.accountlist_row, operationTitles);
			this.context = context;
		}

		public View getView(int position, View convertView,	ViewGroup parent)
		{
			View row = convertView;
			// Recycled rows are reused as they are, and only a null convertView inflates a new
			// one.
			if (row==null)
			row = context.getLayoutInflater().inflate(R.layout.accountlist_row, null);

			TextView textView = ((TextView) row.findViewById(R.id.alr_label));
			textView.setText(operationTitles[position]);

			ImageView image_icon = ((ImageView) row.findViewById(R.id.image_icon));
			image_icon.setVisibility(View.INVISIBLE);
         
			Button btn_edit = (Button)row.findViewById(R.id.alr_btn_modify);
			btn_edit.setVisibility(View.INVISIBLE);

			return row;
		}
}

    

	/**
	 * Draws account rows; a ViewHolder caches each row's edit button so recycled rows don't look
	 * it up again.
	 */
	class SelectArrayAdapter extends ArrayAdapter<String>
	{
		Activity context;

		SelectArrayAdapter(Activity context)
		{
			super(context, R.layout.accountlist_row, accountTitles);
			this.context = context;
		}

		public View getView(int position, View convertView,	ViewGroup parent)
		{
			
			ViewHolder holder;
			View row = convertView;
			
			if (row==null)
			{
				holder = new ViewHolder();
				
				row = context.getLayoutInflater().inflate(R.layout.accountlist_row, null);
				holder.btnEdit = (Button)row.findViewById(R.id.alr_btn_modify);
				// A focusable button inside a ListView row would take the row's clicks, so it is
				// made non-focusable to keep onItemClick working.
				holder.btnEdit.setFocusable(false);
				holder.btnEdit.setOnClickListener(BtnEditListener);
				row.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) row.getTag();
			}
			
			// The row position is stored on the button because one shared listener serves every
			// row and reads the index back from the tag.
			holder.btnEdit.setTag(position);

			TextView textView = ((TextView) row.findViewById(R.id.alr_label));
			textView.setText(accountTitles[position]);
			textView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);

			ImageView image_icon = ((ImageView) row.findViewById(R.id.image_icon));
			// The icon marks the account currently selected app-wide, not the one being edited.
			image_icon.setVisibility((position==_myApp.selectedAccountNo ? View.VISIBLE : View.INVISIBLE));
         
			return row;
		}
        
        /**
         * Clicking a row's edit button opens that account on the edit page, whereas clicking the
         * row itself switches to the account and closes the screen.
         */
        final View.OnClickListener BtnEditListener= new View.OnClickListener() {
            public void onClick(View v) {
            	selectAccount((Integer)v.getTag());
            	goNext();
            }
        };
        
        class ViewHolder
        {
            Button btnEdit;
        }
    }

	/**
	 * Posts the typed ID and password as UTF-8 form fields and reduces the outcome to a status
	 * string for onPostExecute.
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> 
	{
		
		protected String doInBackground(Void... params) 
		{
			String result;

			// Empty fields skip the network call and yield "no info", which onPostExecute ignores
			// without a message.
			if(_et_ancID.getText().length()<1 || _et_ancPass.getText().length() <1)
			{
				result = "no info";
			}
			else
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://webtoon-sync.example/webtoon/login.php");
				 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("aid",_et_ancID.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("apw",_et_ancPass.getText().toString()));
				
				try 
				{
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				} 
				catch (UnsupportedEncodingException e1) 
				{
					e1.printStackTrace();
				}

				HttpResponse response = null;
				try 
				{
					response = httpclient.execute(httppost);
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
				// A failed request leaves response null, and this is treated the same as any
				// non-200 status.
				if(response == null || response.getStatusLine().getStatusCode()!= 200)
				{
					result = "error";
				}
				else
				{
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) 
					{
						try
						{
							InputStream is = resEntity.getContent();
							BufferedReader br = new BufferedReader(new InputStreamReader(is, HTTP.UTF_8));
							String line = br.readLine();
							br.close();
							is.close();
							// Only the first line of the body is read, and its first character is
							// dropped before comparing; an absent line counts as "error".
							result = (line == null) ? "error" : line.substring(1);
						}
						catch(IOException e)
						{
							e.printStackTrace();
							result = "exception";
						}
						
					}
					else
						result = "error";
				}
				
			}
			
			return(result);
		}

		protected void onPostExecute(String result)
		{
			// Each known status maps to its own message, and only "success" changes state, through
			// setLogged(true); anything else, including "exception", shows the generic message.
			if(result.equals("no info"))
			{
			}
			else if(result.equals("error"))
			{
    			Toast.makeText(SelectAccountActivity.this, "에러가 발생했습니다.", Toast.LENGTH_SHORT).show();
			}
			else if(result.equals("invalid id"))
			{
    			Toast.makeText(SelectAccountActivity.this, "존재하지 않는 아이디입니다. 앙끄웹 아이디가 없으신 분은 먼저 Join 버튼을 눌러 아이디를 생성해주세요.", Toast.LENGTH_SHORT).show();
			}
			else if(result.equals("incorrect pw"))
			{
    			Toast.makeText(SelectAccountActivity.this, "비밀번호를 다시 확인해주세요.", Toast.LENGTH_SHORT).show();
			}
			else if(result.equals("success"))
			{
				setLogged(true);
	            
    			Toast.makeText(SelectAccountActivity.this, "정상적으로 로그인 되었습니다.", Toast.LENGTH_SHORT).show();
			}
			else
			{
    			Toast.makeText(SelectAccountActivity.this, "예외가 발생했습니다.", Toast.LENGTH_SHORT).show();
    			
				super.onPostExecute(result);
			}

		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
