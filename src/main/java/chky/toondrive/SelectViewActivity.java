/*
 * Lets the user pick a site from a list, then shows that site's toons, or the results of a text
 * search, on the second page of a ViewFlipper. The toons come back from the database helper in two
 * lists, running and finished. Their titles are joined into one array that backs the detail list,
 * and a row position below the running count maps to the running list while any higher position
 * maps to the finished list. Tapping a toon row adds or removes it as a favourite, and a long
 * press opens ContentViewActivity for it. A custom scrollbar head follows the detail list as it
 * scrolls, can be dragged to scroll the list, and fades out one second after the last scroll or
 * drag.
 */
package chky.toondrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import chky.toondrive.data.ToonData;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

/**
 * Acts as the click listener for the back button, the scroll listener for the detail list and the
 * touch listener for the scrollbar head.
 */
public class SelectViewActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, View.OnTouchListener
{
	/**
	 * Taken from the application context in onCreate; gives access to the database helper,
	 * favourites, accounts and site icons.
	 */
	private MyApp _myApp;
	
	/**
	 * Filled once in onCreate. A row's position here is the site index passed to
	 * getRunningToonList and the index into _siImage for its icon.
	 */
	ArrayList<String> _siteNameList = new ArrayList<String>();
	
	/**
	 * Running titles first, then finished ones. It is rebuilt on every site pick or search, and a
	 * new DetailArrayAdapter is built over each new array.
	 */
	private String[] contentTitle;
	
	/**
	 * Created on the first site pick or search, then refilled in place by the database helper on
	 * each later one.
	 */
	private ArrayList<ToonData> _toonlist_run = null;	// 연재중
	private ArrayList<ToonData> _toonlist_end = null;	// 완결

	/**
	 * True while the flipper shows the detail page; the back key reads it to decide between
	 * flipping back and asking to quit.
	 */
	public boolean m_isDetailmode;
	
	/**
	 * Code of the toon last tapped or long-pressed in the detail list.
	 */
	private int m_selectedCode;
	
	private ListView selectList, detailList;
	private DetailArrayAdapter detailListAdapter;
	
