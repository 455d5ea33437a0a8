/*
 * Shows the driver's scheduled operations as a list that loads a page at a time from
 * dS.getScheduledOperations, turning each JSON row into a HistoryItem with Gson. The page and
 * loadingItems fields are shared by the scroll listener, onResume and the request callbacks.
 * Scrolling down to the last row asks for the next page, and coming back to the top reloads from
 * page 0, as each resume does. Only one request runs at a time, and a tapped row opens
 * HistoryDetailActivity with that item.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;

import java.util.ArrayList;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledActivity extends DriverFragmentActivity {
	
	@Inject.Content
	public ListView list;
	
	@Inject.Content
	public TextView emptyList;
	
	protected Menu actionbar;
	protected Sidebar sidebar;
	
	/**
	 * Number of the next page to request; it rises by one only after a page parses, and a reload
	 * puts it back to 0.
	 */
	protected int page = 0;
	/**
	 * True from the moment a request is sent until its result or error arrives; while true,
	 * getHistoryItems returns at once, so repeated scroll events send only one request.
	 */
	protected boolean loadingItems = false;
	
	protected ArrayAdapter<HistoryItem> adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        
        // Backing list of the adapter: adapter.add and adapter.clear change it, and getView reads
        // rows from it by position.
        final ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        
        adapter = new ArrayAdapter<HistoryItem>(this, R.layout.history_item, R.id.history_item_title, items) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View view = super.getView(position, convertView, parent);
        		TextView title = (TextView)view.findViewById(R.id.history_item_title);
        		TextView subtitle = (TextView)view.findViewById(R.id.history_item_subtitle);
        		ImageView image = (ImageView)view.findViewById(R.id.history_item_image);
        		
        		HistoryItem item = items.get(position);
        		title.setText(item.getPlaceFrom().getStreet());
        		int typeDrawable;
        		// The subtitle depends on the row type: scheduled rows show the execution time,
        		// while corporate and all other rows show the creation date, each with its own
        		// icon.
        		switch(item.getType()) {
					case CORPORATE:
						typeDrawable = R.drawable.ic_history_corporate;
						subtitle.setText(item.getCreatedDate());
						break;
        		
					case SCHEDULED:
						typeDrawable = R.drawable.ic_history_scheduled;
						subtitle.setText(item.getExecutionTime());
						break;
						
					default:
						subtitle.setText(item.getCreatedDate());
						typeDrawable = R.drawable.ic_history_regular;
						break;
        		}
        		image.setImageResource(typeDrawable);
        		
				return view;
        	}
        };
        list.setAdapter(adapter);
        
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
        	public int lastFirstVisibleItem;
        	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Scrolling down (the first visible index grew) with the last row on screen asks
				// for the next page; for example, with 10 rows, first visible 6 and 4 visible, 6 +
				// 4 >= 10 triggers a fetch.
				if (lastFirstVisibleItem < firstVisibleItem) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						getHistoryItems();
					}
	            }
	            
	            // Being at the top without moving down reloads from page 0; page 1 means only the
	            // first page has loaded, so no reload is sent then. Because lastFirstVisibleItem
	            // starts at 0, the first scroll event at the top also takes this branch.
	            if (lastFirstVisibleItem >= firstVisibleItem) {
					if (firstVisibleItem == 0) {
						if (page != 1) {
							reloadHistoryItems();
						}
					}
				}
				lastFirstVisibleItem = firstVisibleItem;
			}
		});
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HistoryItem item = adapter.getItem(position);
				Intent intent = new Intent(ScheduledActivity.this, HistoryDetailActivity.class);
				intent.putExtra("historyItem", item);
				startActivity(intent);
			}
        	
        });
        
        sidebar = getSidebar();
    }
    
    protected void reloadHistoryItems() {
    	// Page 0 is always fetched into an empty list, so rows and page count stay in step. While
    	// another page is on its way, page 0 is asked for once that answer comes.
    	adapter.clear();
    	page = 0;
    	
    	getHistoryItems();
    }
    
    protected void getHistoryItems() {
    	
    	if (loadingItems) return;
    	
    	showSpinner();
    	loadingItems = true;
    	// Page number this request was sent for; stale() compares it with page when the answer
    	// comes back.
    	final int requested = page;
    	
    	dS.getScheduledOperations(String.valueOf(page), new Async.Observer<JSONObject>() {
			
			/** Drops an answer that a reload made stale, and asks for page 0 instead. */
			private boolean stale() {
				// Example: page 2 is in flight and a reload sets page to 0, but its own fetch
				// returns early because loadingItems is still true. When the page 2 answer
				// arrives, 2 != 0, so it is dropped and page 0 is requested.
				if (requested == page) return false;
				loadingItems = false;
				getHistoryItems();
				return true;
			}
			
			@Override
			public void onResult(JSONObject result) {
				if (stale()) return;
				// Parse the JSON and add items
				try {
					JSONArray rows = result.getJSONArray("rows");
					for (int i=0; i <= rows.length()-1; i++) {
						JSONObject row = (JSONObject)rows.get(i);
						adapter.add(new Gson().fromJson(row.toString(), HistoryItem.class));
					}
					// The empty-list text shows only while the adapter holds no rows; the error
					// paths below set it the same way.
					emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
					loadingItems = false;
					// The page counter moves only here, so after a JSON error the same page is
					// asked for again on the next scroll.
					page++;
				} catch (JSONException e) {
					emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
					loadingItems = false;
					e.printStackTrace();
				}
				hideSpinner();
			}
			
			@Override
			public void onError(Throwable error) {
				if (stale()) return;
				emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				Log.i("RESULT", "NOK");
				loadingItems = false;
				hideSpinner();
			}
		});
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        actionbar = menu;
        
        // The GPS and connection status items are hidden on this screen before the base class
        // handles the menu.
        actionbar.findItem(R.id.actionbar_gps).setVisible(false);
        actionbar.findItem(R.id.actionbar_connection).setVisible(false);
        
        boolean res = super.onCreateOptionsMenu(menu);
        
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        
	    return res;
	}
    
	@Override
	public void onBackPressed() {
		// Back first closes an open sidebar and leaves the screen only when the sidebar is already
		// hidden.
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every return to the screen rebuilds the list from page 0 instead of keeping the rows
		// loaded before.
		reloadHistoryItems();
		
	}
}
