/*
 * Shows the current account's subscription list from the shared application object and handles
 * taps, swipes, edit-mode dragging, sorting, back-up restore and database refresh on it. Each
 * displayed row is an entry of _favRows, and each entry is an index into _myApp._favList. Sorting
 * rebuilds only that index list, while edit actions reorder _favList itself, so entering edit mode
 * first resets to the unsorted identity mapping. Two overlay layouts take raw touches and turn the
 * Y coordinate into a row number, assuming fixed row heights. onResume decides whether to run the
 * full-DB task, which chains into the changelog task, or only to refresh the list; banner ads use
 * Cauly first and fall back to AdMob.
 */
package chky.toondrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chky.toondrive.GCM.GCMManager;
import chky.toondrive.data.AccountObject;
import chky.toondrive.data.FavData;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class FirstViewActivity extends Activity implements CaulyAdViewListener 
{
	/**
	 * Shared application state: the favourite list, the accounts, the selected indices and the
	 * update flags that this activity reads and writes.
	 */
	MyApp _myApp;
	private Button	_btn_edit;
	private ImageButton _btn_sort;
	private ImageButton _btn_top;
	private ImageButton _btn_bottom;
	private ImageButton _btn_sep;
	/**
	 * Edit mode shows the drag handles and the top, bottom and separator buttons, enables the drag
	 * layer, and changes what a tap does.
	 */
	boolean _isEditing;
	
	private TextView _titleLabel;
	RelativeLayout _touchLayout;
	private RelativeLayout _moveLayout;
	/**
	 * Bitmap snapshot of the row being dragged, added on top of _touchLayout; null when no drag is
	 * in progress.
	 */
	ImageView _pickedRowView;
	private RelativeLayout _caulyLayout;
	private CaulyAdView _caulyAdView;
	private AdView _adMobView;
	
	/**
	 * Display position of the row being dragged in edit mode, or -1; the adapter draws that
	 * position as an empty white slot.
	 */
	int _pickedRowId = -1;
	/**
	 * Tells the confirm handler of showSeparatorDlg to insert a new separator instead of renaming
	 * the entry at currentFav.
	 */
	private boolean _addingSep;
	
	/**
	 * Display order of the list: position i shows _myApp._favList.get(_favRows.get(i)). The
	 * adapter is built over this same list, so every change must be followed by
	 * notifyDataSetChanged. Unsorted it is 0..n-1; the sorted modes leave out separators.
	 */
	ArrayList<Integer> _favRows;
	ListView _favListView;
	FavListArrayAdapter _favListAdapter;
	
	/**
	 * Posts to the UI thread so the background tasks below can call it from doInBackground.
	 */
	private void showToast(final String message){
		  runOnUiThread(new Runnable() {
		    public void run(){
		    	Toast toast = Toast.makeText(FirstViewActivity.this, message, Toast.LENGTH_LONG);
		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    	toast.show();
		    }
		  });
		}
	
	/**
	 * Posts the refresh to the UI thread, so callers on other threads can use it.
	 */
	public void notifyFavListChanged()
	{
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_favListAdapter.notifyDataSetChanged();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 강제적으로 keepAlive 설정 off
		System.setProperty("http.keepAlive", "false");
		
		setContentView(R.layout.firstview);
		_myApp = (MyApp) getApplicationContext();
		// Lets other parts of the app reach this activity; onDestroy clears it again.
		_myApp.firstViewActivity = this;
		
		_btn_sort = (ImageButton)this.findViewById(R.id.btn_sort);
		_btn_top = (ImageButton)this.findViewById(R.id.btn_top);
		_btn_bottom = (ImageButton)this.findViewById(R.id.btn_bottom);
		_btn_sep = (ImageButton)this.findViewById(R.id.btn_sep);
		
		_titleLabel = (TextView)this.findViewById(R.id.fv_label_title);
		_btn_edit = (Button)this.findViewById(R.id.fv_editButton);
		_caulyLayout = (RelativeLayout)this.findViewById(R.id.fv_caulyLayout);
		
		// A zero expiration date means ads are shown; any other value hides the whole ad area.
		if( _myApp.getCurrentExpirationDate() == 0.0 )
			useCaulyAd();
		else{
			this.findViewById(R.id.fv_adLayout).setVisibility(View.GONE);
		}
		
		// edit 모드 해제 상태로 시작
		_isEditing = false;
		
		// 서재 구성
		int favCount = _myApp._favList.size();
		// Only sets the capacity; the rows are filled by refreshList or a sort method, which
		// onResume reaches.
		_favRows = new ArrayList<Integer>(favCount);
		
		// 포그라운드 위치 정보(터치 처리용)
		int statusBarHeight = 0;
		// Reads the system status bar height resource when it exists, otherwise assumes 20dp,
		// because the touch math below works in raw screen coordinates.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		else
			statusBarHeight = _myApp.dpToPx(20);
		// Raw Y of the first list pixel. For example, with a 48px status bar and dpToPx(40)
		// returning 80, listViewTop is 48 + 80 + 1 = 129.
		final int listViewTop = statusBarHeight + _myApp.dpToPx(40) + 1; // 상태바 + 상단메뉴바(40dp) + 구분선
		// Every row is treated as exactly this tall, divider included; all row numbers below come
		// from dividing by it, so a change to the row layout height breaks touch mapping.
		final int listItemHeight = _myApp.dpToPx(40)+1; // 셀 높이(40dp) + 셀 간 구분선
		
		_favListView = (ListView)this.findViewById(R.id.fv_favoriteList);
		_favListAdapter = new FavListArrayAdapter(this);
		_favListView.setAdapter(_favListAdapter);
		
		_touchLayout = (RelativeLayout) findViewById(R.id.touchLayout);
		// Full-screen touch layer over the list that classifies each gesture: mode 0 is undecided,
		// 1 a horizontal swipe on one row, 2 a vertical scroll forwarded to the ListView.
		_touchLayout.setOnTouchListener(new View.OnTouchListener() {
			private float sX, sY;
			private float pX, dX, dY;
			private boolean isSeparator;
			private RelativeLayout rowLayout;
			private LinearLayout fav_cover;
			private View bg_cover;
			private int mode;
			// Largest horizontal offset a swiped row cover may move in either direction.
			private int SWIPE_MAX = _myApp.dpToPx(80);
			// Display position under the finger when the gesture started, or -1 when it started
			// below the last row.
			private int _pickedCellId = -1;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean need = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mode = 0;
					sX = event.getX();
					sY = event.getY();
					pX = 0;
					
					// The first visible child's top gives the partial scroll of the list, needed
					// to turn a screen Y into a row number.
					View c = _favListView.getChildAt(0); //this is the first visible row
					if(c == null || _favListView == null)
						return false;
					// 표시된 리스트 셀 위치(첫째가 보여지는 게 아닐 수 있다)
					int scrollY = -c.getTop() + listItemHeight * _favListView.getFirstVisiblePosition(); 
					int touchPosY = (int)event.getRawY() + scrollY - listViewTop;
					_pickedCellId = touchPosY / listItemHeight;
					// A touch below the last row starts no gesture and returns false.
					if( _pickedCellId >= _favRows.size() ){
						_pickedCellId = -1;
						return false;
					}
					// Entries whose code is 0 are separators; they may only be swiped left, so
					// only the delete action applies to them.
					isSeparator = (_myApp._favList.get(_favRows.get(_pickedCellId)).code == 0);
					need = true;
				}
				else{
					// Offsets are measured from the down point, not from the previous event.
					dX = event.getX() - sX;
					dY = event.getY() - sY;
					if( mode == 1 ){
						// While swiping, the offset is clamped to plus or minus SWIPE_MAX, and
						// separators cannot move right.
						if(dX < -SWIPE_MAX) dX = -SWIPE_MAX;
						if(dX > SWIPE_MAX) dX = SWIPE_MAX;
						if( isSeparator && dX > 0) dX = 0;
					}

					if(event.getAction() == MotionEvent.ACTION_MOVE){
						if(mode == 0)
						{
							// The first axis to pass 10dp decides the mode, and vertical is tested
							// first, so a diagonal move that passes both at once becomes a scroll.
							if(Math.abs(dY) > _myApp.dpToPx(10)){
								mode = 2;
								// 세로 이동은 리스트뷰 스크롤로 전달한다
								MotionEvent down = MotionEvent.obtain(0, event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
								_favListView.dispatchTouchEvent(down);
								return true;
							}
							else if( Math.abs(dX) > _myApp.dpToPx(10)){
								// swipe하게 되면 favcellCover교체해주자
								rowLayout = (RelativeLayout)getListViewByPosition(_pickedCellId);
								if(rowLayout != null){
									fav_cover = (LinearLayout)rowLayout.findViewById(R.id.favcell_layout);
									bg_cover = rowLayout.findViewById(R.id.bg_cover);								
									mode = 1;
								}
							}
							need = true;
						}
						else if(mode == 1){
							// mode 1 : swipe
							if(fav_cover != null){
								// 셀 커버를 dX 만큼 이동시킨다
								TranslateAnimation anim = new TranslateAnimation(pX, dX, 0, 0 );
								anim.setDuration(0);
								anim.setFillAfter(true);
								fav_cover.startAnimation(anim);
							}
							pX = dX;
							// 스와이프 거리에 따라 배경 커버를 투명하게 한다
							float bg_alpha = 1 - (float)(Math.abs(dX) / (SWIPE_MAX*0.7));
							if (bg_alpha < 0)
								bg_alpha = 0;
							// View.setAlpha only exists from Honeycomb on, so older systems fake
							// it with a fixed AlphaAnimation.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								AlphaAnimation aanim = new AlphaAnimation( bg_alpha, bg_alpha );
								aanim.setDuration(0);
								aanim.setFillAfter(true);
								bg_cover.startAnimation(aanim);
							}
							else {
								bg_cover.setAlpha(bg_alpha);
								Log.d("chky", "setAlpha:"+bg_alpha );
							}
							need = true;
						}
						else if(mode == 2){
							// follow scrollY of ListView
							MotionEvent tempE = MotionEvent.obtain(0, event.getEventTime(), MotionEvent.ACTION_MOVE, event.getX(), event.getY(), 0);
							_favListView.dispatchTouchEvent( tempE );
							need = true;
						}
					}
					// Still mode 0 on release means neither axis passed 10dp, so the gesture
					// counts as a tap.
					if(event.getAction() == MotionEvent.ACTION_UP && mode==0){
						// currentFav stores the _favList index, not the display position; in edit
						// mode a tap only selects, and the adapter paints that row.
						_myApp.currentFav = _favRows.get(_pickedCellId);
						FavData currentFav = _myApp._favList.get(_myApp.currentFav);
						if(_isEditing)
							_favListAdapter.notifyDataSetChanged();
						else
						{
							if(currentFav.code == 0){
								_addingSep = false;
								showSeparatorDlg( currentFav.title );
							}
							else{
								// 북마크를 다 본 후 처음으로 들어오면 NEW 완독수 증가!
								if( currentFav.bookmark_scrollY==0 && _myApp._accountList.get(_myApp.selectedAccountNo).option_newContent && currentFav.current != 0){
									_myApp.favUpdated = true;
									currentFav.current++;
								}
								_myApp.currentCode = 0;
								Intent fsint = new Intent(getApplicationContext(), ContentViewActivity.class);
								FirstViewActivity.this.startActivity(fsint);
							}
						}
						need = true;
					}
					else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
						// On release or cancel a swiped cover slides back to 0 over 200ms whatever
						// action follows.
						if(mode == 1 && fav_cover != null ){
							// swipe case : return to 0
							TranslateAnimation anim = new TranslateAnimation(dX, 0, 0, 0);
							anim.setDuration(200);
							anim.setFillAfter(true);
							fav_cover.startAnimation(anim);
						}
						if(mode == 1){
							// swipe시 액션 
							if( _pickedCellId < 0 || _pickedCellId >= _favRows.size() )
								return true;
							// swipe시 현재 커버 alpha 조건을 현 스와이프 조건으로 사용하자...
							if(dX < -0.7 * SWIPE_MAX)
								new AlertDialog.Builder(FirstViewActivity.this)
								.setTitle(_myApp._favList.get( _favRows.get(_pickedCellId) ).title)
							    .setMessage("목록에서 삭제하시겠습니까?")
							    .setNegativeButton("취소", null)
								.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// After DelFav removes the entry from _favList, _favRows
										// must shrink to match. Sorted: drop the displayed row and
										// shift higher indices down, so [4, 1, 7] deleting row 0
										// gives [1, 6]. Unsorted: the rows are 0..n-1, so dropping
										// the last keeps that identity.
										_myApp.DelFav( _favRows.get(_pickedCellId) );
										// 정렬 중이면 해당 행을 지우고 그 뒤의 즐겨찾기 번호를 하나씩 당기고, 아니면 마지막 행을 favRows에서 제거
										if( _myApp._accountList.get(_myApp.selectedAccountNo).option_sort != AccountObject.SORT_OPTION.SORT_BY_NONE ){
											int deleted = _favRows.remove(_pickedCellId);
											for( int i=0;i<_favRows.size();i++ )
												if( _favRows.get(i) > deleted ) _favRows.set(i, _favRows.get(i)-1);
										}
										else
											_favRows.remove(_favRows.size()-1);
										_favListAdapter.notifyDataSetChanged();
									}
								})
							    .show();
							if( dX > 0.7 * SWIPE_MAX && _myApp._favList.get(_favRows.get(_pickedCellId)).code != 0 )
								new AlertDialog.Builder(FirstViewActivity.this)
								.setTitle(_myApp._favList.get( _favRows.get(_pickedCellId) ).title)
							    .setMessage("책갈피를 최종화로 변경합니다.")
							    .setNegativeButton("취소", null)
								.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			        				public void onClick(DialogInterface dialog, int whichButton) {
				        				_myApp.ClearFav(_favRows.get(_pickedCellId));
				        				_favListAdapter.notifyDataSetChanged();
			        				}
			        			})
							    .show();
						}
						// A synthetic UP ends the scroll that was forwarded to the ListView.
						if(mode == 2){
							// follow scrollY of ListView
							MotionEvent tempE = MotionEvent.obtain(0, event.getEventTime(), MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
							_favListView.dispatchTouchEvent( tempE );
						}
						// Resets the gesture so the next DOWN starts in mode 0.
						sX = 0;
						sY = 0;
						mode = 0;
						need = true;
					}
				}
				return need;
			}
		});
		_moveLayout = (RelativeLayout) findViewById(R.id.moveLayout);
		// Edit-mode drag layer: picks a row by its right-edge handle, moves a snapshot with the
		// finger and reorders _favList as the snapshot crosses row midpoints.
		_moveLayout.setOnTouchListener(new View.OnTouchListener() {
			private int _scrollY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside edit mode this layer handles nothing.
				if(!_isEditing)
					return false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						_pickedRowView = null;

						// 오른쪽 30dp의 핸들 영역만 드래그로 처리한다
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						// Only touches within 30dp of the right screen edge, where the handle is
						// drawn, start a drag.
						if( dm.widthPixels - event.getRawX() > _myApp.dpToPx(30) )
							return false;
						
						View c = _favListView.getChildAt(0);
						if( c == null )
							return false;
						_scrollY = -c.getTop() + listItemHeight * _favListView.getFirstVisiblePosition(); 
						int touchPosY = _scrollY + (int)event.getRawY() - listViewTop;
						
						// 터치해도 셀의 중간에서만 이동하는 것이 자연스럽다
						if( touchPosY / listItemHeight < _favRows.size() && touchPosY % listItemHeight >= _myApp.dpToPx(7) && touchPosY % listItemHeight <= _myApp.dpToPx(33) ){
							_pickedRowId = touchPosY / listItemHeight;
							// Display position and _favList index are taken as equal here; edit
							// mode ensures this because entering it calls sortByNone.
							_myApp.currentFav = _pickedRowId;
							RelativeLayout dragRowLayout = (RelativeLayout)getListViewByPosition(_pickedRowId);
							if( dragRowLayout != null){
								// pick한 row의 Bitmap을 추출해 다른 View에 옮겨준다. 그 View로 moveLayout을 덮어준다
								dragRowLayout.setDrawingCacheEnabled(false);
								dragRowLayout.setDrawingCacheEnabled(true);
								_pickedRowView = new ImageView(FirstViewActivity.this);
								_pickedRowView.setImageBitmap(dragRowLayout.getDrawingCache());
								RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								// Puts the snapshot's vertical centre under the finger.
								lp2.topMargin = (int)event.getRawY() - listViewTop - listItemHeight/2;
								_pickedRowView.setLayoutParams( lp2 );
								_touchLayout.addView( _pickedRowView );
							}
							// Redraws so the picked position shows as an empty slot under the
							// snapshot.
							_favListAdapter.notifyDataSetChanged();
							return true;
						}
						break;
					case MotionEvent.ACTION_MOVE :
						if(_pickedRowView != null){
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_pickedRowView.getLayoutParams();
							lp.topMargin = (int)event.getRawY() - listViewTop - listItemHeight/2;
							_pickedRowView.setLayoutParams( lp );
							
							// The row moves up once the snapshot top passes the midpoint of the
							// row above. Example: picked row 3, row height 81, scrollY 0 gives (2
							// * 81) + 40 = 202; once topMargin drops below 202 the row becomes 2
							// and the next threshold is 121. At most one step is made per event.
							if(lp.topMargin < (_pickedRowId - 1) * listItemHeight + listItemHeight/2 - _scrollY)
							{
								if(_pickedRowId > 0){
									// Moves the entry inside _favList itself; _favRows keeps the
									// same size and identity mapping, so only currentFav and the
									// redraw need updating.
									FavData temp = _myApp._favList.remove(_pickedRowId);
									_myApp._favList.add(--_pickedRowId, temp);
									_myApp.currentFav--;
									_myApp.favUpdated = true;
									_favListAdapter.notifyDataSetChanged();
								}
							}
							else if(lp.topMargin > (_pickedRowId + 1) * listItemHeight + listItemHeight/2 - _scrollY)
							{
								if(_pickedRowId < _myApp._favList.size()-1){
									FavData temp = _myApp._favList.remove(_pickedRowId);
									_myApp._favList.add(++_pickedRowId, temp);
									_myApp.currentFav++;
									_myApp.favUpdated = true;
									_favListAdapter.notifyDataSetChanged();
								}
							}
							return true;
						}
						break;
					case MotionEvent.ACTION_UP :
						if(_pickedRowView != null){
							// fixed rowId check, event handling on _moveLayout
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_pickedRowView.getLayoutParams();
							// 애니메이션이 끝나기 전에 새 터치가 _pickedRowView를 바꿀 수 있으니 내려놓는 뷰를 따로 잡아둔다
							final ImageView droppedRowView = _pickedRowView;
							// Distance from the snapshot's current top to the slot of its final
							// position, so the drop animation lands it on that row.
							int moveY = _pickedRowId*listItemHeight - lp.topMargin - _scrollY;
							TranslateAnimation anim = new TranslateAnimation(0,0,  0, moveY);
							anim.setDuration(200);
							anim.setFillAfter(true);
							anim.setAnimationListener(new Animation.AnimationListener(){

								@Override
								public void onAnimationStart(Animation arg0) {}

								@Override
								public void onAnimationEnd(Animation arg0) {
									Log.d("chky", "onAnimationEnd!");
									((BitmapDrawable) droppedRowView.getDrawable()).getBitmap().recycle();
									droppedRowView.setImageBitmap(null);
									_touchLayout.removeView(droppedRowView);
									// 그 사이 새로 집은 행이 없을 때만 선택을 푼다
									if( _pickedRowView == null || _pickedRowView == droppedRowView ){
										_pickedRowView = null;
										_pickedRowId = -1;
									}
									_favListAdapter.notifyDataSetChanged();								
								}

								@Override
								public void onAnimationRepeat(Animation arg0) {}
								
							});
							_pickedRowView.startAnimation(anim);
			 
							return true;
						}
						break;
				}
				return false;
			}
		});
		
		_btn_edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles edit mode and swaps the title label for the edit buttons.
				_isEditing = !_isEditing;
					if(_isEditing){
						_btn_edit.setText("Done");
						_btn_top.setVisibility( View.VISIBLE );
						_btn_bottom.setVisibility( View.VISIBLE );
						_btn_sep.setVisibility( View.VISIBLE );
						_titleLabel.setVisibility( View.INVISIBLE );
						// Editing works on _favList order directly, so any sort is dropped first
						// to get the identity mapping back.
						if( _myApp._accountList.get(_myApp.selectedAccountNo).option_sort != AccountObject.SORT_OPTION.SORT_BY_NONE)
						{
							sortByNone();
							Toast.makeText(FirstViewActivity.this, "편집을 위해 정렬을 해제했습니다.", Toast.LENGTH_SHORT).show();
						}
					}
					else{
						_btn_edit.setText("Edit");
						_btn_top.setVisibility( View.GONE );
						_btn_bottom.setVisibility( View.GONE );
						_btn_sep.setVisibility( View.GONE );
						_titleLabel.setVisibility( View.VISIBLE );
						// Leaving edit mode clears any drag selection.
						_pickedRowId = -1;
					}
					_favListAdapter.notifyDataSetChanged();
			}
		});

		_btn_sort.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				AlertSort();	
			}
		});
		
		_btn_top.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// currentFav is a _favList index; moving it to index 0 is only done when it is not
				// already first.
				int temp = _myApp.currentFav;
				if(temp >= 1){
					_myApp.favUpdated = true;
					FavData f = _myApp._favList.remove(temp);
					_myApp._favList.add(0,f);
					_myApp.currentFav = 0;
					_favListAdapter.notifyDataSetChanged();
				}
			}
		});

		_btn_bottom.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				int temp = _myApp.currentFav;
				// Moves the selected entry to the end unless it is already the last row.
				if(temp <= _favRows.size()-2){
					_myApp.favUpdated = true;
					FavData f = _myApp._favList.remove(temp);
					_myApp._favList.add(f);
					_myApp.currentFav = _favRows.size()-1;
					_favListAdapter.notifyDataSetChanged();
				}
			}
		});
		
		_btn_sep.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
					// Opens the separator dialog in add mode with a default title.
					_addingSep = true;
					showSeparatorDlg("구분선");
				}
		});
		
		// A non-zero currentCode at creation opens ContentViewActivity straight away.
		if(_myApp.currentCode != 0){
			Intent fsint = new Intent(this, ContentViewActivity.class);
			this.startActivity(fsint);
		}
	}
	
	/**
	 * In edit mode the chosen sort is applied to _favList itself and separators are removed, so it
	 * cannot be undone; otherwise only the display mapping and the account's sort option change,
	 * and there is also a mark-all-read entry.
	 */
	public void AlertSort(){
		if( _isEditing ){
			new AlertDialog.Builder(FirstViewActivity.this)
			.setTitle("구독목록 정렬")
			.setMessage("주의 : 편집 모드에서의 정렬은 되돌릴 수 없습니다.")
			.setItems(new String[] { "제목순", "볼것순"},
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// Removes separators; i-- re-checks the index that the next entry has
						// shifted into.
						for( int i=0;i<_myApp._favList.size();i++){
							if( _myApp._favList.get(i).code == 0 ){
								_myApp._favList.remove(i); i--;
							}
						}
						Collections.sort(_myApp._favList, new Comparator<FavData>(){
							public int compare(FavData f1, FavData f2) {
								return f1.title.compareTo(f2.title);
							}
						});
						sortByNone();
						break;
					case 1:
						for( int i=0;i<_myApp._favList.size();i++){
							if( _myApp._favList.get(i).code == 0 ){
								_myApp._favList.remove(i); i--;
							}
						}
						// Gap is count - current. Entries with a gap of 2 or more come first,
						// ascending by gap; the rest follow and compare equal. Collections.sort is
						// stable, so gaps 5, 1, 3, 0 give 3, 5, 1, 0.
						Collections.sort(_myApp._favList, new Comparator<FavData>(){
							public int compare(FavData f1, FavData f2) {
								int sort_gap1 = f1.count-f1.current;
								int sort_gap2 = f2.count-f2.current;
								if(sort_gap1 >= 2 || sort_gap2 >= 2){
									if( sort_gap1 < 2 ) return 1;
									else if( sort_gap2 < 2 ) return -1;
									else if( sort_gap1 > sort_gap2 ) return 1;
									else if( sort_gap1 < sort_gap2 ) return -1;
								}
								return 0;
							}
						});
						sortByNone();
						break;
					}
					// Marks the reordered list as needing to be saved.
					_myApp.favUpdated = true;
				}})
			.setNeutralButton("취소", null)
			.show();
		}
		else{
			new AlertDialog.Builder(FirstViewActivity.this)
			.setTitle("구독목록 정렬")
			.setItems(new String[] { "제목순", "볼것순", "정렬 없음", "전체 읽음표시"},
					new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					sortByTitle();
					break;
				case 1:
					sortByToSee();
					break;
				case 2:
					_myApp._accountList.get(_myApp.selectedAccountNo).option_sort = AccountObject.SORT_OPTION.SORT_BY_NONE;
					sortByNone();
					break;
				case 3:
					new AlertDialog.Builder(FirstViewActivity.this)
					.setMessage("전체 구독목록을 최종화로 이동하시겠습니까?")
					.setNegativeButton("취소", null)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sets current to count - 1 for every entry, which is the state the
							// adapter no longer paints as unread.
							for( FavData f : _myApp._favList ){
								f.current = f.count-1;
							}
							_favListAdapter.notifyDataSetChanged();
						}
					})
					.show();
					break;
				}
		}})
			.setNeutralButton("취소", null)
			.show();
		}
	}

	// 파일로 되어 있는 리스트를 정렬한다
	public void sortByNone(){
		// Needs at least one account, since it writes the selected account's sort option.
		if(_myApp._accountList.size()>=1){
			_myApp._accountList.get(_myApp.selectedAccountNo).option_sort = AccountObject.SORT_OPTION.SORT_BY_NONE;
			_btn_sort.setImageResource(R.drawable.btn_sort_fa);
			
			// Identity mapping: display position i shows _favList entry i, separators included,
			// which is what edit mode and the unsorted delete path rely on.
			_favRows.clear();
			for( int i=0;i<_myApp._favList.size();i++){
				_favRows.add(i);
			}
			_favListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Shows only non-separator entries, ordered by String.compareTo on titles, which compares
	 * character codes and is case-sensitive.
	 */
	private void sortByTitle(){
		_myApp._accountList.get(_myApp.selectedAccountNo).option_sort = AccountObject.SORT_OPTION.SORT_BY_TITLE;
		_btn_sort.setImageResource(R.drawable.btn_sort_az);
		
		_favRows.clear();
		for( int i=0;i<_myApp._favList.size();i++){
			if( _myApp._favList.get(i).code != 0 )
				_favRows.add(i);
		}
		Collections.sort(_favRows, new Comparator<Integer>(){
			public int compare(Integer row1, Integer row2) {
				FavData f1 = _myApp._favList.get(row1);
				FavData f2 = _myApp._favList.get(row2);
				return f1.title.compareTo(f2.title);
			}
		});
	
		_favListAdapter.notifyDataSetChanged();
	}
	/**
	 * Same gap ordering as the edit-mode sort, but applied to the indices only, so _favList keeps
	 * its stored order.
	 */
	private void sortByToSee(){
		_myApp._accountList.get(_myApp.selectedAccountNo).option_sort = AccountObject.SORT_OPTION.SORT_BY_TOSEE;
		_btn_sort.setImageResource(R.drawable.btn_sort_12);
		
		_favRows.clear();
		for( int i=0;i<_myApp._favList.size();i++){
			if( _myApp._favList.get(i).code != 0 )
				_favRows.add(i);
		}
		Collections.sort(_favRows, new Comparator<Integer>(){
			public int compare(Integer row1, Integer row2) {
				FavData f1 = _myApp._favList.get(row1);
				FavData f2 = _myApp._favList.get(row2);
				int sort_gap1 = f1.count-f1.current;
				int sort_gap2 = f2.count-f2.current;
				if(sort_gap1 >= 2 || sort_gap2 >= 2){
					if( sort_gap1 < 2 ) return 1;
					else if( sort_gap2 < 2 ) return -1;
					else if( sort_gap1 > sort_gap2 ) return 1;
					else if( sort_gap1 < sort_gap2 ) return -1;
				}
				return 0;
			}
		});
		_favListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * One dialog for both adding a separator and renaming an existing one; _addingSep chooses
	 * which.
	 */
	private void showSeparatorDlg(String title) {
		LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout l_view = (LinearLayout)li.inflate(R.layout.separator, null);
		final EditText	title_edit = (EditText)l_view.findViewById(R.id.sp_editText);
		title_edit.setText(title);
		
		new AlertDialog.Builder(FirstViewActivity.this)
		.setTitle("구분선 입력")
		.setView(l_view)
		.setNegativeButton("취소", null)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String inputStr = title_edit.getText().toString();
				// 저장 형식의 구분 문자는 전각 문자로 바꾼다
				inputStr = inputStr.replace(";", "；");
				inputStr = inputStr.replace("&", "＆");
				inputStr = inputStr.replace("|", "｜");
				inputStr = inputStr.replace("_", "＿");
				inputStr = inputStr.replace(":", "：");
				inputStr = inputStr.replace(",", "，");
				if(_addingSep){
					// The separator is added at currentFav, and _favRows gains the next index so
					// it stays 0..n-1; the add button only appears in edit mode, where the list is
					// unsorted.
					_myApp.addSeparator(_myApp.currentFav, inputStr);
					_favRows.add( _favRows.size() );
					_addingSep = false;
				}
				else{
					// Rename path: a tap on a separator outside edit mode set currentFav to that
					// entry.
					_myApp._favList.get(_myApp.currentFav).title = inputStr;
				}
				_myApp.favUpdated = true;
				_favListAdapter.notifyDataSetChanged();
			}
		})
		.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
    public void onBackPressed() {
		// Back asks for confirmation, then the main activity saves the accounts and quits.
		new AlertDialog.Builder(this)
		  .setMessage("종료하시겠습니까?")
		  .setNegativeButton("취소", null)
		  .setPositiveButton("확인", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// 앱 종료
					_myApp.mainActivity.saveAccountAndQuit(true);
				}
			})
		  .show();
	}

	@Override
	protected void onPause(){
		// Ad views are paused with the activity and resumed in onResume only when ads are shown.
		if(_caulyAdView != null)
			_caulyAdView.pause();
		if(_adMobView != null)
			_adMobView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if ( _myApp._accountList.size()>0 )
		{
			// With rotation lock on, the stored display rotation is turned into a fixed
			// orientation; ROTATION_0 and any other value give portrait.
			if ( _myApp._accountList.get(_myApp.selectedAccountNo).option_rotateLock == true)
			{
				switch(_myApp._orientation){
	    		case Surface.ROTATION_90:
	    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			break;
	    		case Surface.ROTATION_180:
	    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	    			break;
	    		case Surface.ROTATION_270:
	    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    			break;
	    		default:
	    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		}
			}
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR );
		}
		
		// Each resume starts outside edit mode.
		_isEditing = false;
		_btn_edit.setText("Edit");
		_btn_top.setVisibility(View.GONE);
		_btn_bottom.setVisibility(View.GONE);
		_btn_sep.setVisibility(View.GONE);
		
		if( _myApp._accountList.size()>0 ){
			// A pending back-up restore is checked only once accounts exist.
			checkRestoreBackup();
		}
		
		// Seconds, to match last_updateTime.
		long now = System.currentTimeMillis() / 1000;
		// 마지막 확인 후 30분 이상 경과 시 업데이트 필요 표시
		if( now-_myApp.last_updateTime > 30 * 60 ){
			Log.d("chky", "update check!");
			_myApp.needUpdate = true;
			_myApp.last_updateTime = now;
		}
		if (_myApp.needUpdate ) {
			// A last_dbUpdate below 1 means no database has been loaded yet, so the full download
			// runs and then chains into the changelog update.
			if(_myApp.last_dbUpdate < 1)
				new FullDBProgressTask(this).execute();
			else
				new UpdateProgressTask(this).execute();
		}
		else{
			// Without an update only the display rows are rebuilt, by the saved sort option.
			refreshList();
		}

		// Repeats the ad decision on each resume, since the expiration date can change while the
		// activity is in the background.
		if( _myApp.getCurrentExpirationDate() != 0.0 ){
			_caulyLayout.setVisibility(View.GONE);
			if(_adMobView != null)
				_adMobView.setVisibility(View.GONE);
		}
		else{
			if(_caulyAdView != null)
				_caulyAdView.resume();
			if( _adMobView != null && _adMobView.getVisibility() == View.VISIBLE ){
				_adMobView.resume();
			}
		}
		
		super.onResume();
	}

	void checkRestoreBackup(){
		// A restore is pending only when both the account title and the bookmark string are
		// non-empty.
		if(!_myApp.restoreAcc.equals("") && !_myApp.restoreBm.equals("")){
			boolean isAccountExist = false;
			for( int i=0;i<_myApp._accountList.size();i++){
				String sTitle = _myApp.restoreAcc;
				if(sTitle.equals(_myApp._accountList.get(i).title)){
					isAccountExist = true;
					break;
				}
			}
			if(isAccountExist){
				// Confirming overwrites the matching account's favourites with the back-up string,
				// reloads the list and clears the pending restore, so it is offered only once.
				new AlertDialog.Builder(this)
				.setTitle("eMail BackUp 복원")
			    .setMessage( _myApp.restoreAcc+" 계정의 복원을 진행하시겠습니까? (기기에 저장된 정보를 덮어씁니다.)")
			    .setNegativeButton("취소", null)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						for( int i=0;i<_myApp._accountList.size();i++){
							String sTitle = _myApp.restoreAcc;
							if(sTitle.equals(_myApp._accountList.get(i).title)){
								_myApp.selectedAccountNo = i;
								AccountObject acc = _myApp._accountList.get(i);
								acc.favString = _myApp.restoreBm;
								_myApp.setFavoriteFromString(_myApp.restoreBm);
								_myApp._accountList.set(i, acc);
								_myApp.restoreAcc = ""; _myApp.restoreBm = "";
								_myApp.favUpdated = true;
								sortByNone();
								new AlertDialog.Builder(FirstViewActivity.this)
								.setTitle("eMail BackUp 복원")
							    .setMessage( sTitle+" 계정의 복원을 완료했습니다.")
								.setPositiveButton("확인", null)
							    .show();
								break;
							}
						}
					}
				})
			    .show();
			}
			else{
				new AlertDialog.Builder(this)
				.setTitle("eMail BackUp 복원")
				.setMessage("존재하지 않는 계정입니다.")
				.setPositiveButton("확인", null)
				.show();
				// An unknown account also clears the pending restore, so the message is not shown
				// again.
				_myApp.restoreAcc = ""; _myApp.restoreBm = "";
			}
		}
	}

	public void refreshList(){
		// Rebuilds _favRows in the selected account's saved sort order; any value other than title
		// or to-see gives the unsorted mapping.
		AccountObject.SORT_OPTION sortOption = _myApp._accountList.get(_myApp.selectedAccountNo).option_sort;
		switch(sortOption){
		case SORT_BY_TITLE:
			sortByTitle();
			break;
		case SORT_BY_TOSEE:
			sortByToSee();
			break;
		default:
			sortByNone();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(_adMobView != null)
			_adMobView.destroy();
		// Clears the reference set in onCreate so the application object no longer points at a
		// destroyed activity.
		_myApp.firstViewActivity = null;
		super.onDestroy();
	}
	
	// 구독목록 ListView 어댑터
	class FavListArrayAdapter extends ArrayAdapter<Integer>
	{
		Activity context;
		
		FavListArrayAdapter(Activity context)
		{
			// Backed by _favRows itself, so the row count follows that list and each item is a
			// _favList index.
			super(context, R.layout.firstlist_row, _favRows);
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			View cellView = convertView;
			if (cellView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				cellView = inflater.inflate(R.layout.firstlist_row, null);
			}
			// Recycled views are reused, so every field set below must be set in both branches.
			cellView.setTag(position);
			LinearLayout favcellCover = (LinearLayout)cellView.findViewById(R.id.favcell_layout);
			RelativeLayout touchLayout = (RelativeLayout)cellView.findViewById(R.id.touchLayout);
			ImageView handle = (ImageView)cellView.findViewById(R.id.btn_handle);
			handle.setVisibility(_isEditing ? View.VISIBLE : View.GONE);
			// The dragged position is drawn as an empty white slot while its snapshot floats
			// above.
			if(_isEditing && position == _pickedRowId)
			{
				// 드래그 중인 행은 빈칸으로 표시
				touchLayout.setBackgroundColor(0xFFFFFFFF);
				handle.setVisibility(View.GONE);
				favcellCover.setVisibility(View.GONE);
			}
			else
			{
				touchLayout.setBackgroundColor(0x00000000);
				favcellCover.setVisibility(View.VISIBLE);
			
				if( _favRows.get(position) < _myApp._favList.size() ){ // 최대 구독 갯수 변경 시 범위 밖 행은 건너뛴다
					FavData favRow = _myApp._favList.get(_favRows.get(position));
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)favcellCover.getLayoutParams();
					// Clears any margins left on a recycled cover.
					lp.leftMargin = 0; lp.rightMargin = 0;
					favcellCover.setLayoutParams( lp );
					SmartImageView thumbImage = (SmartImageView)cellView.findViewById(R.id.thumbimage);
					TextView tv_title = (TextView)cellView.findViewById(R.id.favcell_text_title);
					tv_title.setText(favRow.title);
					TextView tv_author = (TextView)cellView.findViewById(R.id.favcell_text_author);
					ImageButton siteIcon = (ImageButton)cellView.findViewById(R.id.favcell_siteicon);
					ImageView iv_book = (ImageView)cellView.findViewById(R.id.bookmark);
					ImageView alarmbell = (ImageView)cellView.findViewById(R.id.alarmbell);
				
					// title처리, 구분선 처리, 회색처리
					if(favRow.code == 0){
						tv_title.setTextColor(0xFFFFFFFF);
						ViewGroup.LayoutParams titleParams = tv_title.getLayoutParams();
						titleParams.height = _myApp.dpToPx(40);
						tv_title.setLayoutParams(titleParams);
						tv_title.setGravity(Gravity.CENTER);
						favcellCover.setBackgroundColor(0xFF000000);
						thumbImage.setVisibility(View.GONE);
						tv_author.setVisibility(View.GONE);
						siteIcon.setVisibility(View.GONE);
						iv_book.setVisibility(View.GONE);
						alarmbell.setVisibility(View.GONE);
					}
					else
					{
						// Entries with isRun false get grey titles.
						tv_title.setTextColor( favRow.isRun ? 0xFF000000 : 0xFF888888 );
						ViewGroup.LayoutParams titleParams = tv_title.getLayoutParams();
						titleParams.height = _myApp.dpToPx(26);
						tv_title.setLayoutParams(titleParams);
						tv_title.setGravity(Gravity.LEFT);
						favcellCover.setBackgroundColor(0xFFFFFFFF);
						// Red when at least two episodes are past the bookmark: count 10 with
						// current 8 is red, current 9 is not.
						if(!_isEditing && (favRow.count > favRow.current+1))
							favcellCover.setBackgroundColor( Color.rgb(255, 120, 120) );
						
						if(_myApp.getCurrentAccountObject().option_useThumbImg)
						{
							thumbImage.setVisibility(View.VISIBLE);
							if(favRow.thumbUrl.length()>0){
								Object thumbset = thumbImage.getTag();
								// The URL kept in the tag stops a recycled view from reloading a
								// thumbnail it already shows.
								if(thumbset == null || !thumbset.equals(favRow.thumbUrl) ){
									thumbImage.setImageBitmap(null);
									thumbImage.setImageUrl("http://"+favRow.thumbUrl);
									thumbImage.setTag(favRow.thumbUrl);
								}					
							}
							else
								thumbImage.setImageResource( R.drawable.blank_thumb );
						}
						else
							thumbImage.setVisibility(View.GONE);

						tv_author.setText(favRow.author);
						tv_author.setVisibility(View.VISIBLE);
						
						siteIcon.setVisibility(View.VISIBLE);
						// _siImage is indexed by the entry's site number.
						siteIcon.setImageResource(_myApp._siImage[favRow.site]);
						if(favRow.bookmark_scrollY > 0)
							iv_book.setVisibility(View.VISIBLE);
						else
							iv_book.setVisibility(View.GONE);
						// 구글푸시 리스트에 따른 종 아이콘 출력
						if(GCMManager.getInstance()._pushList.contains(favRow.code)){
							alarmbell.setVisibility(View.VISIBLE);
							((RelativeLayout.LayoutParams)tv_author.getLayoutParams()).leftMargin = 24;
						}
						else{
							alarmbell.setVisibility(View.GONE);
							((RelativeLayout.LayoutParams)tv_author.getLayoutParams()).leftMargin = 3;
						}
					}
					
					// Edit-mode selection colour overrides the other backgrounds; it compares a
					// display position with a _favList index, which match under the unsorted
					// mapping.
					if(_isEditing && position == _myApp.currentFav)
						favcellCover.setBackgroundColor( Color.rgb(140, 140, 255) );
				}
			}
			return(cellView);
		}
	}
	
	public void useCaulyAd()
	{
        // The Cauly view is created once and added to its layout; later calls only show and resume
        // it.
        if( _caulyAdView == null ){
			CaulyAdInfo adInfo = new CaulyAdInfoBuilder("YOUR_CAULY_APP_CODE")
								.effect("RightSlide")
								.reloadInterval(15)
								.bannerHeight("Fixed") // Adaptive -> if use, ad banner height down
								.build();
			_caulyAdView = new CaulyAdView(this);

			_caulyAdView.setAdInfo(adInfo);
			_caulyAdView.setAdViewListener(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			                                                  android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			                                                  android.view.ViewGroup.LayoutParams.WRAP_CONTENT
			                                                  );
			_caulyLayout.addView(_caulyAdView, params);
        }
        // Only one banner is visible at a time, so AdMob is hidden whenever Cauly is used.
        if( _adMobView != null )
        	_adMobView.setVisibility(View.GONE);
        
        _caulyLayout.setVisibility(View.VISIBLE);
        _caulyAdView.resume();
	}

	@Override
	public void onReceiveAd(CaulyAdView adView, boolean isChargeableAd) {
		// A non-chargeable Cauly ad switches the banner to AdMob; a chargeable one keeps Cauly.
		if(!isChargeableAd){
			useAdmobAd();
		}
		else{
			useCaulyAd();
		}
	}
	
	@Override
	public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMsg) {
		Log.d("CaulyExample", "failed to receive banner AD.");
		// Any Cauly failure falls back to AdMob.
		useAdmobAd();
	}

	@Override
	public void onShowLandingScreen(CaulyAdView adView) {
		Log.d("CaulyExample", "banner AD landing screen opened.");
	}

	@Override
	public void onCloseLandingScreen(CaulyAdView adView) {
		Log.d("CaulyExample", "banner AD landing screen closed.");
	}

	public void onReloadJavaAdView(View v) {
		// Reloads the Cauly banner; _caulyAdView exists only after useCaulyAd has run.
		_caulyAdView.reload();
	}

	private void useAdmobAd()
	{
		// The AdMob view comes from the layout and gets its listener once; each call hides Cauly
		// and requests a new ad.
		if(_adMobView == null){
			_adMobView = (AdView)this.findViewById(R.id.fv_adMobLayout);
			_adMobView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}
			});
		}
		_caulyLayout.setVisibility(View.GONE);
		_adMobView.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();
        _adMobView.loadAd(adRequest);   
	}

	public View getListViewByPosition(int pos)
	{
		final int firstListItemPosition = _favListView.getFirstVisiblePosition();
		// Children cover only the visible positions, from the first visible one onward.
		final int lastListItemPosition = firstListItemPosition + _favListView.getChildCount() - 1;
		View childView = null;

		// An off-screen position gets a new view from the adapter that is not attached to the
		// list, so changes to it are not seen on screen.
		if (pos < firstListItemPosition || pos > lastListItemPosition )
			childView = _favListView.getAdapter().getView(pos, null, _favListView);
		else
		{
			final int childIndex = pos - firstListItemPosition;
			childView = _favListView.getChildAt(childIndex);
		}
		return childView;
	}

	
	/**
	 * Downloads the changelog since last_dbUpdate and applies each line to the local database in
	 * one transaction, showing progress in a non-cancellable dialog; on success reloads the
	 * accounts and the list.
	 */
	private class UpdateProgressTask extends AsyncTask<Void, Integer, Void>
	{
		private Context mContext;
		private Dialog mProgressDlg;
		private ProgressBar mProgressBar;
		private TextView mTitleText;
		private TextView mSubText;
		private boolean updateSuccess = false;
		
		ArrayList<String> mUpdateList;
		
		public UpdateProgressTask(Context context)
		{
			mContext = context;
			mUpdateList = new ArrayList<String>();
		}

		@Override
		protected void onPreExecute() {
			// Non-cancellable, so the list cannot be used while the database is being changed.
			mProgressDlg = new Dialog(mContext);
			mProgressDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDlg.setContentView(R.layout.progress_alertview);
			mProgressDlg.setCancelable(false);
			mTitleText = (TextView)mProgressDlg.findViewById(R.id.progress_title);
			mTitleText.setText("DB update");
			
			mSubText = (TextView)mProgressDlg.findViewById(R.id.progress_subtitle);
			mSubText.setText("Updating new data...");
			
			mProgressBar = (ProgressBar)mProgressDlg.findViewById(R.id.progress_bar);
			mProgressBar.setProgress(0);
			mProgressDlg.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = null;
        	try
        	{
        		HttpClient httpClient = new DefaultHttpClient();
        		// The last update value is sent so the server returns only later changes.
        		HttpPost httpPost = new HttpPost(String.format("http://webtoon-data.example/webtoon/changelog_u8.php?ut=%d",  _myApp.last_dbUpdate));

        		HttpResponse response = httpClient.execute(httpPost);        				
        		is = response.getEntity().getContent();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        	
        	// With no stream, updateSuccess stays false and onPostExecute reports the failure.
        	if(is==null)
        		showToast("네트워크 오류가 발생했습니다.");
        	else{
        		try
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					// The first line must be the expected marker; anything else is treated as a
					// bad download.
					String header = br.readLine();
					// 첫 줄의 헤더로 파일 확인
					if( !"TD_change_log".equals(header) ){
						showToast("네트워크 오류로 DB 초기화에 실패했습니다.");
						br.close();
						return null;
					}
					
					String buffer;
					// All lines are read into memory first so the progress bar knows its maximum
					// before applying.
					while( (buffer=br.readLine()) != null )
					{
						mUpdateList.add(buffer);
					}
					is.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Views may only be touched on the UI thread, hence the post from the
							// background thread.
							mProgressBar.setMax(mUpdateList.size());	
						}
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// 중간에 읽기가 끊기면 받은 일부만 반영하지 않고 실패로 끝낸다
					e.printStackTrace();
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return null;
				}
        		
        		// 진행하면서 업데이트 수시로 반영
				((FirstViewActivity)mContext)._myApp.dbHelper.db.beginTransaction();
				for( int i=0;i<mUpdateList.size();i++ ){
					((FirstViewActivity)mContext)._myApp.dbHelper.updateDBwithString(mUpdateList.get(i));
					// Progress is the 0-based line index, so the bar ends at size - 1.
					publishProgress(i);
				}
				((FirstViewActivity)mContext)._myApp.dbHelper.db.setTransactionSuccessful();
				((FirstViewActivity)mContext)._myApp.dbHelper.db.endTransaction();
				updateSuccess = true;
        	}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressBar.setProgress(values[0]);
		}

	    @Override
	    protected void onPostExecute(Void result) {
	    	// The dialog is dismissed whatever the outcome.
	    	mProgressDlg.dismiss();
	    	
	        if(!updateSuccess)
	        	showToast("업데이트가 정상적으로 완료되지 못했습니다.");
	        else {
	        	// Reloads account data changed by the update, then handles a pending restore and
	        	// rebuilds the rows.
	        	_myApp.loadAccountInfo();
	        	checkRestoreBackup();
	        	refreshList();
	        	
	        	// 웹툰 목록이 아무것도 없으면 추가 방법 안내 메시지 출력
	        	if(_myApp._favList.size() == 0){
	        		new AlertDialog.Builder(mContext)
		        	.setTitle("구독중인 웹툰이 없습니다")
		        	.setMessage("구독 추가 버튼을 눌러 웹툰을 추가하십시오.")
		        	.setNegativeButton("확인", null)
		        	.show();
	        	}
	        	
	        	// needUpdate is cleared only on success, so a failed update is tried again on the
	        	// next resume.
	        	_myApp.needUpdate = false;
	        	
				// 업데이트 완료를 서버에 알린다
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				// Reports completion with empty parameters; both responses are ignored.
				client.post("http://webtoon-data.example/webtoon/updater.php", params, new AsyncHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				    }

				    @Override
				    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				    }
				});
	        }
	    }
	}
	
	/**
	 * Downloads the full database with a GET, checks its own marker line and applies it like the
	 * changelog task; on failure it closes the activity, and on success it runs UpdateProgressTask
	 * for later changes.
	 */
	private class FullDBProgressTask extends AsyncTask<Void, Integer, Void>
	{
		private Context mContext;
		private Dialog mProgressDlg;
		private ProgressBar mProgressBar;
		private TextView mTitleText;
		private TextView mSubText;
		private boolean updateSuccess = false;
		
		ArrayList<String> mUpdateList;
		
		public FullDBProgressTask(Context context)
		{
			mContext = context;
			mUpdateList = new ArrayList<String>();
		}

		@Override
		protected void onPreExecute() {
			mProgressDlg = new Dialog(mContext);
			mProgressDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDlg.setContentView(R.layout.progress_alertview);
			mProgressDlg.setCancelable(false);
			mTitleText = (TextView)mProgressDlg.findViewById(R.id.progress_title);
			mTitleText.setText("Initializing DB");
			
			mSubText = (TextView)mProgressDlg.findViewById(R.id.progress_subtitle);
			mSubText.setText("Reset database...");
			
			mProgressBar = (ProgressBar)mProgressDlg.findViewById(R.id.progress_bar);
			mProgressBar.setProgress(0);
			mProgressDlg.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = null;
        	try
        	{
        		HttpClient httpClient = new DefaultHttpClient();
        		HttpGet httpGet = new HttpGet("http://webtoon-data.example/webtoon/full_db_u8.txt");

        		HttpResponse response = httpClient.execute(httpGet);
        		is = response.getEntity().getContent();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        	
        	if(is==null)
        		showToast("네트워크 오류가 발생했습니다.");
        	else{
        		try
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String header = br.readLine();
					// 첫 줄의 헤더로 파일 확인
					if( !"TD_full_db".equals(header) ){
						showToast("네트워크 오류로 DB 초기화에 실패했습니다.");
						br.close();
						return null;
					}
					
					String buffer;
					while( (buffer=br.readLine()) != null )
					{
						mUpdateList.add(buffer);
					}
					is.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setMax(mUpdateList.size());	
						}
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// 중간에 읽기가 끊기면 받은 일부만 반영하지 않고 실패로 끝낸다
					e.printStackTrace();
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return null;
				}
        		
        		// 진행하면서 업데이트 수시로 반영
				((FirstViewActivity)mContext)._myApp.dbHelper.db.beginTransaction();
				for( int i=0;i<mUpdateList.size();i++ ){
					((FirstViewActivity)mContext)._myApp.dbHelper.updateDBwithString(mUpdateList.get(i));
					publishProgress(i);
				}
				((FirstViewActivity)mContext)._myApp.dbHelper.db.setTransactionSuccessful();
				((FirstViewActivity)mContext)._myApp.dbHelper.db.endTransaction();
				updateSuccess = true;
        	}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressBar.setProgress(values[0]);
		}

	    @Override
	    protected void onPostExecute(Void result) {
	    	mProgressDlg.dismiss();
	    	
	        if(!updateSuccess){
	        	// Without an initial database the list cannot work, so the activity finishes.
	        	showToast("DB 초기화에 실패했습니다.");
	        	((FirstViewActivity)mContext).finish();
	        }
	        else {
	        	// Chains the changelog update so changes made after the full file are also
	        	// applied.
	        	UpdateProgressTask updateTask = new UpdateProgressTask(mContext);
	        	updateTask.execute();
	        }
	    }
	}
}
