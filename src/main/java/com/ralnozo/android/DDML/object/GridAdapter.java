/*
 * Shows one grid page per adapter position, each page being a GridLayout filled with tappable
 * tiles that carry a title and a thumbnail. Page data is JSON that Gson parses into Content, Pages
 * and Page objects; until some has loaded, a built-in set of six demo tiles is shown instead.
 * getView builds each grid and its cells, then on the first global layout measures the grid to get
 * a per-cell size in params, which later cells and the span rules in gridLayoutParams reuse.
 * Thumbnails download on a shared three-thread pool and are cached on each Page. Showing the last
 * loaded page asks the fragment for more, and that data arrives through updatePages.
 */
package com.ralnozo.android.DDML.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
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

public class GridAdapter extends BaseAdapter {

    /**
     * Static, so every adapter instance shares them; init resets them to 3 rows by 2 columns,
     * which set the default grid shape and the demo cell count.
     */
    private static int numOfColumn;
    private static int numOfRow;

    // for demo grid
    private final String[] TITLE_ARRAY = {"Fuel Station", "Home", "Auto", "Food", "Design", "Technology"};
    /**
     * Parallel to TITLE_ARRAY and URL_ARRAY: index k of each array describes the same demo tile,
     * and initDemo reads all three with i % 6, so each must keep six entries.
     */
    private final String[] IMG_ARRAY = {
            "http://storage.example/cms-files/901/2/Thumbnail/Fuel_Station-360.jpg",
            "http://storage.example/cms-files/696/2/Logo/Mod-Cott-on-the-Lake-11-800x663-360.jpg",
            "http://storage.example/cms-files/704/2/Logo/porsche-918-news-01-600x399-360.jpg",
            "http://storage.example/cms-files/712/2/Logo/Mission-Chinese-Style-Tofu-with-Radish-and-Shiso-626x415-360.jpg",
            "http://storage.example/cms-files/720/2/Logo/Real-Life-At-Work-W+K-5-600x399-360.jpg",
            "http://storage.example/cms-files/736/2/Logo/77-360.jpg"};
    private final String[] URL_ARRAY = {
            "http://portal.example/en-US",
            "http://webapp.example/en-US/Merchant/Details/2696",
            "http://webapp.example/en-US/Merchant/Details/2704",
            "http://webapp.example/en-US/Merchant/Details/2712",
            "http://webapp.example/en-US/Merchant/Details/2720",
            "http://webapp.example/en-US/Merchant/Details/2736"
    };

    // For the tile mode
    private int screenWidth;
    /**
     * Together with height, gives the cell height used before any grid has been measured.
     */
    private int screenHeight;
    /**
     * Null until fillview has measured a laid-out grid, then holds that per-cell width and height;
     * once set, getView stops attaching layout listeners and addGridView sizes cells from it. It
     * is volatile because thumbnail tasks read it on worker threads.
     */
    private volatile GridLayout.LayoutParams params;
    private LayoutInflater inflater;
    /**
     * Subtracted from the screen height before dividing by three rows: on a 1280-pixel-tall screen
     * each first-pass cell is (1280 - 150) / 3 = 376 pixels tall.
     */
    private int height = 150;

    // for dynamic grid
    private ArrayList<Pages> pageList;
    /**
     * Holds one Pages of six demo tiles, built only when MainActivity.demoGrid is set.
     */
    private ArrayList<Pages> pageListDemo;
    /**
     * The latest parsed response; getView checks positions against its PageCount and
     * TotalPageCount to decide when to request more.
     */
    private Content pagesContent;
    public int totalPage = 0;
    public int currentPage = 0;
    public String currentPath;
    public String nodeId, pageTitle;

    /**
     * Universal Image Loader options: an empty URI shows the no_image drawable, and loaded images
     * are cached in memory and on disc.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_image)
            .cacheInMemory().cacheOnDisc().build();

    private MainActivity activity;
    private CustomFragment fragment;

    /**
     * Shared by all adapters, so at most three thumbnail downloads run at once and the rest wait
     * in its queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Leaves pageList null, so getCount reports 5 and getView draws demo tiles until updatePages
     * supplies data.
     */
    public GridAdapter(MainActivity _activity, CustomFragment _fragment) {
        activity = _activity;
        fragment = _fragment;
        init();
    }

    /**
     * currentPath is set before the data is loaded because getView passes it to the fragment when
     * it requests the next batch.
     */
    public GridAdapter(MainActivity _activity, CustomFragment _fragment, String content, String path) {
        activity = _activity;
        fragment = _fragment;
        init();
        currentPath = path;
        updatePages(content);
    }

