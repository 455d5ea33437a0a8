/*
 * Shows the driver's pending operations in two tabs, regular and scheduled, each with its own
 * adapter, page counter and loading flag that work the same way. onResume clears both lists and
 * reloads from page 0; scrolling down to the last row asks for the next page, and tapping a row
 * opens HistoryDetailActivity with that item. Each request captures the page it asked for, and an
 * answer whose page no longer matches, because a reload reset the counter meanwhile, is dropped
 * and page 0 is requested in its place. Only one request per tab is in flight at a time.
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
import android.widget.TabHost;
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

public class AvailableTripsActivity extends DriverFragmentActivity {
	
	public static int RESEND_TRIP_RESULT_CODE   = 1000;
	
	@Inject.Content
	public ListView list;
	@Inject.Content
	public ListView listScheduled;
	@Inject.Content
	public TextView emptyList;
	@Inject.Content
	public TextView emptyListScheduled;
	
	private TabHost tabhost;
	/**
	 * Index of the next page to request for the regular tab; it rises by one only after a page
	 * parses.
	 */
	protected int page    = 0;
	/**
	 * True while a regular-tab request is in flight; getHistoryItems returns early while it is
	 * set.
	 */
	protected boolean loadingItems = false;
	protected int pageScheduled    = 0;
	protected boolean loadingItemsScheduled = false;
	protected ArrayAdapter<HistoryItem> adapter;
	protected ArrayAdapter<HistoryItem> adapterScheduled;
	protected Sidebar sidebar;
	protected Menu   actionbar;	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Assigned before super.onCreate so the inherited onCreate already sees the new value.
    	GO_TO_SPLASH_ON_RESTART = false;
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.available_trips);
        
        tabhost = (TabHost) findViewById(R.id.tabhost);
        // setup must run before addTab on a TabHost taken from the layout rather than hosted by a
        // TabActivity.
        tabhost.setup();

        TabHost.TabSpec tabspec1 = tabhost.newTabSpec("Tab1");
        tabspec1.setIndicator(getString(R.string.regular).toUpperCase());
        tabspec1.setContent(R.id.tab1);
        tabhost.addTab(tabspec1);
        tabhost.setup();

        TabHost.TabSpec tabspec2 = tabhost.newTabSpec("Tab2");
        tabspec2.setIndicator(getString(R.string.scheduled).toUpperCase());
        tabspec2.setContent(R.id.tab2);
        
        tabhost.addTab(tabspec2);
        
        adapter = defineArrayAdapter();
        adapterScheduled = defineArrayAdapter();
        
        list.setAdapter(adapter); 
        listScheduled.setAdapter(adapterScheduled);
        
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
        	public int lastFirstVisibleItem;
        	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads more only when scrolling down and the last row is on screen: with 20 rows,
				// first visible 12 and 8 visible, 12 + 8 reaches 20 and the next page is asked
				// for. lastFirstVisibleItem starts at 0, so a callback at the top never loads.
				if (((lastFirstVisibleItem < firstVisibleItem)) && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
				    AvailableTripsActivity.this.getHistoryItems();
				}
				if (lastFirstVisibleItem >= firstVisibleItem) {
	        	    if (firstVisibleItem == 0 && AvailableTripsActivity.this.page != 1) {
	        	    	
	        	    }
				}
				lastFirstVisibleItem = firstVisibleItem;
			}
		});
        
        listScheduled.setOnScrollListener(new AbsListView.OnScrollListener() {
        	public int lastFirstVisibleItemScheduled;
        	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Same rule as the regular list, tracked with its own last-first-visible counter.
				if (((lastFirstVisibleItemScheduled < firstVisibleItem)) && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
				    AvailableTripsActivity.this.getHistoryItemsScheduled();
				}
				if (lastFirstVisibleItemScheduled >= firstVisibleItem) {
	        	    if (firstVisibleItem == 0 && AvailableTripsActivity.this.pageScheduled != 1) {
	        	    	
	        	    }
				}
				lastFirstVisibleItemScheduled = firstVisibleItem;
			}
		});
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's HistoryItem travels as an intent extra, so it must stay a type
                // putExtra accepts.
                HistoryItem item = adapter.getItem(position);
				Intent i = new Intent(AvailableTripsActivity.this, HistoryDetailActivity.class);
				i.putExtra("historyItem", item);
	            startActivity(i);
            }
        });
        
        listScheduled.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryItem item = adapterScheduled.getItem(position);
				Intent i = new Intent(AvailableTripsActivity.this, HistoryDetailActivity.class);
				i.putExtra("historyItem", item);
	            startActivity(i);
            }
        });
        
        sidebar = getSidebar();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		reloadHistoryItems();
		reloadHistoryItemsScheduled();
	}
	
	/**
	 * Each call creates its own backing list, so the two tabs never share rows.
	 */
	protected ArrayAdapter<HistoryItem> defineArrayAdapter(){

		final ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        return new ArrayAdapter<HistoryItem>(this, R.layout.history_item, R.id.history_item_title, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView title    = (TextView) view.findViewById(R.id.history_item_title);
				TextView subtitle = (TextView) view.findViewById(R.id.history_item_subtitle);
				ImageView image   = (ImageView) view.findViewById(R.id.history_item_image);

				// items is the list handed to the ArrayAdapter constructor, which adds and clears
				// through it, so position indexes the same rows the adapter holds.
				HistoryItem item = items.get(position);
				title.setText(item.getPlaceFrom().getStreet());
				subtitle.setText(item.getCreatedDate());

				int typeDrawable;

				// Corporate and scheduled trips get their own icons; any other type falls back to
				// the regular icon.
				switch (item.getType()) {
					case CORPORATE:
						typeDrawable = R.drawable.ic_history_corporate;
						break;
					case SCHEDULED:
						typeDrawable = R.drawable.ic_history_scheduled;
						break;
					default:
						typeDrawable = R.drawable.ic_history_regular;
						break;
				}
				
				image.setImageResource(typeDrawable);
				
				return view;
			}
		};
	}
	
	protected void reloadHistoryItems() {
		adapter.clear();
		page = 0;
		// If a load is still in flight, getHistoryItems returns without making a new request, and
		// page 0 is asked for once that load's answer comes.
		getHistoryItems();
	}
	
	protected void reloadHistoryItemsScheduled() {
		adapterScheduled.clear();
		// Resets the scheduled tab the same way; an in-flight scheduled load is replaced by a
		// page-0 request once its answer comes.
		pageScheduled = 0;
		getHistoryItemsScheduled();
	}
	
	protected void getHistoryItems() {
		if (loadingItems)
			return;
		showSpinner();
		loadingItems = true;
		// Captured so the answer can be matched against page when it arrives.
		final int requested = page;
		
		dS.getPendingOperations(String.valueOf(page), new Async.Observer<JSONObject>() {
			/** Drops an answer that a reload made stale, and asks for page 0 instead. */
			private boolean stale() {
				// Example: a request for page 2 is in flight and onResume resets page to 0; the
				// answer comes with requested 2, so it is ignored, the flag is cleared and page 0
				// is fetched. If the reset happens while page 0 itself is in flight, requested
				// equals page and that answer fills the cleared list.
				if (requested == page) return false;
				loadingItems = false;
				getHistoryItems();
				return true;
			}

			@Override
			public void onResult(JSONObject result){
				if (stale()) return;
				try {
	
					JSONArray data = result.getJSONArray("rows");
					// Rows are appended to what earlier pages added; an empty rows array adds
					// nothing but still advances page.
					for (int i=0; i<=data.length()-1; i++){
						JSONObject entry = (JSONObject) data.get(i);
						adapter.add(new Gson().fromJson(entry.toString(), HistoryItem.class));
					}
					// Visibility follows the rows of every page loaded.
					emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
					loadingItems = false;
					page++;
				} catch (JSONException e) {
					// A missing or malformed rows array leaves page unchanged, so the next scroll
					// retries the same page.
					emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
					loadingItems = false;
					e.printStackTrace();
				}
				hideSpinner();
				
			}

			@Override
			public void onError(Throwable error) {
				// Errors also leave page unchanged; clearing the flag lets a later scroll retry.
				if (stale()) return;
				emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				Log.i("RESULT","NOK");
				loadingItems = false;
				hideSpinner();
			}
			
		});
	}
	
	protected void getHistoryItemsScheduled() {
		if (loadingItemsScheduled)
			return;
		showSpinner();
		loadingItemsScheduled = true;
		final int requested = pageScheduled;
		
		dS.getPendingScheduledOperations(String.valueOf(pageScheduled), new Async.Observer<JSONObject>() {
			/** Drops an answer that a reload made stale, and asks for page 0 instead. */
			private boolean stale() {
				if (requested == pageScheduled) return false;
				loadingItemsScheduled = false;
				getHistoryItemsScheduled();
				return true;
			}

			@Override
			public void onResult(JSONObject result){
				if (stale()) return;
				try {
	
					JSONArray data = result.getJSONArray("rows");
					for (int i=0; i<=data.length()-1; i++){
						JSONObject entry = (JSONObject) data.get(i);
						adapterScheduled.add(new Gson().fromJson(entry.toString(), HistoryItem.class));
					}
					emptyListScheduled.setVisibility(adapterScheduled.getCount() > 0 ? View.GONE : View.VISIBLE);
					loadingItemsScheduled = false;
					pageScheduled++;
				} catch (JSONException e) {
					emptyListScheduled.setVisibility(adapterScheduled.getCount() > 0 ? View.GONE : View.VISIBLE);
					loadingItemsScheduled = false;
					e.printStackTrace();
				}
				hideSpinner();
				
			}

			@Override
			public void onError(Throwable error) {
				if (stale()) return;
				emptyListScheduled.setVisibility(adapterScheduled.getCount() > 0 ? View.GONE : View.VISIBLE);
				Log.i("RESULT","NOK");
				loadingItemsScheduled = false;
				hideSpinner();
			}
			
		});
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);

		actionbar = menu;

		// Hide the status info for this view
		actionbar.findItem(R.id.actionbar_gps).setVisible(false);				
		actionbar.findItem(R.id.actionbar_connection).setVisible(false);
		
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

		return res;
	}
    
    @Override
    public void onBackPressed() {
    	// Hide sidebar on back, if visible
    	if (sidebar.isVisible()) {
    		sidebar.hide();
    	} else {
    		super.onBackPressed();
    	}    	
    }
}