	private ViewFlipper viewFlipper;
	private EditText _searchText;
	private ImageButton _searchBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.selectview);
        
        _myApp = (MyApp) this.getApplicationContext();
        
        _myApp.dbHelper.getSiteNameList(_siteNameList);
        
        m_isDetailmode = false;
        
        viewFlipper = (ViewFlipper) findViewById(R.id.sv_flipper);
        
        _searchText = (EditText) findViewById(R.id.sv_searchText);
        _searchText.setOnEditorActionListener(
        	new TextView.OnEditorActionListener() 
        	{
        		@Override
        		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        			boolean handled = false;
        			// The event is null when the call comes from the keyboard's search action, so
        			// it is checked before its key code is read.
        			if (actionId == EditorInfo.IME_ACTION_SEARCH ||
        					((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
        				
        				
        				// Hides the soft keyboard before the search flips to the result page.
        				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        				
        				search(_searchText.getText().toString());
        				handled = true;
        			}
        			return handled;
        		}
        	});
        
        _searchBtn = (ImageButton) findViewById(R.id.sv_searchButton);
        _searchBtn.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v)
        		{
        			search(_searchText.getText().toString());
        		}
        	});
        
        selectList = (ListView)findViewById(R.id.sv_selectList);
        selectList.setAdapter(new SelectArrayAdapter(this));
        selectList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() 
            {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
				{
				    // The lists are created lazily so that both the site-pick path and the search
				    // path can fill the same objects.
				    if (_toonlist_run == null)
				    	_toonlist_run = new ArrayList<ToonData>();
				    if (_toonlist_end == null)
				    	_toonlist_end = new ArrayList<ToonData>();
				    
				    // pos is the tapped site's index in _siteNameList; the helper fills both the
				    // running and the finished list for it.
				    _myApp.dbHelper.getRunningToonList(pos, _toonlist_run, _toonlist_end);
				    
				    // With 3 running and 2 finished toons the array has 5 entries, and the
				    // finished titles sit at indexes 3 and 4.
				    contentTitle = new String[_toonlist_run.size() + _toonlist_end.size()];
			        for (int i = 0; i < _toonlist_run.size(); i++)
			        {
			        	contentTitle[i] = _toonlist_run.get(i).title;
			        }
	        
			        for (int i = 0; i < _toonlist_end.size(); i++)
			        {
			        	contentTitle[_toonlist_run.size() + i] = _toonlist_end.get(i).title;
			        }
			        
			        // detailList is assigned further down in onCreate, which finishes before any
			        // row can be tapped.
			        detailListAdapter = new DetailArrayAdapter(SelectViewActivity.this);
			        detailList.setAdapter(detailListAdapter);
				    	
			        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(SelectViewActivity.this, R.anim.push_left_in));
                    viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(SelectViewActivity.this, R.anim.push_left_out));
                    // Slides forward to the detail page.
                    viewFlipper.showNext();
                    
                    m_isDetailmode = true;
				}
            });
        
        detailList = (ListView)findViewById(R.id.sv_detailList);
        detailList.setOnItemClickListener(
        	new AdapterView.OnItemClickListener()
        	{
        		@Override
        		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
        		{
        		    // Maps the row to its toon; with 3 running toons, pos 4 selects index 1 of the
        		    // finished list.
        		    if (pos < _toonlist_run.size()) 
        		    	m_selectedCode = _toonlist_run.get(pos).code;
        		    else
        		    	m_selectedCode = _toonlist_end.get(pos - _toonlist_run.size()).code;
        		    
        		    RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.detailListRow);
					ImageView checkImage = (ImageView)view.findViewById(R.id.checkImg);
					// Toggles the favourite and restyles the tapped row directly, so the adapter
					// does not need a refresh.
					if (_myApp.getFavByCode(m_selectedCode) != null)
					{
						_myApp.DelFavWithCode(m_selectedCode);
						layout.setBackgroundColor(Color.WHITE);
						checkImage.setVisibility(View.GONE);
					}
					else
					{
						_myApp.addFav(m_selectedCode, 0, 0, true);
						layout.setBackgroundColor(Color.YELLOW);
						checkImage.setVisibility(View.VISIBLE);
					}
				     
				     // Marks that the favourites changed.
				     _myApp.favUpdated = true;
        		}
        		
        	});
        
        detailList.setOnItemLongClickListener(
        	new AdapterView.OnItemLongClickListener()
        	{
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id)
				{
				    if (pos < _toonlist_run.size()) 
				    	m_selectedCode = _toonlist_run.get(pos).code;
				    else
				    	m_selectedCode = _toonlist_end.get(pos - _toonlist_run.size()).code;
				    
				    
				    
				    // The toon is handed over through _myApp.currentCode; the intent carries no
				    // extras.
				    _myApp.currentCode = m_selectedCode;
				    
				    Intent intent = new Intent(getApplicationContext(), ContentViewActivity.class);
					startActivity(intent);
				    
				    
				    // Returning true ends the long press here, so the list does not also take it as a
				    // tap that toggles the subscription.
				    return true;
				}
        		
        	});
        // The activity's onScroll moves the custom scrollbar head.
        detailList.setOnScrollListener(this);
        
        _scrollView = (RelativeLayout) findViewById(R.id.scrollbarView);
        
        _scrollHead = (ImageView) findViewById(R.id.scrollHead);
        _scrollHead.setOnTouchListener(this);
        
        
        _scrollViewHandler = new Handler();
        // Runs one second after the last scroll or drag, fades the bar out and marks it hidden.
        _fadeoutRunnable = new Runnable()
        	{
				@Override
				public void run() 
				{
					_scrollView.startAnimation(AnimationUtils.loadAnimation(SelectViewActivity.this, R.anim.fadeout));
					_isScrollViewVisible = false;
				}
        		
        	};

        // hide the scrollbar immediately until the list is scrolled
        Animation FadeOut = new AlphaAnimation( 0, 0 );
        // Fill-after keeps the zero-alpha state, so the bar stays invisible after this zero-length
        // animation ends.
        FadeOut.setDuration(0);
        FadeOut.setFillAfter(true);
        _scrollView.startAnimation(FadeOut);
        _isScrollViewVisible = false;
        
        
        // 버튼 만들기 및 리스트
        Button listButton = (Button) findViewById(R.id.back_site);
        // Handled by this activity's onClick, which flips back to the site list.
        listButton.setOnClickListener( this );
    }
	
	@Override
	public void onClick(View v)
	{
		// Only the back_site button is registered with this listener; it slides back to the site
		// list.
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		viewFlipper.showPrevious();
		
		m_isDetailmode = false;
	}
	
	/**
	 * Empty or null text is ignored. Otherwise results fill the same two lists as a site pick and
	 * are shown the same way.
	 */
	private void search(String textForSearch)
	{
		if (textForSearch == null || textForSearch.equals(""))
			return;
		
		if (_toonlist_run == null)
	    	_toonlist_run = new ArrayList<ToonData>();
	    if (_toonlist_end == null)
	    	_toonlist_end = new ArrayList<ToonData>();
	    
	    _myApp.dbHelper.getSearchList(textForSearch, _toonlist_run, _toonlist_end);
	    
	    contentTitle = new String[_toonlist_run.size() + _toonlist_end.size()];
        for (int i = 0; i < _toonlist_run.size(); i++)
        {
        	contentTitle[i] = _toonlist_run.get(i).title;
        }

        for (int i = 0; i < _toonlist_end.size(); i++)
        {
        	contentTitle[_toonlist_run.size() + i] = _toonlist_end.get(i).title;
        }
        
        detailListAdapter = new DetailArrayAdapter(this);
	    detailList.setAdapter(detailListAdapter);
	    	
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(SelectViewActivity.this, R.anim.push_left_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(SelectViewActivity.this, R.anim.push_left_out));
        viewFlipper.showNext();
        
        m_isDetailmode = true;
	}
	
	/**
	 * Builds site rows from _siteNameList; a new row is inflated on every call and convertView is
	 * not reused.
	 */
	class SelectArrayAdapter extends ArrayAdapter<String> 
	{
		Activity context;

		SelectArrayAdapter(Activity context) 
		{
			super(context, R.layout.list_row, _siteNameList);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = context.getLayoutInflater().inflate(R.layout.list_row, null);
	
			TextView textView = (TextView) row.findViewById(R.id.lr_label);
			textView.setText(_siteNameList.get(position));
			// Only the first 17 sites get an icon from _siImage; rows from position 17 on show
			// text only.
			if (position < 17)
				textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(_myApp._siImage[position]), null, null, null);
			
			return (row);
		}
	}
	
	/**
	 * Backed by contentTitle, but the colour, author, site icon, thumbnail and favourite state of
	 * each row come from the running and finished lists.
	 */
	class DetailArrayAdapter extends ArrayAdapter<String> 
	{
		Activity context;

		DetailArrayAdapter(Activity context) 
		{
			super(context, R.layout.detaillist_row, contentTitle);
			this.context = context;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent)
		{
			ToonData currentToon;
			
			LayoutInflater inflater = context.getLayoutInflater();
			View row = convertView;
			// Reuses a recycled row when one is given, so every field below must be set again for
			// the new position.
			if (row == null)
			{
				row = inflater.inflate(R.layout.detaillist_row, null);
			}
			
			TextView tv_title = (TextView) row.findViewById(R.id.detailcell_text_title);
			TextView tv_author = (TextView) row.findViewById(R.id.detailcell_text_author);
			ImageButton siteIcon = (ImageButton)row.findViewById(R.id.detailcell_siteicon);
			
			// Running toons get black titles and finished ones grey, using the same split rule as
			// the click handlers.
			if (pos < _toonlist_run.size()) 
			{
				currentToon = _toonlist_run.get(pos);
	            tv_title.setTextColor(Color.BLACK);
			} 
			else 
			{
				currentToon = _toonlist_end.get(pos - _toonlist_run.size());
				tv_title.setTextColor(Color.GRAY);
			}
			 
			tv_title.setText(contentTitle[pos]); 
			
			tv_author.setText(currentToon.author);
			siteIcon.setImageResource(_myApp._siImage[currentToon.site]);
			
			RelativeLayout layout = (RelativeLayout)row.findViewById(R.id.detailListRow);
			
        	SmartImageView thumbImage = (SmartImageView)row.findViewById(R.id.thumbimage);
        	
			// Thumbnails appear only when the selected account has the thumbnail option on.
			if (_myApp._accountList.get(_myApp.selectedAccountNo).option_useThumbImg == true)
			{
				thumbImage.setVisibility(View.VISIBLE);
				
				// The row's image is reset to the blank placeholder first, so a recycled row
				// doesn't show the previous toon's thumbnail while the new one loads, nor when the
				// toon has none.
				thumbImage.setImageResource(R.drawable.blank_thumb);
				if (currentToon.thumbUrl.length() > 0)
				{
					thumbImage.setImageUrl("http://" + currentToon.thumbUrl);
				}
				 
			}
			else
			{
				thumbImage.setVisibility(View.GONE);
			}

			ImageView checkImage = (ImageView)row.findViewById(R.id.checkImg);
			
			// Favourite rows are yellow with a visible check; other rows are white with the check
			// hidden.
			if (_myApp.getFavByCode(currentToon.code) != null)
			{
				layout.setBackgroundColor(Color.YELLOW);
				checkImage.setVisibility(View.VISIBLE);
				
			}
			else
			{
				layout.setBackgroundColor(Color.WHITE);
				checkImage.setVisibility(View.INVISIBLE);
			}
			
			return (row);
		}
	}
	
	
	
	
	/**
	 * State shared by onScroll, onTouch and the fade-out runnable for the custom scrollbar.
	 */
	private Handler _scrollViewHandler;
    private Runnable _fadeoutRunnable;
    private boolean _isScrollViewVisible;
    private RelativeLayout _scrollView;
    private ImageView _scrollHead;
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
    		int totalItemCount)
    {
    	// Skips calls made before the list has been laid out.
    	if (view.getHeight() == 0)
    		return;
    	
    	// Treats every row as 40dp tall, so this is the scrollable range in pixels. For example,
    	// 50 rows of 40px in an 800px list give 2000 - 800 = 1200.
    	int total_Y = _myApp.dpToPx(40) * totalItemCount - view.getHeight();
    	
    	// A list that fits on screen has no range, so the head is not moved and the bar is not
    	// shown.
    	if (total_Y > 0)
    	{
    	
	    	// The first child's top is zero or negative, so subtracting it adds the part scrolled
	    	// off. For example, first item 10 with top -15 gives 415, and 415 / 1200 ≈ 0.35.
	    	int scroll_Y = _myApp.dpToPx(40) * firstVisibleItem - view.getChildAt(0).getTop();
	    	float percentage = (float)scroll_Y / (float)total_Y;
	    	
	    	ViewGroup.MarginLayoutParams mps = (ViewGroup.MarginLayoutParams)_scrollHead.getLayoutParams();
	    	// The head travels over the list height minus its own 35dp. For example, (800 - 35) ×
	    	// 0.35 ≈ 267px.
	    	mps.topMargin = (int)((float)(view.getHeight() - _myApp.dpToPx(35)) * percentage);
	    	_scrollHead.setLayoutParams(mps);
	    	
	    	// only show the scrollbar when the head is not being dragged
	    	if (_startHeadY == 0)
	    	{
	    		// Starts the fade-in only when the bar is hidden, so continuous scrolling does not
	    		// restart it.
	    		if (_isScrollViewVisible == false)
	    		{
	    			_scrollViewHandler.removeCallbacks(_fadeoutRunnable);
	    			
	    			_isScrollViewVisible = true;
	    			
	    			_scrollView.clearAnimation();
					
					_scrollView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
	    		}
	    		
	    		// Pushes the fade-out back to one second after the latest scroll event.
	    		_scrollViewHandler.removeCallbacks(_fadeoutRunnable);
	    		_scrollViewHandler.postDelayed(_fadeoutRunnable, 1000);
	    	}
	    	
    	}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    
    /**
     * Head margin and raw finger Y at touch-down, and the list's scrollable range in pixels at
     * that moment.
     */
    private float _startHeadY;
    private float _startRawY;
    private int _totalY;
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v == _scrollHead)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// Touch-down keeps the bar shown and records the start values that ACTION_MOVE
				// measures from.
				_scrollViewHandler.removeCallbacks(_fadeoutRunnable);
				
				_isScrollViewVisible = true;
				
				_scrollView.clearAnimation();
				_scrollView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
				

				ViewGroup.MarginLayoutParams mps = (ViewGroup.MarginLayoutParams)_scrollHead.getLayoutParams();
				
		    	_startHeadY = mps.topMargin;
		    	_startRawY = event.getRawY();
		    	
		    	// Uses the same 40dp-per-row assumption as onScroll.
		    	_totalY = detailList.getCount() * _myApp.dpToPx(40) - detailList.getHeight();
		    	break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Zeroing _startHeadY lets onScroll resume showing and fading the bar.
				_startHeadY = 0;
				_startRawY = 0;
				_scrollViewHandler.postDelayed(_fadeoutRunnable, 1000);
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = event.getRawY() - _startRawY;
				
				// The head's new margin as a fraction of its track, clamped to 0..1. For example,
				// a start of 100 plus a 50px move on a 765px track gives about 0.196.
				float percentage = ((float)_startHeadY + deltaY) / (detailList.getHeight() - _myApp.dpToPx(35));
				if (percentage < 0)
					percentage = 0;
				if (percentage > 1)
					percentage = 1;
				
				
				Log.d("per", String.format("%f", _startRawY));
				
				// Splits the target offset into a row index and a remainder. With 40px rows, 235
				// gives topItem 5 and remainder 35, so row 5 is placed 35px above the top.
				int scrollY = (int)((float)_totalY * percentage);
				int topItem = scrollY / _myApp.dpToPx(40);
				scrollY = scrollY - _myApp.dpToPx(40) * topItem;
				detailList.setSelectionFromTop(topItem, -scrollY);
				
				
				break;
			}
		}

		
		// Consumes every touch on the head so that the move and up events of a drag keep arriving.
		return true;
	}
	
	@Override
	protected void onResume() 
	{
		// With rotation lock on, the orientation is fixed to whichever one the display's current
		// shape shows; otherwise it follows the sensor.
		if (_myApp._accountList.size() > 0)
		{
			if (_myApp._accountList.get(_myApp.selectedAccountNo).option_rotateLock == true)
			{
				WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				if (display.getHeight() > display.getWidth())
		        {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        } 
	        	else
	        	{
	        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        	}
			}
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// Rebuilds the visible rows so the favourite highlighting is read again from _myApp when
		// the screen returns.
		if (detailListAdapter != null)
			detailListAdapter.notifyDataSetChanged();
			
		super.onResume();
	}

	@Override
    public void onBackPressed()
    {
		// On the detail page, back slides to the site list; on the site list, it asks before
		// quitting.
		if (m_isDetailmode == true)
		{
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			viewFlipper.showPrevious();
			
			m_isDetailmode = false;
		}
		else
		{
			new AlertDialog.Builder(this).setMessage("종료하시겠습니까?")
	        .setNegativeButton("취소", null)
	        .setPositiveButton("확인", new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	// Quitting goes through the main activity's saveAccountAndQuit.
	            	_myApp.mainActivity.saveAccountAndQuit(true);
	            }
	        }).show();
		}
		
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Only passes the change to the superclass; nothing is rebuilt here.
		super.onConfigurationChanged(newConfig);
	}
}
