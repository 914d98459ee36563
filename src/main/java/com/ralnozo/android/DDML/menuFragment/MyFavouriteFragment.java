/*
 * Shows the user's favourites as pages in a flip view, with four category buttons for articles,
 * merchants, products and campaigns. In flip mode onCreateView finds the buttons and the flip
 * view; with the demo grid it fills the flip view with an empty GridAdapter and the buttons only
 * show a toast. Results arrive through returnResult. A favourite-bar response is parsed with Gson
 * into Result, and its entries fill the four api fields. A content response replaces the flip
 * view's adapter. onResume and onPause pass the lifecycle on to the flip view.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aphidmobile.flip.FlipViewController;
import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.object.GridAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;

import opensource.XButton;

import org.json.JSONObject;

public class MyFavouriteFragment extends CustomFragment implements AsyncTaskAPICallback {
    /**
     * Set only by returnResult from the favourite-bar response. An entry whose title contains none
     * of "Article", "Merchant" or "Product" lands in campaignsApi, and a later matching entry
     * overwrites an earlier one.
     */
    private String articlesApi;
    private String merchantsApi;
    private String productsApi;
    private String campaignsApi;

    /**
     * Assigned only in flip mode, so they stay null otherwise; that is why every use below checks
     * for null.
     */
    private XButton articlesBtn;
    private XButton merchantsBtn;
    private XButton productsBtn;
    private XButton campaignsBtn;

    /**
     * One entry of the favourite-bar Data list. The fields are capitalised to match the JSON keys,
     * because Gson maps keys to fields by name.
     */
    public class FavouriteApi {
        private String Title;
        private String Api;

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public String getApi() {
            return Api;
        }

        public void setApi(String api) {
            Api = api;
        }
    }

    /**
     * Shape of the whole favourite-bar response, a success flag plus the list of entries, filled
     * by Gson in returnResult.
     */
    public class Result {

        private boolean Result;
        private ArrayList<FavouriteApi> Data;

        public boolean isResult() {
            return Result;
        }

        public void setResult(boolean result) {
            Result = result;
        }

        public ArrayList<FavouriteApi> getData() {
            return Data;
        }

        public void setData(ArrayList<FavouriteApi> data) {
            Data = data;
        }
    }

    /**
     * Android re-creates fragments through a public no-argument constructor; this one delegates
     * with -1 as the resource id.
     */
    public MyFavouriteFragment() {
        this(-1);
    }

    public MyFavouriteFragment(int resouceId) {
        super(resouceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Both branches inflate through the superclass with the same flag, but only flip mode
        // looks up the buttons and the flip view.
        if (MainActivity.isUsingFlip) {
            v = super.onCreateView(inflater, container, savedInstanceState, true);

            ((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);

            articlesBtn = (XButton) v.findViewById(R.id.articles_btn);
            merchantsBtn = (XButton) v.findViewById(R.id.merchants_btn);
            productsBtn = (XButton) v.findViewById(R.id.products_btn);
            campaignsBtn = (XButton) v.findViewById(R.id.campaigns_btn);

            // flipView is inherited, and onResume, onPause and returnResult all read it. It stays
            // null when the layout has no view with this id.
            flipView = (FlipViewController) v.findViewById(R.id.favourite_content);

            if (flipView != null) {
                // In the demo grid the adapter gets only the activity and this fragment, no JSON,
                // and each button shows a short toast naming its category.
                if (MainActivity.demoGrid) {
                    GridAdapter adapter = new GridAdapter((MainActivity) getActivity(), this);

                    flipView.setAdapter(adapter);

                    if (articlesBtn != null)
                        articlesBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(getActivity(), "Articles", Toast.LENGTH_SHORT).show();
                            }
                        });
                    if (merchantsBtn != null)
                        merchantsBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(getActivity(), "Merchants", Toast.LENGTH_SHORT).show();
                            }
                        });
                    if (productsBtn != null)
                        productsBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(getActivity(), "Products", Toast.LENGTH_SHORT).show();
                            }
                        });
                    if (campaignsBtn != null)
                        campaignsBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(getActivity(), "Campaigns", Toast.LENGTH_SHORT).show();
                            }
                        });
                } else {
                    // Without the demo grid no adapter is set here, and the pages come later
                    // through returnResult.
                    if (articlesBtn != null)
                        articlesBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                    if (merchantsBtn != null)
                        merchantsBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                    if (productsBtn != null)
                        productsBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                    if (campaignsBtn != null)
                        campaignsBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });

                }
            }
        } else {
            // Outside flip mode neither the buttons nor flipView are looked up, so the lifecycle
            // methods and returnResult see null fields.
            v = super.onCreateView(inflater, container, savedInstanceState, true);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // flipView is only set in flip mode when the layout has it, so this check keeps the
        // lifecycle call from running on null.
        if (flipView != null) {
            flipView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (flipView != null) {
            flipView.onPause();
        }
    }

    @Override
    public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {
        // Results are routed by the api name of the finished task. The favourite bar is matched
        // exactly, and the four content apis are matched ignoring case.
        if (asyncTaskAPI.api.equals(AsyncTaskAPI.MY_FAVOURITE_BAR)) {
            Gson gson = new Gson();
            Result result = gson.fromJson(jsonObject.toString(), Result.class);
            // Matching uses case-sensitive contains, in that order. A title "My Articles" sets
            // articlesApi, while "articles" or "News" falls through to campaignsApi.
            for (int i = 0; i < result.Data.size(); i++) {
                FavouriteApi favouriteApi = result.Data.get(i);
                if (favouriteApi.Title.contains("Article")) {
                    articlesApi = favouriteApi.Api;
                } else if (favouriteApi.Title.contains("Merchant")) {
                    merchantsApi = favouriteApi.Api;
                } else if (favouriteApi.Title.contains("Product")) {
                    productsApi = favouriteApi.Api;
                } else {
                    campaignsApi = favouriteApi.Api;
                }
            }

            // The listeners are replaced only when the response flags success. Then performClick
            // runs the articles listener just set, and setPressed shows that button as the current
            // one.
            if (result.Result) {
                if (articlesBtn != null)
                    articlesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                if (merchantsBtn != null)
                    merchantsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                if (productsBtn != null)
                    productsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                if (campaignsBtn != null)
                    campaignsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });

                articlesBtn.performClick();
                articlesBtn.setPressed(true);
            }
        } else if (asyncTaskAPI.api.equalsIgnoreCase(AsyncTaskAPI.CONTENT_FAVOURITE_ARTICLES) || asyncTaskAPI.api.equalsIgnoreCase(AsyncTaskAPI.CONTENT_FAVOURITE_MERCHANTS) || asyncTaskAPI.api.equalsIgnoreCase(AsyncTaskAPI.CONTENT_FAVOURITE_PRODUCTS) || asyncTaskAPI.api.equalsIgnoreCase(AsyncTaskAPI.CONTENT_FAVOURITE_NEWS)) {
            // Each content response builds a fresh GridAdapter from the raw JSON text and the api
            // name, replacing whatever the flip view showed before.
            GridAdapter adapter = new GridAdapter((MainActivity) getActivity(), this, jsonObject.toString(), asyncTaskAPI.api);

            flipView.setAdapter(adapter);
        }
    }
}
