/*
 * Pages a ViewPager through grids of tiles, each with a thumbnail and title, where a tap opens the
 * tile's detail URL. updatePages parses Content JSON and appends its Pages, and instantiateItem
 * builds each page's GridLayout from that page's LayoutStyle, adding a cell per Page. When the
 * last loaded page is built and the server reports more, the fragment is asked for the next one.
 * Cell sizes are fixed after the first grid lays out, when fillview sets the shared params, and
 * gridLayoutParams then gives each cell its spans. Thumbnails load on a shared three-thread pool,
 * are cached on the Page and are applied only if the ImageView's tag still matches.
 */
package com.ralnozo.android.DDML.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SlideGridAdapter extends PagerAdapter {
	private MainActivity activity;
	private CustomFragment fragment;
	public String currentPath;
	private LayoutInflater inflater;
	/**
	 * Static, so all adapter instances share it; at most three thumbnail downloads run at once.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	
	/**
	 * Null until the first fillview runs; volatile because download threads poll it, and once set
	 * addGridView switches from provisional sizes to span-based params.
	 */
	private volatile GridLayout.LayoutParams params;
	private int screenWidth, screenHeight;
	/**
	 * Static, so every init writes 3 and 2 over the values used by all instances.
	 */
	private static int numOfRow, numOfColumn;
	
	/**
	 * TITLE_ARRAY, IMG_ARRAY and URL_ARRAY are parallel: one index gives a sample tile's title,
	 * image and detail URL.
	 */
	private final String[] TITLE_ARRAY = new String[] { "Demo Gas", "Home", "Auto", "Food", "Design", "Technology"};
	private final String[] IMG_ARRAY = new String[] {
			"http://storage.demo-cdn.example/cms-files/901/2/Thumbnail/item-1-360.jpg",
			"http://storage.demo-cdn.example/cms-files/696/2/Logo/item-2-360.jpg",
			"http://storage.demo-cdn.example/cms-files/704/2/Logo/item-3-360.jpg",
			"http://storage.demo-cdn.example/cms-files/712/2/Logo/item-4-360.jpg", 
			"http://storage.demo-cdn.example/cms-files/720/2/Logo/item-5-360.jpg", 
			"http://storage.demo-cdn.example/cms-files/736/2/Logo/item-6-360.jpg"};
	private final String[] URL_ARRAY = new String[] { 
			"http://v3.demo-portal.example/en-US", 
			"http://webapp.demo-portal.example/en-US/Merchant/Details/2696",
			"http://webapp.demo-portal.example/en-US/Merchant/Details/2704", 
			"http://webapp.demo-portal.example/en-US/Merchant/Details/2712", 
			"http://webapp.demo-portal.example/en-US/Merchant/Details/2720",
			"http://webapp.demo-portal.example/en-US/Merchant/Details/2736" };

	private Content pagesContent;
	private ArrayList<Pages> pageListDemo;
	private ArrayList<Pages> pageList;
	/**
	 * Subtracted from screen height before dividing by three rows for provisional cells; example:
	 * a 1280 px screen gives (1280 - 150) / 3 = 376 px.
	 */
	private int height = 150;

	public int totalPage = 0;
	public int currentPage = 0;
	public String pageTitle;
	public String pageMessage = "";

	DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.no_image)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	
	public SlideGridAdapter(MainActivity activity, CustomFragment fragment){
		this.activity = activity;
		this.fragment = fragment;
		
		init();
	}

	public SlideGridAdapter(MainActivity activity, CustomFragment fragment, String json, String path){
		this.activity = activity;
		this.fragment = fragment;
		
		init();
		// Set before updatePages so later next-page requests can pass it to the fragment.
		this.currentPath = path;
		updatePages(json);
	}
	
	private void init(){
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Below HONEYCOMB_MR2 the older Display getWidth/getHeight calls are used; later levels
		// use getSize.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		} else {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		
		numOfRow = 3;
		numOfColumn = 2;
		
		if(MainActivity.demoGrid)
			initDemo();
	}
	
	/**
	 * Builds one Pages holding numOfRow * numOfColumn = 6 sample tiles, cycling the arrays with i
	 * % 6.
	 */
	private void initDemo(){
		pageListDemo = new ArrayList<SlideGridAdapter.Pages>();
		Pages page = new Pages();

		Page p = null;
		int total = numOfRow * numOfColumn;
		for (int i = 0; i < total; i++) {
			p = new Page();

			p.Title = TITLE_ARRAY[i % 6];
			p.ImgUrl = IMG_ARRAY[i % 6];
			p.DetailUrl = URL_ARRAY[i % 6];
			
			if(page.Page == null) page.Page = new ArrayList<SlideGridAdapter.Page>();
			page.Page.add(p);
		}
		
		pageListDemo.add(page);
	}
	
	/**
	 * A null parse leaves all state unchanged. The first call takes the parsed list itself and
	 * later calls append to it, so pager positions follow request order; totalPage and pageTitle
	 * always take the latest reply's values.
	 */
	public void updatePages(String json){
		Gson gson = new Gson();
		Content parsed = gson.fromJson(json, Content.class);
		if(parsed == null)
			return;
		pagesContent = parsed;
		
		if(this.pageList == null){
			if(pagesContent != null)
				this.pageList = pagesContent.Pages;
		}
		else
			this.pageList.addAll(pagesContent.Pages);
		
		totalPage = pagesContent.TotalPageCount;
		pageTitle = pagesContent.Title;
	}

	@Override
	public int getCount() {
		// Five positions are reported while no pages have been loaded.
		return pageList != null ? pageList.size() : 5;
	}
	
	@Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final View view = inflater.inflate(R.layout.grid_layout, null);
		final GridLayout gridLayout = (GridLayout) view.findViewById(R.id.six_pack_grid);
		final TextView noContentMessage = (TextView) view.findViewById(R.id.no_content_message);
        // A TotalPageCount of zero or less shows the message view instead of the grid.
        if(pagesContent.TotalPageCount > 0){
        	gridLayout.setVisibility(View.VISIBLE);
        	noContentMessage.setVisibility(TextView.GONE);
        	
        	gridLayout.setRowCount(numOfRow);
    		gridLayout.setColumnCount(numOfColumn);

        	if(pageList != null){
        		Pages p = pageList.get(position);
        		// LayoutStyle is "columns x rows"; example: "2x3" gives 2 columns and 3 rows,
        		// replacing the 3 x 2 default set just above.
        		String[] dimensions = p.LayoutStyle.split("x");
        		
        		int colspan = Integer.parseInt(dimensions[0]);
        		int rowspan = Integer.parseInt(dimensions[1]);
        		
        		gridLayout.setRowCount(rowspan);
        		gridLayout.setColumnCount(colspan);
        		int total = p.Page.size();
        		for (int i = 0; i < total; i++) {
                	addGridView(gridLayout, position, i, p.Page.get(i));
                }
        		
        		Log.d("instantiateItem", "position: " + (position + 1) + "/" + pageList.size());
        		// Prefetch: with 2 pages loaded and TotalPageCount 5, building position 1 requests
        		// page index 2 from the fragment.
        		if(position == pageList.size() - 1 && position < pagesContent.TotalPageCount - 1){
        			Log.d("instantiateItem", "get new layout");
        			fragment.getGridLayout(currentPath, fragment.currentNodeId, fragment.currentTypeName, position + 1, false);
        		}
        	}
        	else{
        
	        	// Without pageList, even positions show sample tiles 0–3 and odd positions show
	        	// tiles 5, 4, 3, 2 in that order.
	        	if(position % 2 == 0){
		        	for (int i = 0; i < 4; i++)
		                addGridView(gridLayout, position, i, pageListDemo.get(0).Page.get(i));
	        	}
	        	else{
	        		for (int i = 5; i > 1; i--)
		                addGridView(gridLayout, position, i, pageListDemo.get(0).Page.get(i));
	        	}
        	}
	    	
	    	// Wait until layout to call fillview(gridLayout, position);
	        if (params == null) {
	            ViewTreeObserver vto = gridLayout.getViewTreeObserver();
	            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	                // Runs after measurement, so the grid's width and height are real; the
	                // listener then removes itself so it fires once, and the page fades in over
	                // one second.
	                public void onGlobalLayout() {
	                	fillview(gridLayout, position);
	                	ViewTreeObserver obs = gridLayout.getViewTreeObserver();
	                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    				    obs.removeGlobalOnLayoutListener(this);
	    				} else {
	    				    obs.removeOnGlobalLayoutListener(this);
	    				}

	                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			    	    animation.setDuration(1000);
			    	    view.startAnimation(animation);
	                }
	            });
	            
	        }
        }
        else{
        	gridLayout.setVisibility(View.GONE);
        	noContentMessage.setVisibility(TextView.VISIBLE);
        	if(pagesContent != null && pagesContent.Message != null){
        		noContentMessage.setText(pagesContent.Message);
        	}
        	else{
        		noContentMessage.setText("");
        	}
        }
		
		((ViewPager) container).addView(view);
		return view;
	}

	/**
	 * Example: a 720 px wide grid with 2 columns gives 360 px cells. The result is stored in the
	 * shared params, so it also sizes cells on pages built later.
	 */
	private void fillview(GridLayout gl, int page) {
		/* Use the dimensions of the GridLayout and Row/Col count to calculate Layout params */
		int idealChildWidth = gl.getWidth()/gl.getColumnCount();
		int idealChildHeight = gl.getHeight()/gl.getRowCount();
		params = new GridLayout.LayoutParams();
	    params.height = idealChildHeight;
	    params.width = idealChildWidth;
	 
	    /* Apply the layout attributes to all views currently in the GridLayout */
	    for(int pos = 0; pos < gl.getChildCount(); pos++ ){
	        View item = gl.getChildAt(pos);
	        item.setLayoutParams(gridLayoutParams(page, pos));
	    }
	}
	
	/**
	 * Copies the base size from params, so it must run only after fillview has set it. pos is the
	 * child index and must be within that page's Page list.
	 */
	private GridLayout.LayoutParams gridLayoutParams(int page, int pos){
		GridLayout.LayoutParams _params = new GridLayout.LayoutParams();
	    _params.height = params.height;
	    _params.width = params.width;
	    
	    if(pageList == null){

	        // Sample spans: page 0 widens child 1 to two rows and child 3 to two columns; page 1
	        // does the same to children 0 and 3; other pages give child 1 two rows and child 0 two
	        // columns.
	        if(page == 0){
	        	if(pos == 1) {
	        		_params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
	        	}
	            if(pos == 3) {
	            	_params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
	    		}
	        }
	        else if(page == 1){
	        	if(pos == 0){
	            	_params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
	            }
	            if(pos == 3){
	            	_params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
	            }
	        }
	        else{
	        	if(pos == 1) {
	        		_params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
	        	}
	        	if(pos == 0) {
	        		_params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
	    		}
	        }
	    }
	    else{
	    	Page p = pageList.get(page).Page.get(pos);
	    	if(p != null){
	    		// Spans come from the Page, defaulting to 1 when the JSON omits them.
	    		_params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, p.Rowspan, GridLayout.FILL);
	    		_params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, p.Colspan, GridLayout.FILL);
	    	}
	    }

	    return _params;
	}

	private void addGridView(GridLayout gridLayout, final int page, final int i, final Page pageItem) {
		View item = inflater.inflate(R.layout.native_item_cell, null);
		// The browser opens only when fragment.checkGotoNative returns false for the tile; the URL
		// first passes through IMarkerConfig.replaceTag.
		item.setOnClickListener(new View.OnClickListener() {
            @Override
            			public void onClick(View view) {
            	if(pageItem != null && activity != null && !fragment.checkGotoNative(pageItem)){
                    String urlDetail = pageItem.DetailUrl;
                    activity.openBrowserFragment(IMarkerConfig.replaceTag(urlDetail), true);
            	}
            }
        });
		
		ImageView imgView = (ImageView) item.findViewById(R.id.item_img);
		// A tag such as "2_1" (page 2, cell 1) lets a late download check that the view still
		// shows that cell.
		imgView.setTag(page + "_" + i);
		TextView titleView = (TextView) item.findViewById(R.id.item_title);
		
		// A null item takes its title from TITLE_ARRAY, so i must stay below 6.
		if(pageItem == null){
			titleView.setText(TITLE_ARRAY[i]);
		}
		else{
			titleView.setText(pageItem.Title);
			
			if(pageItem.image == null){
				new GetThumbnailTask(imgView.getTag().toString(), imgView, pageItem).executeOnExecutor(executor);
			}
			else{
				imgView.setImageBitmap(pageItem.image);
			}
		}

		// The child count before adding is the new cell's index, which picks its span.
		int pos = gridLayout.getChildCount();
		// Before the first layout a cell is half the screen wide and (screenHeight - 150) / 3
		// tall.
		if(params == null)
			gridLayout.addView(item, screenWidth / 2, (screenHeight - height) / 3);
		else{
			GridLayout.LayoutParams _params = gridLayoutParams(page, pos);
			item.setLayoutParams(_params);
			gridLayout.addView(item, _params);
		}
	}

	private class GetThumbnailTask extends AsyncTask<Integer, Integer, String> {
		private ImageView imageView;
		private InputStream input;
		private String tag;
		private Page item;

		public GetThumbnailTask(String tag, ImageView imageview, Page pageItem) {
			this.imageView = imageview;
			this.tag = tag;
			this.item = pageItem;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// Applies the bitmap only if the tag is unchanged; a failed download leaves item.image
			// null, so the no_image drawable is shown.
			if (imageView.getTag().toString().equals(tag)) {
				if(item.image != null)
					imageView.setImageBitmap(item.image);
				else
					imageView.setImageResource(R.drawable.no_image);
			}
		}
		
		@Override
		protected String doInBackground(Integer... param) {
			if(item.image == null){
				try {
					// Spins until some page's fillview sets params, holding downloads back until a
					// grid has laid out.
					while(params == null){ /* wait for layout to initiate */ }
					
					URL url = new URL(item.ImgUrl);
					// Rebuilding through the multi-argument URI constructor quotes characters not
					// allowed in a URI, such as a space becoming %20, and toASCIIString encodes
					// non-ASCII ones.
					URI uri = new URI( url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			
					url = new URL( uri.toASCIIString() );
					
				    // Waits up to 10 s to connect; the decoded bitmap is stored on the Page, so
				    // later builds of that page reuse it without downloading.
				    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				    connection.setDoInput(true);
				    connection.setConnectTimeout(10000);
				    connection.connect();
				    input = connection.getInputStream();
				    
				    if(input != null)
				    	item.image = BitmapFactory.decodeStream(input);
				    
				    input.close();
				} catch (IOException e) {
				      e.printStackTrace();
				      Log.e("Exception",e.getMessage());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} 
			}
			
			return null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The inflated page view is itself the key object returned by instantiateItem.
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		View view = (View) object;
		((ViewPager) container).removeView(view);
	}

	/**
	 * Filled by Gson, so field names must match the JSON keys exactly.
	 */
	public class Pages {
		private String LayoutStyle;
		private ArrayList<Page> Page;

		public String getLayoutStyle() {
			return LayoutStyle;
		};

		public void setLayoutStyle(String layoutStyle) {
			LayoutStyle = layoutStyle;
		};

		public ArrayList<Page> getPage() {
			return Page;
		};

		public void setPage(ArrayList<Page> page) {
			Page = page;
		};
	}

	public class Page {
		private String ImgUrl;
		private String Title;
		private String NodeId;
		private String DetailUrl;
		private int Rowspan = 1;
		private int Colspan = 1;
		/**
		 * Filled by GetThumbnailTask and reused by addGridView when set.
		 */
		public Bitmap image;

		public String getImgeUrl() {
			return ImgUrl;
		};

		public void setImgUrl(String imgUrl) {
			ImgUrl = imgUrl;
		};

		public String getTitle() {
			return Title;
		};

		public void setTitle(String title) {
			Title = title;
		};

		public String getNodeId() {
			return NodeId;
		};

		public void setNodeId(String nodeId) {
			NodeId = nodeId;
		};

		public String getDetailUrl() {
			return DetailUrl;
		};

		public void setDetailUrl(String detailUrl) {
			DetailUrl = detailUrl;
		};

		public int getRowspan() {
			return Rowspan;
		};

		public void setRowspan(int rowspan) {
			Rowspan = rowspan;
		};

		public int getColspan() {
			return Colspan;
		};

		public void setColspan(int colspan) {
			Colspan = colspan;
		};
	}

	/*
	 * {"Pages":[ {"LayoutStyle":"2x3","Page":[...] } ] }
	 */
	public class Content {
		private int LastPage;
		/**
		 * TotalPageCount decides whether the grid or Message is shown and whether more pages are
		 * requested.
		 */
		private int TotalPageCount;
		private int PageCount;
		private boolean End;
		private ArrayList<Pages> Pages;
		private String Title;
		private String Message;
		
		public int getLastPage() {
			return LastPage;
		}

		public void setLastPage(int lastPage) {
			LastPage = lastPage;
		}

		public int getTotalPageCount() {
			return TotalPageCount;
		}

		public void setTotalPageCount(int totalPageCount) {
			TotalPageCount = totalPageCount;
		}

		public int getPageCount() {
			return PageCount;
		}

		public void setPageCount(int pageCount) {
			PageCount = pageCount;
		}

		public boolean isEnd() {
			return End;
		}

		public void setEnd(boolean end) {
			End = end;
		}

		public ArrayList<Pages> getPages() {
			return Pages;
		}

		public void setPages(ArrayList<Pages> pages) {
			Pages = pages;
		}

		public String getTitle() {
			return Title;
		}

		public void setTitle(String title) {
			Title = title;
		}

		public String getMessage() {
			return Message;
		}

		public void setMessage(String message) {
			Message = message;
		}
	}
}
