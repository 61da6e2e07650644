/*
 * Shows event-search results in a list and hands the chosen event back to the calling activity.
 * Rows are maps held in listItem, which a SimpleAdapter binds to an icon and a title. Rows come
 * from three places: intent extras in fillData for "DataExisted", batches sent to
 * EventSearchListHandler through the AppController, and single rows from the
 * "update_event_search_list" broadcast. For "SearchEpro", onCreate forwards the query's time range
 * to the MultiView handler, and scrolling to the top or bottom asks that handler for more. The
 * handler and receiver are registered in onCreate and released in onDestroy.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class EventSearchList extends Activity{

    /**
     * A Class object used as the tag argument for the LogUtils calls that take a tag.
     */
    private static final Class<EventSearchList> TAG = EventSearchList.class ;
	/**
	 * The broadcast receiver stops adding rows once listItem holds this many; handler batches are
	 * not capped.
	 */
	public static final int MAX_SEARCH_COUNT = 1000;
  
    private ListView  mEventSearchListView;
    
    SimpleAdapter listItemAdapter = null;
    /**
     * Each row map holds the keys EventSearchItemImage, EventSearchItemTitle, EventSearchItemId,
     * EventSearchItemCam and EventSearchItemStartTime. The adapter, the click listener, the
     * handler and the receiver all share this list.
     */
    ArrayList<HashMap<String, Object>> listItem;
    
    /**
     * Chooses how rows arrive: "SearchEpro" forwards a query, "DataExisted" reads rows from the
     * extras, and broadcasts whose id differs from it are dropped.
     */
    private String eventsearch_searchId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.d(" Enter EventSearchList onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventsearch_list);
		
		// Extras may be null, in which case the search id stays null and neither special path
		// runs.
		Bundle extras = getIntent().getExtras();

		if(extras != null)
		{   
			eventsearch_searchId = extras.getString("eventsearch_searchId");
		}
		listItem = new ArrayList<HashMap<String, Object>>();
		
		AppController app = ((AppController)getApplication());
		// The handler is built here on the main thread and published on the AppController so that
		// other code can post result batches to this activity.
		eventSearchListHandler = new EventSearchListHandler();
		
		app.setEventSearchListHandler(eventSearchListHandler);

		// On API 33 and later the flag keeps delivery to broadcasts sent by this app; older
		// releases have no overload taking it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("update_event_search_list"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("update_event_search_list"));
		}
		
		String path = eventsearch_searchId;
		
		// extras cannot be null inside this branch, because path was read from extras.
		if(path!=null && path.equals("SearchEpro"))
		{
			int startYear = extras.getInt("startYear");
			int startMonth = extras.getInt("startMonth");
			int startDay = extras.getInt("startDay");
			int startHour = extras.getInt("startHour");
			int startMinute = extras.getInt("startMinute");
			int startSecond = extras.getInt("startSecond");
			int endYear = extras.getInt("endYear");
			int endMonth = extras.getInt("endMonth");
			int endDay = extras.getInt("endDay");
			int endHour = extras.getInt("endHour");
			int endMinute = extras.getInt("endMinute");
			int endSecond = extras.getInt("endSecond");
			
			int searchType = extras.getInt("searchType");
			
			//send to multiview
			Message msg = new Message();
			// what 1 carries the start and end fields and the search type, copied unchanged into a
			// new Bundle for the MultiView handler.
			msg.what = 1;
			Bundle data = new Bundle();
			data.putInt("startYear", startYear);
			data.putInt("startMonth", startMonth);
			data.putInt("startDay", startDay);
			data.putInt("startHour", startHour);
			data.putInt("startMinute", startMinute);
			data.putInt("startSecond", startSecond);
			
			data.putInt("endYear", endYear);
			data.putInt("endMonth", endMonth);
			data.putInt("endDay", endDay);
			data.putInt("endHour", endHour);
			data.putInt("endMinute", endMinute);
			data.putInt("endSecond", endSecond);
			
			data.putInt("searchType", searchType);

			msg.setData(data);
			((AppController)getApplication()).getMultiViewLocalHandler().sendMessage(msg);
		}
	
		findView();
		
		// The progress bar shows first; fillData hides it at once only for "DataExisted", while
		// other paths wait for the handler or receiver to hide it.
		showProgressBar();	
		fillData();
	}
	
	@Override
    protected void onDestroy() {
		LogUtils.d("#### ");
        // make sure we unregister our receiver since we're finishing
		unregisterReceiver(mHandleMessageReceiver);
		((AppController)getApplication()).setEventSearchListHandler(null);
		super.onDestroy();
    }
	
	@Override
    public void onBackPressed() {
		LogUtils.d("#### ");
		// Gives the caller RESULT_CANCELED with no data, unlike the RESULT_OK path in the item
		// click listener.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
    }
	    
    private void findView() {		
		mEventSearchListView = (ListView) findViewById(R.id.eventsearch_listView);
		
		mEventSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {             		
            @Override   
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                //data needed to return   
            	Intent mIntent = new Intent();   
            	Bundle mBundle = new Bundle();  
            	
    			// position indexes listItem directly, which holds because the adapter is built
    			// over this same list.
    			HashMap<String, Object> item = listItem.get(position);

            	// EventSearchItemId is the index the row had in its source batch or broadcast, not
            	// always its list position, and it is returned as eventsearchindex.
            	mBundle.putInt("eventsearchindex", (Integer)item.get("EventSearchItemId"));
            	mBundle.putInt("eventsearchCam", (Integer)item.get("EventSearchItemCam"));
            	mBundle.putLong("eventsearchStartTime", (Long)item.get("EventSearchItemStartTime"));
            	
                mIntent.putExtras(mBundle);   
                //eventsearchList return code  
                setResult(RESULT_OK,mIntent);   
                //close current class  
                finish();   
            }   
        }); 
		
		mEventSearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// These fields keep the latest values from onScroll, so the idle check below can use
			// them when scrolling stops.
			boolean isIdle = false;
			int firstVisibleItem;
			int visibleItemCount;
			int totalItemCount;
			
			
			//firstVisibleItem 第一个可见的条目位置
			//visibleItemCount 可见条目的总数
			//totalItemCount 总条目数量
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				if(SCROLL_STATE_IDLE == scrollState) // 静止的
				{
					LogUtils.e("EventSearchList IDLE. ");					
					// The bottom test runs first, so a list that fits on screen sends only the
					// bottom request: first 0, visible 5, total 5 gives 0+5 >= 5. An empty list
					// also passes, since 0+0 >= 0.
					if((firstVisibleItem+visibleItemCount) >= totalItemCount)
					{
						LogUtils.e("EventSearchList Idle. Bottom");
						MultiView.LocalHandler handler = ((AppController)getApplication()).getMultiViewLocalHandler();
						if(handler != null){			
							//send to Multiview			
							Message msg = new Message();
							// what 2 asks MultiView for more results, with arg1 2 meaning bottom
							// and arg1 1 meaning top; the same direction values come back in the
							// handler's "direction" extra.
							msg.what = 2;
							msg.arg1 = 2;
							handler.sendMessage(msg);
						}
					}else if(0 == firstVisibleItem){//如果首个元素的下标为0，说明滚到页面的最顶部
						LogUtils.e("EventSearchList Idle. Head");
						MultiView.LocalHandler handler = ((AppController)getApplication()).getMultiViewLocalHandler();
						if(handler != null)
						{		
							//send to Multiview			
							Message msg = new Message();
							msg.what = 2;
							msg.arg1 = 1;
							handler.sendMessage(msg);					
						}
					}
				}
				else
				{
					LogUtils.e("EventSearchList not IDLE. ");
				}
			}

			@Override
			public void onScroll(AbsListView view, int pFirstVisibleItem,
					int pVisibleItemCount, int pTotalItemCount) {
				firstVisibleItem = pFirstVisibleItem;
				visibleItemCount = pVisibleItemCount;
				totalItemCount = pTotalItemCount;
			}
		});
    }
    
    /**
     * Rebuilds the adapter over listItem each time it is called, so rows added before the call
     * appear. Only "DataExisted" adds rows here.
     */
    protected void fillData() {
	
        if("DataExisted".equalsIgnoreCase(eventsearch_searchId))
        {
        	Bundle extras = getIntent().getExtras();

        	// The serialized EFTimeZone is used only when no "eventsearch_timezone" name is given.
        	EFTimeZone ert = (EFTimeZone)extras.getSerializable("timezone");	
        	
			//get listView data
			int eventsearchdatacount = extras.getInt("eventsearchdatacount");	
			
			long[] eventsearch_st_arrays = extras.getLongArray("eventsearch_st_arrays");
						
			int[] eventsearch_cam_arrays = extras.getIntArray("eventsearch_cam_arrays");
			
			int[] eventsearch_atype_arrays = extras.getIntArray("eventsearch_type_arrays");
			
			String timezone = extras.getString("eventsearch_timezone");
			
			LogUtils.d("### eventsearchdatacount="+eventsearchdatacount);
			
			if((eventsearch_st_arrays != null) && (eventsearch_cam_arrays != null) && (eventsearch_atype_arrays != null))
			{
				
				LogUtils.d("### eventsearch_st_arrays length="+eventsearch_st_arrays.length+", eventsearchdatacount="+eventsearchdatacount);
			
				// The loop runs to the count extra, not to the array length, so each array must
				// hold at least that many entries.
				for(int i=0; i<eventsearchdatacount;i++)
				{			
					
					String string_time = null;
					long longtime = eventsearch_st_arrays[i];
					if(timezone != null)
					{
						// A named zone is resolved through java.util.TimeZone, and its ID is
						// passed to the formatter as a string.
						string_time = EFTimeZone.systemXMSTimeSecToString(longtime, java.util.TimeZone.getTimeZone(timezone).getID());
					}
					else
					{
						string_time = ert.TimeSecToString(longtime);
					}
					
					int intCam = eventsearch_cam_arrays[i];
					int type = eventsearch_atype_arrays[i];
						
					HashMap<String, Object> map = new HashMap<String, Object>();
					
					// The camera index counts from zero and is shown from one: cam 0 at a
					// formatted time t becomes "CH1 t".
					String s1 = "CH"+(intCam+1)+" "+string_time;
					// Type 1 maps to es_alarm, 4 to es_motion and 8 to es_videoloss; any other
					// value falls back to es_motion.
					if(type == 1)
					{
						map.put("EventSearchItemImage", R.drawable.es_alarm);
					}
					else if(type == 4)
					{
						map.put("EventSearchItemImage", R.drawable.es_motion);
					}
					else if(type == 8)
					{
						map.put("EventSearchItemImage", R.drawable.es_videoloss);
					}
					else
					{
						map.put("EventSearchItemImage", R.drawable.es_motion);
					}
					
					map.put("EventSearchItemTitle", s1);
					map.put("EventSearchItemId", new Integer(i));
					map.put("EventSearchItemCam", new Integer(intCam));
					map.put("EventSearchItemStartTime", new Long(eventsearch_st_arrays[i]));
					
					listItem.add(map);
				}
			}
			else
			{
				LogUtils.d("### eventsearch_st_arrays/eventsearch_cam_arrays/eventsearch_type_arrays are null !!! ");
			}
			
			hideProgressBar();
	        		
	      }
        
        // Only the image and title keys are bound to views; the id, camera and start time stay in
        // the map for the click listener.
        listItemAdapter = new SimpleAdapter(this, listItem,R.layout.eventsearch_item_contain,
        		new String[] {"EventSearchItemImage", "EventSearchItemTitle"}, 
        		new int[] {R.id.EventSearchItemImage,R.id.EventSearchItemTitle});
  
        mEventSearchListView.setAdapter(listItemAdapter);        
    }

	public void showProgressBar(){
		LogUtils.d(TAG,"Show ProgressBar");
		ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.evsl_progressbar);
		// The bar becomes visible only from INVISIBLE, so a bar set to GONE stays hidden.
		if((mProgressBar != null) && (mProgressBar.getVisibility() == View.INVISIBLE))
		{
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideProgressBar(){
		LogUtils.i(TAG, "Hide ProgressBar");
		ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.evsl_progressbar);
		// The bar is hidden only when it is VISIBLE, and it is set to INVISIBLE rather than GONE,
		// so showProgressBar can show it again.
		if((mProgressBar != null) &&(mProgressBar.getVisibility() == View.VISIBLE))
		{
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private EventSearchListHandler eventSearchListHandler = null;
	public final class EventSearchListHandler extends Handler{


        @Override
        public void handleMessage(Message msg) {
        	
            super.handleMessage(msg);
            
            // what 0 carries a result batch with the same keys fillData reads, plus "direction".
            if (msg.what == 0){
            	
        		hideProgressBar();
        		
            	String messageText=msg.getData().getString("text1");
            	LogUtils.d(TAG, "EventSearchListHandler Show message: " + messageText);	

    			//get listView data
				Bundle extras = msg.getData();
				EFTimeZone ert = (EFTimeZone)extras.getSerializable("timezone");				
				int eventsearchdatacount = extras.getInt("eventsearchdatacount");
				
				long[] eventsearch_st_arrays = extras.getLongArray("eventsearch_st_arrays");
							
				int[] eventsearch_cam_arrays = extras.getIntArray("eventsearch_cam_arrays");
				
				int[] eventsearch_atype_arrays = extras.getIntArray("eventsearch_type_arrays");

				String timezone = extras.getString("eventsearch_timezone");
				
				int direction = extras.getInt("direction");
				
				LogUtils.d("### eventsearchdatacount="+eventsearchdatacount);
				
				if((eventsearch_st_arrays != null) && (eventsearch_cam_arrays != null) && (eventsearch_atype_arrays != null))
				{
					LogUtils.d("### eventsearch_st_arrays length="+eventsearch_st_arrays.length+", eventsearchdatacount="+eventsearchdatacount);
				
					// Direction 1 appends the batch below the existing rows, in batch order.
					if(direction == 1)
					{
						for(int i=0; i<eventsearchdatacount; i++)
						{

							String string_time = null;
							long longtime = eventsearch_st_arrays[i];
							if(timezone != null)
							{
								string_time = EFTimeZone.systemXMSTimeSecToString(longtime, java.util.TimeZone.getTimeZone(timezone).getID());
							}
							else
							{
								string_time = ert.TimeSecToString(longtime);
							}

							int intCam = eventsearch_cam_arrays[i];
							int type = eventsearch_atype_arrays[i];
							
							HashMap<String, Object> map = new HashMap<String, Object>();
							
							String s1 = "CH"+(intCam+1)+" "+string_time;
							if(type == 1)
							{
								map.put("EventSearchItemImage", R.drawable.es_alarm);
							}
							else if(type == 4)
							{
								map.put("EventSearchItemImage", R.drawable.es_motion);
							}
							else if(type == 8)
							{
								map.put("EventSearchItemImage", R.drawable.es_videoloss);
							}
							else
							{
								map.put("EventSearchItemImage", R.drawable.es_motion);
							}
							
							map.put("EventSearchItemTitle", s1);

							map.put("EventSearchItemId", new Integer(i));
				         	map.put("EventSearchItemCam", new Integer(intCam));
				         	map.put("EventSearchItemStartTime", new Long(eventsearch_st_arrays[i]));
				         	LogUtils.d("EventSearchItemStartTime = "+eventsearch_st_arrays[i]);					         	

							listItem.add(map);
						}
					}
					else
					{
						// Other directions insert each row at index 0, walking the batch backwards
						// so the batch keeps its order above the old rows. For batch [a, b, c],
						// inserting c, then b, then a gives a, b, c followed by the earlier rows.
						for(int i=eventsearchdatacount-1; i>=0; i--)
						{
							
							String string_time = null;
							long longtime = eventsearch_st_arrays[i];
							if(timezone != null)
							{
								string_time = EFTimeZone.systemXMSTimeSecToString(longtime, java.util.TimeZone.getTimeZone(timezone).getID());
							}
							else
							{
								string_time = ert.TimeSecToString(longtime);
							}

							int intCam = eventsearch_cam_arrays[i];
							int type = eventsearch_atype_arrays[i];
							
							HashMap<String, Object> map = new HashMap<String, Object>();
							
							String s1 = "CH"+(intCam+1)+" "+string_time;
							if(type == 1)
							{
								map.put("EventSearchItemImage", R.drawable.es_alarm);
							}
							else if(type == 4)
							{
								map.put("EventSearchItemImage", R.drawable.es_motion);
							}
							else if(type == 8)
							{
								map.put("EventSearchItemImage", R.drawable.es_videoloss);
							}
							else
							{
								map.put("EventSearchItemImage", R.drawable.es_motion);
							}
							
							map.put("EventSearchItemTitle", s1);
							
							map.put("EventSearchItemId", new Integer(i));
				         	map.put("EventSearchItemCam", new Integer(intCam));
				         	map.put("EventSearchItemStartTime", new Long(eventsearch_st_arrays[i]));
				         	LogUtils.d("EventSearchItemStartTime = "+eventsearch_st_arrays[i]);	

							listItem.add(0, map);
						}
					}
					
			        // The list view is set in findView during onCreate, and the adapter already
			        // exists by then because fillData runs right after it.
			        if(mEventSearchListView != null)
			        {
			        	listItemAdapter.notifyDataSetChanged();
			        }
				}
            }
            else if(msg.what == MultiView.EVENTLIST_DEL_LOG)
            {
            	// When arg2 is zero or negative nothing is removed and the adapter is not
            	// notified.
            	if(msg.arg2 > 0)
            	{
					// Rows arg1..arg2-1 go; each removal shifts the next one to arg1.
					for(int i=msg.arg1; i<msg.arg2; i++)
					{
						// Example: arg1 2 and arg2 5 remove three rows, each time at index 2.
						listItem.remove(msg.arg1);
					}
			        if(mEventSearchListView != null)
			        {
			        	listItemAdapter.notifyDataSetChanged();
			        }
            	}
            }
        }
	}
	
    /**
     * Registered without a Handler, so onReceive runs on the main thread, as the handler does, and
     * both mutate listItem there.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
			Bundle extras = intent.getExtras();
            // A broadcast with no extras only hides the progress bar, which serves as an end
            // signal that adds no row.
            if (extras != null) {
            	
            	//limit to max list
            	if(listItem.size() >= MAX_SEARCH_COUNT)
            		return;            	
            	
            	String string_searchid = extras.getString("eventsearch_searchId");
            	EFTimeZone ert = (EFTimeZone)extras.getSerializable("timezone"); 
            	
            	// Broadcasts from a different search are ignored, so two lists never mix rows.
            	if(!string_searchid.equals(eventsearch_searchId))
            		return;
            	
            	// Unlike the batch paths, the time arrives as a formatted string, and the stored
            	// start time is parsed back from it by StringToTimeSec.
            	String string_time = extras.getString("eventsearch_st");
                int intCam = extras.getInt("eventsearch_cam");
                int type = extras.getInt("eventsearch_type");
                int line = extras.getInt("eventsearch_pos");
                    
            	HashMap<String, Object> map = new HashMap<String, Object>();
            	
            	String s1 = "CH"+(intCam+1)+" "+string_time;
            	if(type == 1)
            	{
		            	map.put("EventSearchItemImage", R.drawable.es_alarm);
            	}
            	else if(type == 4)
            	{
		            	map.put("EventSearchItemImage", R.drawable.es_motion);
            	}
            	else if(type == 8)
            	{
		            	map.put("EventSearchItemImage", R.drawable.es_videoloss);
            	}
            	else
            	{
		            	map.put("EventSearchItemImage", R.drawable.es_motion);
            	}
            	
                map.put("EventSearchItemTitle", s1);
                
                // The row id comes from the sender's "eventsearch_pos" extra, not from the list
                // size.
                map.put("EventSearchItemId", new Integer(line));
	         	map.put("EventSearchItemCam", new Integer(intCam));
	         	map.put("EventSearchItemStartTime", new Long(ert.StringToTimeSec(string_time)));
	         	

				listItem.add(map);
            	
				// fillData is called again only to rebuild the adapter, so the new row shows.
				fillData();
            } else {
            	hideProgressBar();
            }
        }
    };
	
}