    /**
     * Must run before any view is built: it supplies the inflater and the screen size that the
     * first-pass cell size in addGridView depends on.
     */
    private void init() {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Below API 13 the older Display getters are used, otherwise getSize; both give the size
        // in pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display d = activity.getWindowManager().getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        } else {
            Display d = activity.getWindowManager().getDefaultDisplay();
            Point p = new Point();
            d.getSize(p);
            screenWidth = p.x;
            screenHeight = p.y;
        }

        numOfRow = 3;
        numOfColumn = 2;

        if (MainActivity.demoGrid) {
            initDemo();
        }
    }

    /**
     * Builds a single Pages holding numOfRow * numOfColumn = 6 tiles, creating the tile list
     * lazily when the first tile is added.
     */
    private void initDemo() {
        pageListDemo = new ArrayList<GridAdapter.Pages>();
        Pages page = new Pages();
        int totalCells = numOfRow * numOfColumn;

        for (int i = 0; i < totalCells; i++) {
            Page item = new Page();
            item.Title = TITLE_ARRAY[i % 6];
            item.ImgUrl = IMG_ARRAY[i % 6];
            item.DetailUrl = URL_ARRAY[i % 6];
            if (page.Page == null) page.Page = new ArrayList<GridAdapter.Page>();
            page.Page.add(item);
        }
        pageListDemo.add(page);
    }

    /**
     * The first successful call adopts the parsed list itself, and later calls append to it, so
     * positions keep growing across batches; totalPage and pageTitle always come from the newest
     * response. When parsing gives null, nothing changes.
     */
    public void updatePages(String content) {
        Gson gson = new Gson();
        Content parsed = gson.fromJson(content, Content.class);
        if (parsed == null) {
            return;
        }
        pagesContent = parsed;
        if (pageList == null) {
            if (pagesContent != null)
                pageList = pagesContent.Pages;
        } else {
            pageList.addAll(pagesContent.Pages);
        }
        totalPage = pagesContent.TotalPageCount;
        pageTitle = pagesContent.Title;
    }

    @Override
    public int getCount() {

        // Without loaded data, five demo pages are reported; getView alternates their tiles by
        // even and odd position.
        return pageList != null ? pageList.size() : 5;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the Pages at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new layout is inflated on every call and convertView is ignored, so each call adds all
        // cells again and starts downloads for any tile whose image is not cached yet.
        View viewMain = inflater.inflate(R.layout.grid_layout, null);

        final GridLayout gridLayout = (GridLayout) viewMain.findViewById(R.id.six_pack_grid);

        // Default shape, replaced by the page's own LayoutStyle when real data is loaded.
        gridLayout.setRowCount(numOfRow);
        gridLayout.setColumnCount(numOfColumn);

        if (pageList != null) {
            Pages items = pageList.get(position);
            // LayoutStyle is read as columns, then rows: "3x4" gives 3 columns and 4 rows; a part
            // that is not a number makes parseInt throw NumberFormatException.
            String[] tmp = items.LayoutStyle.split("x");
            int col = Integer.parseInt(tmp[0]);
            int row = Integer.parseInt(tmp[1]);
            gridLayout.setRowCount(row);
            gridLayout.setColumnCount(col);
            int pos = items.Page.size();

            for (int i = 0; i < pos; i++) {
                addGridView(gridLayout, position, i, items.Page.get(i));
            }

            // With PageCount 5 and TotalPageCount 12, showing position 4 passes both checks and
            // asks for more pages; with TotalPageCount 5 the second check fails and no request is
            // made.
            if (position == pagesContent.PageCount - 1) {
                if (position < pagesContent.TotalPageCount - 1) {
                    // last loaded page is shown, request the next batch
                    fragment.getGridLayout(currentPath, fragment.currentNodeId, null);
                }
            }

        } else {
            // demo code.
            if (position % 2 == 0) {
                // Even positions add tiles 0 to 3, while odd positions add tiles 5, 4, 3 and 2 in
                // that order; spans are chosen by child index, so this order decides which tile
                // gets the wider or taller cell.
                for (int i = 0; i < 4; i++) {
                    addGridView(gridLayout, position, i, pageListDemo.get(0).Page.get(i));
                }
            } else {
                for (int i = 5; i > 1; i--) {
                    addGridView(gridLayout, position, i, pageListDemo.get(0).Page.get(i));
                }
            }
        }

        // The listener is attached only until params exists; after the first measurement,
        // addGridView sizes new cells directly.
        if (params == null) {
            ViewTreeObserver vto = gridLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Runs once the grid has a real width and height, then removes itself so it
                    // fires a single time per grid; before Jelly Bean only the older removal
                    // method exists.
                    fillview(gridLayout, position);

                    ViewTreeObserver obs = gridLayout.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeGlobalOnLayoutListener(this);
                    } else {
                        obs.removeOnGlobalLayoutListener(this);
                    }

                    // Redraws the pages so that they pick up the newly applied cell sizes.
                    fragment.flipView.refreshAllPages();
                }
            });
        }
        return viewMain;
    }

    /**
     * Each cell gets an equal share of the grid: a 720 by 1080 grid with 2 columns and 3 rows
     * gives 360 by 360 cells. Because params is shared, the size from the most recently measured
     * grid applies to every cell added later.
     */
    private void fillview(GridLayout gl, int page) {

        int w = gl.getWidth();
        int h = gl.getHeight();
        int idealChildWidth = w / gl.getColumnCount();
        int idealChildHeight = h / gl.getRowCount();
        params = new GridLayout.LayoutParams();
        params.height = idealChildHeight;
        params.width = idealChildWidth;

        for (int pos = 0; pos < gl.getChildCount(); pos++) {
            View vGridItem = gl.getChildAt(pos);
            vGridItem.setLayoutParams(gridLayoutParams(page, pos));
        }
    }

    /**
     * Copies the shared cell size into a new LayoutParams for each child and adds spans. It needs
     * params to be set already, which holds for its only callers, fillview and the params branch
     * of addGridView. In demo mode positions 0 and 1 have their own span rules and every later
     * position uses the third rule; with real data the spans come from the tile's Rowspan and
     * Colspan.
     */
    private GridLayout.LayoutParams gridLayoutParams(int page, int pos) {
        GridLayout.LayoutParams _params = new GridLayout.LayoutParams();
        _params.height = params.height;
        _params.width = params.width;

        if (pageList == null) {
            if (page == 0) {

                if (pos == 1) _params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
                if (pos == 3) _params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
            } else if (page == 1) {

                if (pos == 0) _params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
                if (pos == 3) _params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
            } else {

                if (pos == 1) _params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
                if (pos == 0) _params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
            }
        } else {
            // pos is a child index, and it matches the tile index because cells are added in list
            // order.
            Page _item = pageList.get(page).Page.get(pos);
            if (_item != null) {

                _params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, _item.Rowspan, GridLayout.FILL);
                _params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, _item.Colspan, GridLayout.FILL);
            }
        }
        return _params;
    }

    /**
     * i is the tile's index within the page; it builds the tag and chooses the demo title when
     * item is null.
     */
    private void addGridView(GridLayout gridLayout, final int page, int i, final Page item) {
        final View vGridItem = inflater.inflate(R.layout.native_item_cell, null);
        vGridItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when fragment.checkGotoNative returns false is the tile's DetailUrl opened
                // in the browser fragment, after replaceTag has filled in its placeholders.
                if (item != null && activity != null)
                    if (!fragment.checkGotoNative(item)) {
                        String path = item.DetailUrl;
                        activity.openBrowserFragment(IMarkerConfig.replaceTag(path), true);
                    }
            }
        });

        ImageView imgView = (ImageView) vGridItem.findViewById(R.id.item_img);
        // A tag such as "2_3" (page 2, tile 3) lets a finished download check that the view still
        // shows the same tile.
        imgView.setTag(page + "_" + i);

        TextView textView = (TextView) vGridItem.findViewById(R.id.item_title);
        if (item == null) {
            // With no item the title comes from TITLE_ARRAY, so i must be below 6 here.
            textView.setText(TITLE_ARRAY[i]);
        } else {
            textView.setText(item.Title);
            // A bitmap already cached on the Page is shown at once; otherwise it is downloaded on
            // the shared executor.
            if (item.image == null) {
                GetThumbnailTask task = new GetThumbnailTask(imgView.getTag().toString(), imgView, item);
                task.executeOnExecutor(executor);
            } else {
                imgView.setImageBitmap(item.image);
            }
        }

        // The index this cell will take, which gridLayoutParams uses to choose its spans.
        int pos = gridLayout.getChildCount();
        if (params == null) {
            // Before any grid has been measured, cells get a first-pass size of half the screen
            // width by (screenHeight - height) / 3.
            gridLayout.addView(vGridItem, screenWidth / 2, (screenHeight - height) / 3);
        } else {
            GridLayout.LayoutParams _params = gridLayoutParams(page, pos);
            vGridItem.setLayoutParams(_params);
            gridLayout.addView(vGridItem, _params);
        }
    }

    /**
     * Downloads a tile's image in the background and stores it on Page.image, so other views of
     * the same page reuse it; onPostExecute then runs on the UI thread.
     */
    private class GetThumbnailTask extends AsyncTask<Integer, Integer, String> {
        private ImageView imageView;
        private String tag;
        private InputStream input;
        private Page item;

        public GetThumbnailTask(String _tag, ImageView _imageview, Page _item) {
            imageView = _imageview;
            tag = _tag;
            item = _item;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Updates the view only if its tag still matches; a tile whose download failed shows
            // the no_image drawable.
            if (imageView.getTag().toString().equals(tag)) {
                if (item.image != null) {
                    imageView.setImageBitmap(item.image);
                } else {
                    imageView.setImageResource(R.drawable.no_image);
                }
                fragment.flipView.refreshAllPages();
            }
        }

        @Override
        protected String doInBackground(Integer... params) {

            if (item.image == null) {

                try {
                    // The download starts only after fillview has set params.
                    while (GridAdapter.this.params == null) {
                        // need to wait until the layout loaded the params;
                    }

                    // Rebuilding the URL through the multi-argument URI constructor quotes
                    // characters that are not allowed, so "a b.jpg" becomes "a%20b.jpg", and
                    // toASCIIString also encodes any non-ASCII characters.
                    URL url = new URL(item.ImgUrl);
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                            url.getPath(), url.getQuery(), url.getRef());
                    url = new URL(uri.toASCIIString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setDoInput(true);
                    // A 10-second limit applies to connecting only; no read timeout is set.
                    connection.setConnectTimeout(10000);
                    connection.connect();
                    input = connection.getInputStream();
                    if (input != null) {
                        // decodeStream returns null for data it cannot decode, which leaves image
                        // null, so onPostExecute falls back to no_image.
                        item.image = BitmapFactory.decodeStream(input);
                    }

                    input.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // On a failed download image stays null, so the placeholder is shown.
                    Log.e("Exception", e.getMessage());
                    return null;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Field names must match the JSON keys that Gson reads, so renaming a field changes which key
     * is expected.
     */
    public class Content {
        private int TotalPageCount;
        private int PageCount;
        private int LastPage;
        private boolean End;
        private ArrayList<Pages> Pages;
        private String Title;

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
            this.TotalPageCount = totalPageCount;
        }

        public int getPageCount() {
            return PageCount;
        }

        public void setPageCount(int pageCount) {
            this.PageCount = pageCount;
        }

        public boolean isEnd() {
            return End;
        }

        public void setEnd(boolean end) {
            this.End = end;
        }

        public ArrayList<Pages> getPages() {
            return Pages;
        }

        public void setPages(ArrayList<Pages> pages) {
            this.Pages = pages;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }
    }

    /**
     * One grid page: its LayoutStyle and its tiles in display order.
     */
    public class Pages {
        private String LayoutStyle;
        private ArrayList<Page> Page;

        public String getLayoutStyle() {
            return LayoutStyle;
        }

        public void setLayoutStyle(String layoutStyle) {
            LayoutStyle = layoutStyle;
        }

        public ArrayList<Page> getPage() {
            return Page;
        }

        public void setPage(ArrayList<Page> items) {
            Page = items;
        }
    }

    /**
     * One tile. Rowspan and Colspan become the GridLayout spans in gridLayoutParams, and image
     * caches the downloaded thumbnail.
     */
    public class Page {
        private String Title;
        private String ImgUrl;
        private String NodeId;
        private String DetailUrl;
        private int Rowspan = 1;
        private int Colspan = 1;
        public Bitmap image;

        public String getImgeUrl() {
            return ImgUrl;
        }

        public void setImgUrl(String imgUrl) {
            ImgUrl = imgUrl;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public String getNodeId() {
            return NodeId;
        }

        public void setNodeId(String nodeId) {
            NodeId = nodeId;
        }

        public String getDetailUrl() {
            return DetailUrl;
        }

        public void setDetailUrl(String detailUrl) {
            DetailUrl = detailUrl;
        }

        public int getRowspan() {
            return Rowspan;
        }

        public void setRowspan(int rowspan) {
            Rowspan = rowspan;
        }

        public int getColspan() {
            return Colspan;
        }

        public void setColspan(int colspan) {
            Colspan = colspan;
        }
    }
}
