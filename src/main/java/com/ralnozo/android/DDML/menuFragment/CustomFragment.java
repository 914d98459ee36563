/*
 * Hosts one content screen that shows a web view, a flipping grid or a swiping grid, with a bottom
 * toolbar for back, refresh, full screen, share and favourite, plus a draggable floating button
 * that brings the toolbar back. Grid pages are fetched through AsyncTaskAPI, and every server
 * reply, including favourite lookups and changes, comes back through returnResult, which builds or
 * refreshes the adapters and the page controls. setShareInfo takes the current item's share map
 * and sets up the toolbar; the reply from getFavourite then upgrades it to the favourite-aware
 * mode. Sharing to Facebook, Twitter, Weibo, mail or other apps does its network work on
 * background threads, posts results back to the UI thread and reports each share to the server
 * through logShareInfo, while links marked REQUEST::GO_TO_NATIVE are parsed by checkGotoNative and
 * switch to native fragments.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.aphidmobile.flip.FlipViewController;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;
import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.BrowserActivity;
import com.ralnozo.android.DDML.IMWebViewClient;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.JSInterface;
import com.ralnozo.android.DDML.LoginActivity;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.object.ArticleBanner;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.GridAdapter;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.SlideGridAdapter;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import opensource.DeviceUniqueID;
import opensource.ProgressHUD;
import opensource.XButton;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * webView, flipView and slideView are assigned from outside this class, and each setup method does
 * nothing while its view is still null, so a view must be in place before its setup method is
 * called.
 */
public class CustomFragment extends Fragment
    implements AsyncTaskAPICallback, View.OnTouchListener {

  /**
   * States of the floating button's touch handling in onTouch: CLICK from the press until the hold
   * passes dragTime, DRAGGING while the button follows the finger, STOP_DRAGGING after release.
   */
  private static final int CLICK = 0;
  private static final int STOP_DRAGGING = 1;
  private static final int DRAGGING = 2;
  /**
   * Request codes given to startActivityForResult by the mail and other-app share buttons;
   * onActivityResult matches them to report the share.
   */
  private static final int SHARE_BY_EMAIL = 150;
  private static final int SHARE_BY_OTHERS = 151;
  ViewGroup parentLayout;
  ViewGroup contentLayout;
  ViewGroup fakeBottomBar;
  ViewGroup menuButtons;
  ViewGroup mContent;
  ViewGroup shareMenu;
  ActionBar actionBar;
  protected ImageButton btn;
  public CustomWebView webView;
  private TextView pageText;
  public FlipViewController flipView;
  private ArticleBanner banners;
  private Session currentSession;
  /**
   * A single params object is reused by onTouch, which only changes its margins to move the
   * floating button.
   */
  FrameLayout.LayoutParams params;
  /**
   * Display size in pixels, measured once in onCreateView; onTouch keeps the floating button
   * inside these bounds.
   */
  int screenWidth;
  int screenHeight;
  long startTime;
  int status;
  /**
   * Milliseconds a press must last before movement drags the button instead of ending as a tap.
   */
  long dragTime = 200;
  /**
   * Layout resource inflated as the screen content; -1 means unset, so a real id must come from a
   * constructor or from the saved state before onCreateView inflates it.
   */
  int mResourceId = -1;
  public String currentNodeId;
  public String currentTypeName;
  public ProgressHUD mProgressHUD;
  public String currentUrl = "";

  public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
  public static final String TWITTER_CALLBACK_URL = "oauth://twitter_login";
  public static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

  /**
   * Static, so a Twitter login made once is reused by every instance for the rest of the process;
   * requestToken holds the pending token between fetching the authorisation URL and exchanging the
   * verifier.
   */
  private static AccessToken accessToken;
  private static RequestToken requestToken;

  /**
   * Share data for the current item, read through the keys NodeID, NodeType, NodeURL, ShareURL,
   * ShareTitle, ShareText, ShareImage and isShareEnabled; null when no item is set.
   */
  protected HashMap<String, String> shareInfo;
  /**
   * Node id stored just before the mail or other-app chooser starts, so onActivityResult can still
   * report the share if shareInfo has changed meanwhile; logShareInfo puts it back to -1 once its
   * request ends.
   */
  private static int shareNodeID = -1;
  private enum SHARE_TARGET {
    FACEBOOK,
    WEIBO,
    TWITTER,
    EMAIL,
    OTHERS
  };

  private GridAdapter fvAdapter;
  private SlideGridAdapter slideAdapter;
  public ViewPager slideView;

  /**
   * Last mode passed to setupPageControl; onCreateView reapplies it when the retained fragment
   * rebuilds its view.
   */
  private PAGE_CONTROL currentMode = null;
  /**
   * Favourite flag for the current node as last reported by the server, flipped locally after each
   * successful set request.
   */
  private boolean favourite = false;
  /**
   * True only when isShareEnabled parses as true and ShareText is non-empty; the share button
   * stays disabled otherwise.
   */
  private boolean shareable = false;
  /**
   * Cleared by setShareInfo and set once its UI-thread page-control step has run; clearShareInfo
   * waits on it.
   */
  private boolean pageIsSet = false;
  private AsyncTaskAPI addFavoriteAPI;
  private AsyncTaskAPI removeFavoriteAPI;
  private AsyncTaskAPI getFavouriteAPI;

  public CustomFragment() {
    this(-1);
  }

  public CustomFragment(int resouceId) {
    this(resouceId, null);
  }

  public CustomFragment(int resouceId, String nodeId) {
    this(resouceId, nodeId, null);
  }

  /**
   * setRetainInstance keeps this object when the activity is recreated, so only the views are
   * rebuilt and fields such as the adapters, shareInfo and currentMode carry over.
   */
  public CustomFragment(int resouceId, String nodeId, String typeName) {
    mResourceId = resouceId;
    setRetainInstance(true);
    currentNodeId = nodeId;
    currentTypeName = typeName;
  }

  /**
   * Configures webView for the app: JavaScript on, passwords not saved, pages loaded zoomed out,
   * navigation handled by IMWebViewClient, and from API 17 a JSInterface exposed to page scripts
   * as AndroidFunction.
   */
  protected void setupWebView() {

    IMarkerApplication.checkConfig(getActivity());

    if (webView != null) {
      webView.setActivity(MainActivity.activity);
      webView.setFragment(this);
      webView.requestFocus(View.FOCUS_DOWN);
      webView.getSettings().setJavaScriptEnabled(true);

      // Load the web page zoomed out
      webView.getSettings().setLoadWithOverviewMode(true);

      webView.getSettings().setSavePassword(false);

      webView.setWebChromeClient(new WebChromeClient());
      webView.setWebViewClient(new IMWebViewClient(getActivity(), this));
      // The JavaScript bridge is attached only on API 17 and above, so on older devices page
      // scripts find no AndroidFunction object.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        webView.addJavascriptInterface(new JSInterface(this), "AndroidFunction");
      }
      webView.setBackgroundColor(IMarkerApplication.bgColor);
      webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      // Consuming long clicks here and turning them off stops the platform's long-press handling,
      // such as text selection, inside the page.
      webView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          return true;
        }
      });
      webView.setLongClickable(false);

      String ua = webView.getSettings().getUserAgentString();
      Log.d("WebView UA", "user agent: " + ua);
    }
  }

  /**
   * Wires the flip view to the page label and gives it an adapter, either reused, built locally in
   * demo mode, or fetched from apiPath with the reply handled in returnResult.
   */
  protected void setupFlipView(String nodeId, String apiPath) {
    if (flipView != null) {
      flipView.setOverFlipEnabled(false);
      // Flip positions are zero-based, so position 0 shows as page 1.
      flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
        @Override
        public void onViewFlipped(View view, int position) {
          updatePageNumber(position + 1);
        }
      });
      // A retained adapter from an earlier view is simply reattached; only the first setup clears
      // the image caches and builds or requests the content.
      if (fvAdapter == null) {

          IMarkerApplication.checkConfig(getActivity());
          // Clear Image Cache
          ImageLoader.getInstance().clearDiscCache();
          ImageLoader.getInstance().clearMemoryCache();

          // demoGrid builds the adapter at once; otherwise getGridLayout sends the request and
          // returnResult creates fvAdapter when the reply arrives, so the page label stays unset
          // until then.
          if (MainActivity.demoGrid) {
            fvAdapter = new GridAdapter((MainActivity) getActivity(), this);
            flipView.setAdapter(fvAdapter);
            updatePageNumber(1);
          } else {
            getGridLayout(apiPath, nodeId, null);
          }

      } else {
        flipView.setAdapter(fvAdapter);
        updatePageNumber(1);
      }
    }

  }

  /**
   * Same flow as setupFlipView for the ViewPager, also passing typeName to the request so the
   * server can pick the content type.
   */
  protected void setupSlideView(String nodeId, String apiPath, String typeName) {

    if (slideView != null) {
      slideView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          updatePageNumber(position + 1);
        }

        @Override
        public void onPageSelected(int position) {
          updatePageNumber(position + 1);
        }
      });
      if (slideAdapter == null) {

        IMarkerApplication.checkConfig(getActivity());
        // Clear Image Cache
        ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();

        if (MainActivity.demoGrid) {
          slideAdapter = new SlideGridAdapter((MainActivity) getActivity(), this);
          slideView.setAdapter(slideAdapter);
          updatePageNumber(1);
        } else {
          getGridLayout(apiPath, nodeId, typeName);
        }


      } else {
        // A reattached adapter starts again at the first page so the current item and the label
        // agree.
        slideView.setAdapter(slideAdapter);
        slideView.setCurrentItem(0);
        updatePageNumber(1);
      }
      
    }
  }

  /**
   * Because the instance is retained, this runs when the fragment is finally removed rather than
   * on rotation, and the web view is destroyed with it.
   */
  @Override
  public void onDestroy() {
    Log.d("CustomFragment", "destroyed");
    if (webView != null) webView.destroy();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A full-screen browser may hand back a callback URL, which is then loaded into this
    // fragment's web view.
    if (requestCode == BrowserActivity.FULLSCREEN_WEB) {
      if (data != null) {
        String callbackUrl = data.getStringExtra("callback");
        if (callbackUrl != null && webView != null) {
          webView.loadUrl(callbackUrl);
        }
      }
    }
    // Mail and other-app shares are reported as soon as the chooser returns, whatever the result
    // code; the fallback reads NodeID from shareInfo, which then has to hold a numeric value.
    if (requestCode == SHARE_BY_EMAIL) {
      if (shareNodeID != -1) {
        logShareInfo(SHARE_TARGET.EMAIL, shareNodeID);
      } else {
        logShareInfo(SHARE_TARGET.EMAIL, Integer.parseInt(shareInfo.get("NodeID")));
      }
    }

    if (requestCode == SHARE_BY_OTHERS) {
      if (shareNodeID != -1) {
        logShareInfo(SHARE_TARGET.OTHERS, shareNodeID);
      } else {
        logShareInfo(SHARE_TARGET.OTHERS, Integer.parseInt(shareInfo.get("NodeID")));
      }
    }
  }

  /**
   * Builds the screen: the base content_fragment layout with the floating button, and either the
   * content inside the bottom-bar layout when canShowToolBar is true or the content alone with the
   * action bar shown.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, boolean canShowToolBar) {
    IMarkerApplication.checkConfig(getActivity());
    // Restores the layout id that onSaveInstanceState stored, since a recreated fragment may have
    // been built with the default -1.
    if (savedInstanceState != null) {
      mResourceId = savedInstanceState.getInt("mResourceId");
    }

    RelativeLayout layout = new RelativeLayout(getActivity());
    // With a root given, inflate attaches the layout and returns that root, so contentFragment is
    // the new RelativeLayout, which is what this method returns.
    ViewGroup contentFragment = (ViewGroup)inflater.inflate(R.layout.content_fragment, layout);
    parentLayout = (ViewGroup)contentFragment.findViewById(R.id.content_layout);
    fakeBottomBar = (ViewGroup)contentFragment.findViewById(R.id.fake_bottom_bar);
    fakeBottomBar.setVisibility(View.INVISIBLE);

    // The floating button stays hidden until hideMenuBar shows it; its touches go to onTouch for
    // both tap and drag.
    btn = (ImageButton)contentFragment.findViewById(R.id.main_button);
    btn.setDrawingCacheEnabled(true);
    btn.setOnTouchListener(this);

    params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.TOP;

    // Display.getSize exists only from API 13, so older devices read the width and height through
    // the older getters.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      screenWidth = display.getWidth();
      screenHeight = display.getHeight();
    } else {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      screenWidth = size.x;
      screenHeight = size.y;
    }

    actionBar = ((MainActivity)getActivity()).getSupportActionBar();

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, 
      RelativeLayout.LayoutParams.MATCH_PARENT);

    // With the toolbar, the content goes into main_content inside bottom_bar_with_share and the
    // share menu, menu buttons and page label are looked up there; without it, contentLayout stays
    // null and every toolbar method becomes a no-op.
    if (canShowToolBar) {
      contentLayout = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.bottom_bar_with_share, null);
      parentLayout.addView(contentLayout);
      mContent = (ViewGroup)contentLayout.findViewById(R.id.main_content);
      shareMenu = (ViewGroup)contentLayout.findViewById(R.id.bottom_share_menu);
      menuButtons = (ViewGroup)contentLayout.findViewById(R.id.bottom_menu_buttons);
      View v = inflater.inflate(mResourceId, null);
      v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      mContent.addView(v);
      ((LinearLayout.LayoutParams)v.getLayoutParams()).weight = 1;
      // Must run after contentLayout, shareMenu and menuButtons are assigned, because it wires
      // listeners on views inside them.
      setBottomBar();

      btn.setVisibility(View.INVISIBLE);

      pageText = (TextView)contentLayout.findViewById(R.id.page_text);
    } else {

      btn.setVisibility(View.INVISIBLE);
      if (actionBar != null) {
        actionBar.show();
      }
      View v = inflater.inflate(mResourceId, null);
      parentLayout.addView(v, layoutParams);
    }
    Log.d("page control", "page control: on create view");
    // A retained fragment rebuilds its view with the mode it last had, so toolbar state survives
    // rotation; a new one starts with no controls.
    if (currentMode == null) setupPageControl(PAGE_CONTROL.NO_CONTROL);
    else setupPageControl(currentMode);
    
    return contentFragment;
  }

  /**
   * False when the toolbar layout was never built, since shareMenu is then null.
   */
  public boolean shareMenuIsShown() {
    return (shareMenu != null && shareMenu.getVisibility() == View.VISIBLE);
  }

  /**
   * Reports a completed share to the web app on a background thread; network errors are only
   * printed, and shareNodeID is reset to -1 afterwards either way.
   */
  private void logShareInfo(final SHARE_TARGET shareTarget, final int node_id) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        String target = "";
        switch (shareTarget) {
          case FACEBOOK:
            target = "Facebook";
            break;
          case WEIBO:
            target = "Weibo";
            break;
          case TWITTER:
            target = "Twitter";
            break;
          case EMAIL:
            target = "Email";
            break;
          case OTHERS:
            target = "Others";
            break;
          default:
            break;
        }
        URL url;
        try {
          // For example, a Twitter share of node 42 requests CURRENT_WEBAPP_URL, then the language
          // code, then /Share/Twitter/42, then the app's query string.
          url = new URL(AsyncTaskAPI.CURRENT_WEBAPP_URL+IMarkerApplication.changeReadableLanguage(getActivity())+"/Share/"+target+"/"+node_id+((IMarkerApplication)IMarkerApplication.getContext()).loadUrlQueryString(false));
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setConnectTimeout(20000);
          conn.setRequestMethod("GET");
          // Reading the response code is what sends the request; the body is never read.
          conn.getResponseCode();
          conn.disconnect();
        } catch (MalformedURLException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
        shareNodeID = -1;
      }
    });
    thread.start();
  }

  /**
   * Shows a modal ProgressHUD and keeps it in mProgressHUD for hideLoading; as a dialog it has to
   * be shown from the UI thread.
   */
  private void startLoading() {
    mProgressHUD = ProgressHUD.show(getActivity(), "", true, false, null);
  }

  /**
   * Does nothing when no HUD is showing, so several completion paths can call it without harm to
   * one another.
   */
  private void hideLoading() {
    if (mProgressHUD != null && mProgressHUD.isShowing()) {
      mProgressHUD.dismiss();
      mProgressHUD = null;
    }
  }

  /**
   * Posts the share as a tweet with an optional image on a background thread, then shows the
   * outcome on the UI thread; does nothing when accessToken is null.
   */
  public void publishOnTwitter(final Twitter twitter, final AccessToken accessToken) {
    if (accessToken != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          startLoading();
        }
      });
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          String link = shareInfo.get("ShareURL");
          if (link == null) link = "";
          String body = shareInfo.get("ShareTitle");
          if (body == null) body = "";
          String status = link;
          if (status.length() > 0) status += "\n";
          status += body;
          final StatusUpdate update = new StatusUpdate(status);
          // The image is downloaded on this thread; a failed or unreadable download just sends the
          // tweet without media.
          File uploadImage = downloadImageAttachment(shareInfo.get("ShareImage"));
          InputStream imageStream = null;
          if (uploadImage != null && uploadImage.exists() && uploadImage.canRead()) {
            try {
              imageStream = new BufferedInputStream(new FileInputStream(uploadImage));
              update.setMedia(uploadImage.getName(), imageStream);
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            }
          }
          boolean hasError = false;
          try {
            twitter.updateStatus(update);
            // The share is reported only after updateStatus returns, so a failed tweet is never
            // counted; NodeID must hold a number here.
            logShareInfo(SHARE_TARGET.TWITTER, Integer.parseInt(shareInfo.get("NodeID")));
          } catch (final TwitterException e) {
            e.printStackTrace();
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(getActivity(), e.getErrorMessage(), Toast.LENGTH_LONG).show();
              }
            });
            hasError = true;
          }
          // The image stream is read during updateStatus, so it is closed only afterwards, on both
          // the success and the error path.
          if (imageStream != null) {
            try {
              imageStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          // Copied to a final local because the UI-thread runnable below can only capture
          // effectively final values.
          final boolean error = hasError;
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (!error) {
                Toast.makeText(getActivity(), getString(R.string.shared_to_twittwer), Toast.LENGTH_LONG).show();
              }
              hideLoading();
            }
          });
        }
      });
      thread.start();
    }
  }

  /**
   * Posts the share to the signed-in user's Facebook feed: a me request first finds the user's id,
   * then a feed post runs on a background thread.
   */
  private void publishOnFacebook(Session session) {
    startLoading();
    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
      @Override
      public void onCompleted(final GraphUser user, Response response) {
        if (user != null) {

          Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              Bundle params = new Bundle();
              if (shareInfo.containsKey("ShareTitle")) {
                params.putString("name", shareInfo.get("ShareTitle"));
              }
              if (shareInfo.containsKey("ShareText")) {
                params.putString("description", shareInfo.get("ShareText"));
              }
              // ShareText fills both the description and the message of the post; each field is
              // sent only when its key is present.
              if (shareInfo.containsKey("ShareText")) {
                params.putString("message", shareInfo.get("ShareText"));
              }
              if (shareInfo.containsKey("ShareURL")) {
                params.putString("link", shareInfo.get("ShareURL"));
              }
              if (shareInfo.containsKey("ShareImage")) {
                params.putString("picture", shareInfo.get("ShareImage"));
              }
              // The request uses currentSession, which the Facebook button sets to the same open
              // session before every call that reaches here.
              Request request = new Request(currentSession,
                  user.getId() + "/feed", params, HttpMethod.POST,
                  new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                  Log.d("Facebook Share", response.toString());
                  final FacebookRequestError error = response.getError();
                  if (error != null) {
                    Log.d("FACEBOOK", error.getErrorMessage());
                  }

                  // The share is reported and a toast shown on the UI thread whether or not the
                  // post failed; the toast carries the error text when it did.
                  getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      logShareInfo(SHARE_TARGET.FACEBOOK, Integer.parseInt(shareInfo.get("NodeID")));
                      if (error != null) {
                        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_LONG)
                              .show();
                      } else {
                        Toast.makeText(getActivity(), getString(R.string.shared_to_facebook), Toast.LENGTH_LONG)
                              .show();
                      }
                    }
                  });

                  hideLoading();
                }
              });
              // executeAndWait blocks the background thread until the reply, keeping the network
              // call off the UI thread.
              request.executeAndWait();
            }
          });
          thread.start();

        } else {
          // Without a user the HUD is simply dismissed and nothing is posted or shown.
          hideLoading();
        }
      }
    });
  }

  /**
   * Posts the share to Weibo, uploading the image with the text when one can be downloaded and
   * sending text only otherwise.
   */
  private void publishOnWeibo(Oauth2AccessToken accessToken) {
    final StatusesAPI weiboApi = new StatusesAPI(accessToken);
    // Every outcome, success, API error or I/O error, shows a toast on the UI thread and dismisses
    // the HUD; only success reports the share.
    final RequestListener shareListener = new RequestListener() {
      @Override
      public void onComplete(String jsonString) {
        Log.d("Weibo post", jsonString);
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            logShareInfo(SHARE_TARGET.WEIBO, Integer.parseInt(shareInfo.get("NodeID")));
            Toast.makeText(getActivity(), getString(R.string.shared_to_weibo), Toast.LENGTH_LONG).show();
          }
        });
        hideLoading();
      }
      @Override
      public void onError(final WeiboException e) {
        e.printStackTrace();
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        });
        hideLoading();
      }
      @Override
      public void onIOException(final IOException e) {
        e.printStackTrace();
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        });
        hideLoading();
      }
    };
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        String link = shareInfo.get("ShareURL");
        if (link == null) link = "";
        String body = shareInfo.get("ShareText");
        if (body == null) body = "";
        String status = link;
        if (status.length() > 0) status += " ";
        status += body;
        // The same two "0.0" arguments are passed in every branch; only the presence of a
        // downloaded file decides between upload and a text-only update.
        String imageLink = shareInfo.get("ShareImage");
        if (imageLink != null) {
          File uploadImage = downloadImageAttachment(imageLink);
          if (uploadImage != null) {
            weiboApi.upload(status, uploadImage.getPath(), "0.0", "0.0", shareListener);
          } else {
            weiboApi.update(status, "0.0", "0.0", shareListener);
          }
        } else {
          weiboApi.update(status, "0.0", "0.0", shareListener);
        }
      }
    });
    // The HUD is shown on the calling thread before the work starts, so this method has to be
    // called from the UI thread.
    startLoading();
    thread.start();
  }

  /**
   * Opens the share menu only when there is share data, so an empty menu is never shown.
   */
  private void showShareOptions() {
    if (shareMenu != null && shareInfo != null) {
      shareMenu.setVisibility(View.VISIBLE);
    }
  }

  public void hideShareOptions() {
    if (shareMenu != null) {
      shareMenu.setVisibility(View.GONE);
    }
  }

  /**
   * Wires the five share buttons in shareMenu; each gets a touch listener that tints its label and
   * a click listener that closes the menu and starts its own share flow.
   */
  private void setupShareOptions() {
    ViewGroup facebookBtn = (ViewGroup)shareMenu.findViewById(R.id.share_facebook_button);
    facebookBtn.setOnTouchListener(new View.OnTouchListener() {
      // Tints the label while pressed and restores it on release; returning false leaves the event
      // unconsumed so the click listener still fires, and the other four buttons follow the same
      // pattern.
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        TextView label = (TextView)v.findViewById(R.id.share_facebook_label);
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          label.setTextColor(Color.parseColor("#D1D1D1"));
            }
          if(event.getAction() == MotionEvent.ACTION_UP){
            label.setTextColor(Color.parseColor("#666666"));
            }
          return false;
      }
    });
    facebookBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideShareOptions();
        // An already open active session is reused straight away; otherwise a new login is
        // started.
        currentSession = Session.getActiveSession();
        if (currentSession != null && currentSession.isOpened()) {
          publishOnFacebook(currentSession);
        } else {
          currentSession = new Session.Builder(getActivity())
            .setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(getActivity()))
            .build();
          // A token cached from an earlier login is cleared and a fresh session built, so a
          // session that is not open always goes through a new login instead of reusing stored
          // credentials.
          String token = currentSession.getAccessToken();
          if (token.length() > 0) {
            currentSession.closeAndClearTokenInformation();
            currentSession = new Session.Builder(getActivity())
              .setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(getActivity()))
              .build();
          }
          Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
          // SUPPRESS_SSO makes the library log in through its web dialog rather than single
          // sign-on through another app.
          openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
          openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
          openRequest.setCallback(new Session.StatusCallback() {
            // callback when session changes state
            @Override
            public void call(Session session, SessionState state, final Exception exception) {
              // This callback can run several times as the session changes state; each call that
              // sees it open publishes, and an exception is toasted only while the fragment is
              // still attached.
              if (session.isOpened()) {
                publishOnFacebook(session);
              }
              if (exception != null && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(getActivity(), exception.toString(), Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          });
          // The session is made active before opening so a later click finds it through
          // getActiveSession.
          Session.setActiveSession(currentSession);
          currentSession.openForRead(openRequest);
        }
      }
    });

    ViewGroup twitterBtn = (ViewGroup)shareMenu.findViewById(R.id.share_twitter_button);
    twitterBtn.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        TextView label = (TextView)v.findViewById(R.id.share_twitter_label);
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          label.setTextColor(Color.parseColor("#D1D1D1"));
            }
          if(event.getAction() == MotionEvent.ACTION_UP){
            label.setTextColor(Color.parseColor("#666666"));
            }
          return false;
      }
    });
    twitterBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideShareOptions();
        // Consumer key and secret come from string resources; a stored access token is added so
        // the built Twitter instance is already authorised.
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
          .setOAuthConsumerKey(getString(R.string.twitter_consumer_key))
          .setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
        if (accessToken != null) {
          cb.setOAuthAccessToken(accessToken.getToken())
            .setOAuthAccessTokenSecret(accessToken.getTokenSecret());
        }
        TwitterFactory tf = new TwitterFactory(cb.build());
        final Twitter twitter = tf.getInstance();
        // Network calls to Twitter must stay off the UI thread, so both the direct post and the
        // request-token fetch run here.
        Thread thread = new Thread(new Runnable() {
          String authorizationURL;
          @Override
          public void run() {
            if (accessToken != null) {
              publishOnTwitter(twitter, accessToken);
            } else {
              try {
                // The request token is kept in the static field because the verifier exchange
                // happens later, from the dialog's web view.
                requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
                authorizationURL = requestToken.getAuthorizationURL();
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    final Dialog twitterDialog = new Dialog(getActivity());
                    twitterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    twitterDialog.setContentView(R.layout.twitter_auth_dialog);
                    twitterDialog.setCancelable(true);
                    twitterDialog.setCanceledOnTouchOutside(true);
                    twitterDialog.show();
                    WebView webview = (WebView) twitterDialog.findViewById(R.id.twitter_webview);
                    // The dialog's web view follows the sign-in pages itself; when a redirect
                    // reaches TWITTER_CALLBACK_URL the load is stopped, the oauth_verifier
                    // parameter is read and the dialog closes.
                    WebViewClient wvClient = new WebViewClient() {
                      @Override
                      public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //thwart redirect
                        if (url.contains(TWITTER_CALLBACK_URL)) {
                          Uri uri = Uri.parse(url);
                          final String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
                          // Without a verifier the dialog only closes and no post is made.
                          if (verifier != null) {
                            Log.d("Twitter", "Login complete");
                            Thread thread = new Thread(new Runnable() {
                              @Override
                              public void run() {
                                try {
                                  // A fresh instance without a stored token exchanges the request
                                  // token and verifier for an access token, which is kept
                                  // statically so later shares skip the login.
                                  ConfigurationBuilder cb = new ConfigurationBuilder();
                                  cb.setDebugEnabled(true)
                                    .setOAuthConsumerKey(getString(R.string.twitter_consumer_key))
                                    .setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
                                  TwitterFactory tf = new TwitterFactory(cb.build());
                                  Twitter twitter = tf.getInstance();
                                  accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                                  Log.e("Twitter OAuth Token", "> received");
                                  publishOnTwitter(twitter, accessToken);
                                } catch (final Exception ex) {
                                  Log.e("Twitter Login Error", "> " + ex.getMessage());
                                  getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                      if (isAdded()) {
                                        Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                      }
                                    }
                                  });
                                }
                              }
                            });
                            thread.start();
                          }
                          twitterDialog.dismiss();
                        } else {
                          // Any other URL is loaded in the same view so the whole login stays
                          // inside the dialog.
                          view.loadUrl(url);
                        }
                        return true;
                      }
                    };
                    webview.setWebViewClient(wvClient);
                    webview.loadUrl(authorizationURL);
                  }
                });
              } catch (final TwitterException e) {
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (isAdded()) {
                      Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                  }
                });
              }
            }
          }
        });
        thread.start();
      }
    });

    ViewGroup weiboBtn = (ViewGroup)shareMenu.findViewById(R.id.share_weibo_button);
    weiboBtn.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        TextView label = (TextView)v.findViewById(R.id.share_weibo_label);
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          label.setTextColor(Color.parseColor("#D1D1D1"));
            }
          if(event.getAction() == MotionEvent.ACTION_UP){
            label.setTextColor(Color.parseColor("#666666"));
            }
          return false;
      }
    });
    weiboBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideShareOptions();
        final Weibo mWeibo = Weibo.getInstance(getString(R.string.wb_app_id), getString(R.string.wb_redirect_url));
        final Oauth2AccessToken accessToken = mWeibo.accessToken;
        // Cookies are turned off for the authorisation dialog; every AuthDialogListener callback
        // turns them back on.
        CookieManager.getInstance().setAcceptCookie(false);
        // A token counts as usable when it is non-empty and either has no expiry (0) or expires
        // later than now; for example, an expiry of 1000 ms checked at 2000 ms fails this test and
        // falls to the next branch.
        if (accessToken != null && accessToken.getToken().length() > 0 && (accessToken.getExpiresTime() == 0 || System.currentTimeMillis() < accessToken.getExpiresTime())) {
          publishOnWeibo(accessToken);
        } else if (accessToken != null && accessToken.getToken().length() != 0) {
          AccountAPI accountApi = new AccountAPI(accessToken);
          accountApi.endSession(new RequestListener() {
            @Override
            public void onComplete(String jsonString) {
              Log.d("Weibo Logout", jsonString);
              AccessTokenKeeper.clear(getActivity());
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mWeibo.authorize(getActivity(), new AuthDialogListener());
                }
              });
            }
            @Override
            public void onError(WeiboException e) {
              e.printStackTrace();
            }
            @Override
            public void onIOException(IOException e) {
              e.printStackTrace();
            }
          });
        } else {
          mWeibo.authorize(getActivity(), new AuthDialogListener());
        }
      }
    });

    ViewGroup emailBtn = (ViewGroup)shareMenu.findViewById(R.id.share_email_button);
    emailBtn.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        TextView label = (TextView)v.findViewById(R.id.share_email_label);
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          label.setTextColor(Color.parseColor("#D1D1D1"));
            }
          if(event.getAction() == MotionEvent.ACTION_UP){
            label.setTextColor(Color.parseColor("#666666"));
            }
          return false;
      }
    });
    // Opens a mail composer filled from shareInfo; the work runs on a background thread because
    // the image attachment is downloaded first.
    emailBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideShareOptions();
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            String body = "";
            if (shareInfo.containsKey("ShareURL")) {
              String link = shareInfo.get("ShareURL");
              // With ShareURL u and ShareText t the HTML body is a paragraph holding a link to u
              // followed by a paragraph with t; Html.fromHtml turns it into styled text for
              // EXTRA_TEXT.
              body = "<p><a href='"+link+"'>"+link+"</a></p>";
            }
            if (shareInfo.containsKey("ShareText")) {
              String text = shareInfo.get("ShareText");
              body += "<p>"+text+"</p>";
            }
            String subject = shareInfo.get("ShareTitle");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
            if (shareInfo.containsKey("ShareImage")) {
              File uploadImage = downloadImageAttachment(shareInfo.get("ShareImage"));
              if (uploadImage != null && uploadImage.exists() && uploadImage.canRead()) {
                Uri uri = Uri.fromFile(uploadImage);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
              }
            }
            // The message/rfc822 type narrows the chooser to apps that handle mail.
            emailIntent.setType("message/rfc822");
            try {
              // The node id is stored before launching so onActivityResult can report the share;
              // NodeID must be numeric here.
              shareNodeID = Integer.parseInt(shareInfo.get("NodeID"));
              startActivityForResult(emailIntent, SHARE_BY_EMAIL);
            } catch (ActivityNotFoundException e) {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(getActivity(), getString(R.string.share_email_error), Toast.LENGTH_SHORT).show();
                }
              });
            }
          }
        });
        thread.start();
      }
    });

    ViewGroup otherBtn = (ViewGroup)shareMenu.findViewById(R.id.share_others_button);
    otherBtn.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        TextView label = (TextView)v.findViewById(R.id.share_others_label);
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          label.setTextColor(Color.parseColor("#D1D1D1"));
            }
          if(event.getAction() == MotionEvent.ACTION_UP){
            label.setTextColor(Color.parseColor("#666666"));
            }
          return false;
      }
    });
    // Builds the same message as the mail button, but the text/plain type offers every app that
    // accepts shared text.
    otherBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideShareOptions();
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            String body = "";
            if (shareInfo.containsKey("ShareURL")) {
              String link = shareInfo.get("ShareURL");
              body = "<p><a href='"+link+"'>"+link+"</a></p>";
            }
            if (shareInfo.containsKey("ShareText")) {
              String text = shareInfo.get("ShareText");
              body += "<p>"+text+"</p>";
            }
            String subject = shareInfo.get("ShareTitle");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
            if (shareInfo.containsKey("ShareImage")) {
              File uploadImage = downloadImageAttachment(shareInfo.get("ShareImage"));
              if (uploadImage != null && uploadImage.exists() && uploadImage.canRead()) {
                Uri uri = Uri.fromFile(uploadImage);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
              }
            }
            emailIntent.setType("text/plain");
            try {
              shareNodeID = Integer.parseInt(shareInfo.get("NodeID"));
              startActivityForResult(emailIntent, SHARE_BY_OTHERS);
            } catch (ActivityNotFoundException e) {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(getActivity(), getString(R.string.share_email_error), Toast.LENGTH_SHORT).show();
                }
              });
            }
          }
        });
        thread.start();
      }
    });
  }

  /**
   * Downloads urlString into one fixed file in external storage and returns it, or null for a null
   * URL or any failure; each call overwrites the previous download.
   */
  private File downloadImageAttachment(String urlString) {
    File uploadImage = null;
    if (urlString == null) return uploadImage;
    int count;
    try {
      URL url = new URL(urlString);
      URLConnection connection = url.openConnection();
      connection.connect();
      // download the file
      InputStream input = new BufferedInputStream(connection.getInputStream());
      File root = Environment.getExternalStorageDirectory();
      String[] parts = urlString.split("\\.");
      String filename = "imarker_share_img."+parts[parts.length-1];
      uploadImage = new File(root, filename);
      OutputStream output = new FileOutputStream(uploadImage);
      byte data[] = new byte[1024];
      while ((count = input.read(data)) != -1) {
        output.write(data, 0, count);
      }
      output.flush();
      output.close();
      input.close();
    } catch (Exception e) {
      Log.d("Download error", "" + e.getMessage());
      uploadImage = null;
    }
    return uploadImage;
  }

  /**
   * Handles the Weibo authorisation dialog: every outcome turns cookies back on, and only success
   * stores the token and posts.
   */
  private class AuthDialogListener implements WeiboAuthListener {
    CookieManager cookieManager = CookieManager.getInstance();
    @Override
    public void onCancel() {
      cookieManager.setAcceptCookie(true);
    }

    @Override
    public void onComplete(Bundle values) {
      cookieManager.setAcceptCookie(true);
      String token = values.getString("access_token");
      String expires_in = values.getString("expires_in");
      // The token and its expiry come from the dialog's bundle; they are kept through
      // AccessTokenKeeper before posting so later shares can reuse them.
      Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
      AccessTokenKeeper.keepAccessToken(getActivity(), accessToken);
      publishOnWeibo(accessToken);
    }

    @Override
    public void onError(WeiboDialogError e) {
      cookieManager.setAcceptCookie(true);
    }

    @Override
    public void onWeiboException(WeiboException e) {
      cookieManager.setAcceptCookie(true);
    }
  }

  /**
   * Switches between full screen with the fake menu hidden and normal mode with it shown; ignored
   * while the fragment is not attached.
   */
  private void setScreenMode(boolean fullscreen) {
    if(isAdded()) {
      if (fullscreen) {
        MainActivity.activity.fakeMenu.setVisibility(View.GONE);
        // Adding one flag and clearing its opposite leaves exactly one of FULLSCREEN and
        // FORCE_NOT_FULLSCREEN set.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } 
      else {
        MainActivity.activity.fakeMenu.setVisibility(View.VISIBLE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
  }

  /**
   * Same visual reset as showMenuBar, but leaves menuButtons' visibility and the stored preference
   * untouched.
   */
  public void initMenuBar() {
    if (menuButtons != null) {
      if (actionBar != null) actionBar.show();
      btn.setVisibility(View.INVISIBLE);
      setScreenMode(false);
    }
  }

  /**
   * Shows the toolbar and action bar, hides the floating button and leaves full screen; does
   * nothing without a toolbar layout.
   */
  public void showMenuBar() {

    if (menuButtons != null) {
      menuButtons.setVisibility(View.VISIBLE);
      if (actionBar != null) actionBar.show();
      btn.setVisibility(View.INVISIBLE);
      setScreenMode(false);
      if (isAdded()) {
        // Stores false under isShowToolBar; setupPageControl reads true there as the bar having
        // been hidden, so false records that it is shown.
        SharedPreferences prefs = getActivity().getSharedPreferences("IMarker", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isShowToolBar", false);
        prefsEditor.commit();
      }
    }
  }

  /**
   * Hides the toolbar, action bar and share menu, enters full screen and records the state; the
   * floating button then takes over.
   */
  public void hideMenuBar() {
    if (menuButtons != null) {
      if (actionBar != null) actionBar.hide();
      setScreenMode(true);
      menuButtons.setVisibility(View.GONE);
      if (shareMenu != null && shareMenu.getVisibility() == View.VISIBLE) {
        shareMenu.setVisibility(View.GONE);
      }
      // Stores true under isShowToolBar, which setupPageControl treats as the toolbar being
      // hidden.
      SharedPreferences prefs = getActivity().getSharedPreferences("IMarker", Context.MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putBoolean("isShowToolBar", true);
      prefsEditor.commit();
      // The floating button appears 200 ms after the bars are hidden; tapping it calls showMenuBar
      // through onTouch.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          fakeBottomBar.setVisibility(View.INVISIBLE);
          btn.setVisibility(View.VISIBLE);
        }
      }, 200);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so a recreated fragment can inflate the same layout even if it was rebuilt through the
    // default constructor.
    outState.putInt("mResourceId", mResourceId);
  }

  /**
   * Tells a tap from a drag on the floating button: a release before dragging starts toggles the
   * bars, while movement after dragTime moves the button under the finger.
   */
  @Override
  public boolean onTouch(View view, MotionEvent me) {
    if(me.getAction() == MotionEvent.ACTION_DOWN) {
      status = CLICK;
      startTime = System.currentTimeMillis();
    }
    if(me.getAction() == MotionEvent.ACTION_UP){
      // A release still in CLICK state is a tap; it toggles based on the action bar's visibility,
      // or always shows the bars when there is no action bar.
      if(status == CLICK) {
        if (actionBar != null) {
          if (actionBar.isShowing()) {
            hideMenuBar();
          } else {
            showMenuBar();
          }
        } else {
          showMenuBar();
        }
      }
      status = STOP_DRAGGING;
      Log.i("Drag", "Stopped Dragging");
    }
    else if(me.getAction() == MotionEvent.ACTION_MOVE && ((status == CLICK && System.currentTimeMillis() - startTime >= dragTime) || status == DRAGGING)) {
      status = DRAGGING;
      // The button is centred under the finger horizontally and placed just above it; for example,
      // with screenWidth 1080, button width 100 and rawX 1070, 1020 is clamped to 980 so the
      // button stays on screen.
      int left_margin = (int) me.getRawX() - btn.getWidth() / 2;
      if (left_margin < 0) left_margin = 0;
      else if (left_margin > screenWidth - btn.getWidth())
        left_margin = screenWidth - btn.getWidth();
      int top_margin = (int) me.getRawY() - btn.getHeight();
      if (top_margin < 0) top_margin = 0;
      else if (top_margin > screenHeight - btn.getHeight())
        top_margin = screenHeight - btn.getHeight();
      params.setMargins(left_margin, top_margin, 0, 0);
      btn.setLayoutParams(params);
      btn.invalidate();
    }
    // Returning false leaves the event unconsumed, so the button's own press handling still runs.
    return false;
  }

  public void refreshWebView() {
    if (webView != null) {
      webView.reload();
    }
  }

  /**
   * Asks the server to mark the current node as a favourite; the reply is handled in returnResult,
   * which flips favourite on success.
   */
  private void addMyFavorite() {
    if(((IMarkerApplication)getActivity().getApplication()).isLogin()){
      SharedPreferences appSharedPrefs = PreferenceManager
                                         .getDefaultSharedPreferences(getActivity());
      Gson gson = new Gson();
      String json = appSharedPrefs.getString("loginUser", "");
      // The login user is read from the JSON stored under loginUser in default preferences; this
      // path relies on isLogin meaning that entry exists.
      LoginUser user = gson.fromJson(json, LoginUser.class);
      Context context = getActivity();
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("APIVersion", IMarkerApplication.API_VERSION);
      params.put("NodeType", shareInfo.get("NodeType"));
      params.put("NodeID", shareInfo.get("NodeID"));
      params.put("isLogined", "true");
      params.put("UserID", user.getUserId());
      params.put("eToken", user.getToken());
      params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(context));
      params.put("LCID", IMarkerApplication.changeReadableLanguage(context));
      params.put("SetFavorite", "true");


      addFavoriteAPI = new AsyncTaskAPI(getActivity(), this,
          AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, AsyncTaskAPI.MEMBERSHIP_SET_FAVOURITE, params);
      addFavoriteAPI.execute();

    }
    else{

      IMarkerApplication.alert(getActivity(), null,
        getString(R.string.login_required_msg)).show();
    }

  }

  /**
   * Mirror of addMyFavorite with SetFavorite false; the same success handling in returnResult
   * flips favourite back.
   */
  private void removeMyFavorite() {
    if (((IMarkerApplication)getActivity().getApplication()).isLogin()) {

      SharedPreferences appSharedPrefs = PreferenceManager
                                         .getDefaultSharedPreferences(getActivity());
      Gson gson = new Gson();
      String json = appSharedPrefs.getString("loginUser", "");
      LoginUser user = gson.fromJson(json, LoginUser.class);
      Context context = getActivity();
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("APIVersion", IMarkerApplication.API_VERSION);
      params.put("NodeType", shareInfo.get("NodeType"));
      params.put("NodeID", shareInfo.get("NodeID"));
      params.put("isLogined", "true");
      params.put("UserID", user.getUserId());
      params.put("eToken", user.getToken());
      params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(context));
      params.put("LCID", IMarkerApplication.changeReadableLanguage(context));
      params.put("SetFavorite", "false");

      removeFavoriteAPI = new AsyncTaskAPI(getActivity(), this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, AsyncTaskAPI.MEMBERSHIP_SET_FAVOURITE, params);
      removeFavoriteAPI.execute();
    } else {

      IMarkerApplication.alert(getActivity(), null,
        getString(R.string.login_required_msg)).show();
    }

  }
  
  /**
   * Asks the server whether the current node is a favourite; works logged out too, and
   * returnResult applies the answer and upgrades the page control.
   */
  public void getFavourite() {


    // Without NodeType and NodeID there is nothing to look up, so no request is sent.
    if (shareInfo != null 
      && shareInfo.containsKey("NodeType") 
      && shareInfo.containsKey("NodeID")) {

      SharedPreferences appSharedPrefs = PreferenceManager
                                       .getDefaultSharedPreferences(getActivity());
      Gson gson = new Gson();
      String json = appSharedPrefs.getString("loginUser", "");
      LoginUser user = gson.fromJson(json, LoginUser.class);
      Context context = getActivity();
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("APIVersion", IMarkerApplication.API_VERSION);
      params.put("NodeType", shareInfo.get("NodeType"));
      params.put("NodeID", shareInfo.get("NodeID"));
      params.put("isLogined", Boolean.toString(((IMarkerApplication)getActivity().getApplication()).isLogin()));
      // Logged-out users send empty UserID and eToken rather than leaving the keys out.
      if (user != null) {
        params.put("UserID", user.getUserId());
        params.put("eToken", user.getToken());
      } else {
        params.put("UserID", "");
        params.put("eToken", "");
      }
      params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(context));
      params.put("LCID", IMarkerApplication.changeReadableLanguage(context));
      
      getFavouriteAPI = new AsyncTaskAPI(getActivity(), this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, AsyncTaskAPI.MEMBERSHIP_GET_FAVOURITE, params, false);
      getFavouriteAPI.execute();
    }
  }

  private boolean isFavourite() {
    return favourite;
  }

  /**
   * Clears shareInfo on a background thread, but only after pageIsSet shows that setShareInfo's
   * UI-thread step has run, so that step never sees the share info removed underneath it.
   */
  public void clearShareInfo() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // wait until the page control has been set up for the current share info
        while (true) {
          if (pageIsSet) break;
        }
        shareInfo = null;
        Thread.currentThread().interrupt();
      }
    });
    thread.start();
  }

  /**
   * Installs new share data and rebuilds the page controls for it; pageIsSet is cleared first and
   * set again only after the UI-thread step.
   */
  public void setShareInfo(HashMap<String, String> map) {
    pageIsSet = false;
    shareInfo = map;
    shareable = false;
    if (shareInfo != null) {
      //Setup Share Options
      if (shareInfo.containsKey("isShareEnabled") && shareInfo.containsKey("ShareText")) {
        shareable = Boolean.parseBoolean(shareInfo.get("isShareEnabled"));
        if (shareable) {
          if (shareInfo.get("ShareText").length() == 0) shareable = false;
        }
      }
    }
    if (isAdded()) {
      // The controls change views, so they are rebuilt on the UI thread, and only while the
      // fragment is attached.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.d("page control", "page control: set share info");
          // Only items with NodeID, NodeType and isShareEnabled get the toolbar; that mode starts
          // getFavourite, whose reply later switches to CONTROL_WITH_FAVOURITE.
          if (shareInfo != null && shareInfo.containsKey("NodeID") && shareInfo.containsKey("NodeType") && shareInfo.containsKey("isShareEnabled")) {
            setupPageControl(PAGE_CONTROL.CONTROL_WITHOUT_FAVOURITE);
          } else {
            setupPageControl(PAGE_CONTROL.NO_CONTROL);
          }
          pageIsSet = true;
        }
      });
    }
  }

  /**
   * Picks the page-control mode from the configured URL patterns, preferring the item's NodeURL
   * over the web view's current URL, and falls back to no controls without a URL or config.
   */
  public void CheckPageControl() {
    String url = null;
    if (shareInfo != null) url = shareInfo.get("NodeURL");
    if (url == null && webView != null) {
      url = webView.getUrl();
    }
    if (url != null && IMarkerApplication.config != null) {
      ArrayList<String> hasControl = IMarkerApplication.config.getWebview_layout()
                                                   .getHas_control();
      ArrayList<String> noControl = IMarkerApplication.config.getWebview_layout()
                                                   .getNo_control();
      // The longest matching pattern across both lists wins, and a no-control pattern must be
      // strictly longer to override; e.g. for /Article/Detail/5, has-control Article (7
      // characters) loses to no-control Article/Detail (14).
      int matchLength = 0;
      PAGE_CONTROL mode = PAGE_CONTROL.NO_CONTROL;
      for (int i = 0; i < hasControl.size(); i++) {
        String matching = hasControl.get(i);
        if (url.contains(matching)) {
          if (matchLength == 0) {
            mode = PAGE_CONTROL.CONTROL_WITHOUT_FAVOURITE;
            matchLength = matching.length();
          } else if (matching.length() > matchLength) {
            mode = PAGE_CONTROL.CONTROL_WITHOUT_FAVOURITE;
            matchLength = matching.length();
          }
        }
      }
      for (int i = 0; i < noControl.size(); i++) {
        String matching = noControl.get(i);
        if (url.contains(matching)) {
          if (matchLength == 0) {
            mode = PAGE_CONTROL.NO_CONTROL;
            matchLength = matching.length();
          } else if (matching.length() > matchLength) {
            mode = PAGE_CONTROL.NO_CONTROL;
            matchLength = matching.length();
          }
        }
      }
      setupPageControl(mode);
    } else {
      setupPageControl(PAGE_CONTROL.NO_CONTROL);
    }
    Log.d("page control", "page control: check page control");
  }

  /**
   * Wires the toolbar's share menu, full-screen, back and refresh buttons; share and like start
   * disabled until setupPageControl enables them.
   */
  private void setBottomBar() {

    if (contentLayout != null) {
      if (shareMenu != null) {
        shareMenu.setVisibility(View.GONE);
        setupShareOptions();
        // A click on the menu area outside any share button closes the menu.
        shareMenu.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
                hideShareOptions();
          }
        });
      }

      contentLayout.findViewById(R.id.scan_full_screen_button)
        .setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            hideMenuBar();
          }
        });

      setupShareButton(false);
      setupLikeButton(false);

      //Back Button
      contentLayout.findViewById(R.id.scan_back_button).setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {

          // Web history is walked back first, dropping shareInfo since it belonged to the page
          // being left; at the start of history the native back stack is popped instead.
          if (webView != null) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (webView.canGoBack()) {
                  shareInfo = null;
                  webView.goBack();
                } else nativeBackAction();
              } 
            });
          }
        }
      });

      //Refresh Button
      contentLayout.findViewById(R.id.scan_refresh_button).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          refreshWebView();
        }
      });
    }

  }

  /**
   * Toggles the share menu on click; the button is active only when both the caller enables it and
   * the current item is shareable.
   */
  private void setupShareButton(boolean enabled) {
      XButton button = (XButton) contentLayout.findViewById(R.id.scan_share_button);
      button.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          if (shareMenu.getVisibility() != View.VISIBLE) {
            showShareOptions();
          } else {
            hideShareOptions();
          }
        }
      });
      // Disabled buttons are drawn at half opacity, 127 of 255.
      if (enabled && shareable) {
        button.getBackground().setAlpha(255);
        button.setEnabled(true);
      } else {
        button.getBackground().setAlpha(127);
        button.setEnabled(false);
      }
  }

  /**
   * Toggles the node's favourite state for logged-in users, offering a login screen otherwise;
   * enabled only for items with NodeID and NodeType, and its selected state mirrors favourite.
   */
  private void setupLikeButton (boolean enabled) {

      ImageButton button = (ImageButton) contentLayout
                                 .findViewById(R.id.scan_like_button);
      button.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {

          if (((IMarkerApplication)getActivity().getApplication()).isLogin()) {
            if (isFavourite()) {
              removeMyFavorite();
            } else {
              addMyFavorite();
            }
          } else {
          IMarkerApplication.alert(
                  getActivity(),
                  null,
                  getString(R.string.login_required_msg),
                  getString(R.string.cancel),
                  getString(R.string.login_now),
                  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                      dialog.dismiss();

                    }
                  }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                      Intent intent = new Intent(getActivity(),
                          LoginActivity.class);
                      startActivityForResult(intent, 1);

                    }
                  }).show();
          }
        }
      });

      // The button works only when the caller enables it and shareInfo names a node, since the
      // favourite requests need NodeID and NodeType.
      boolean isEnabled = (enabled && shareInfo != null && shareInfo.containsKey("NodeID") && shareInfo.containsKey("NodeType"));

      if (isEnabled) {
        // Before API 11 only ImageView's integer alpha (0 to 255) exists; from API 11 the float
        // View alpha (0 to 1) is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              button.setAlpha(255);
        } else {
              button.setAlpha(1f);
        }
        button.setClickable(true);
        if (isFavourite()) {
          button.setSelected(true);
        } else {
          button.setSelected(false);
        }
      } else {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              button.setAlpha(127);
        } else {
              button.setAlpha(0.5f);
        }
        button.setClickable(false);
      }
  }

  /**
   * Applies a toolbar mode and remembers it in currentMode even when there is no toolbar, so
   * onCreateView can reapply it later.
   */
  private void setupPageControl(PAGE_CONTROL mode) {

    currentMode = mode;

    if (contentLayout != null) {

      // isShowToolBar is true after hideMenuBar and false after showMenuBar, so a true value here
      // means the bar was last hidden.
      boolean toolBarHidden = MainActivity.activity.getSharedPreferences("IMarker", Context.MODE_PRIVATE).getBoolean("isShowToolBar", false);

      switch(mode) {
        // No controls: the banner and menu buttons are removed and the screen returns to normal
        // mode with the action bar shown.
        case NO_CONTROL: 

          hideBanner();
          menuButtons.setVisibility(View.GONE);         
          initMenuBar();

          break;
        // Reached from returnResult once the favourite state is known, so the share and like
        // buttons can finally be enabled.
        case CONTROL_WITH_FAVOURITE:

          setupShareButton(true);
          setupLikeButton(true);

          break;
        // Buttons stay disabled while getFavourite runs; the banner is added and the toolbar
        // restored to whichever state the preference recorded.
        case CONTROL_WITHOUT_FAVOURITE:
          setupShareButton(false);
          setupLikeButton(false);
          getFavourite();

          if (MainActivity.bannerEnable) {
            initBanner();
          }

          if (!toolBarHidden) {
            showMenuBar();
          } else {
            hideMenuBar();
          }

          break;
      }
    }


  }

  /**
   * Single callback for every AsyncTaskAPI started here, telling replies apart by the request's
   * api path; a null reply is ignored.
   */
  @Override
  public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {

    if (jsonObject != null) {

      if (asyncTaskAPI.api.equals(AsyncTaskAPI.MEMBERSHIP_SET_FAVOURITE)) {

        try {

          // Success flips favourite, which works for both add and remove because each request asks
          // for the opposite of the current state.
          if (jsonObject.getString("Result").equalsIgnoreCase("SUCCESS")) {

            favourite = !favourite;
            setupLikeButton(true);
            

          } else {

            Toast.makeText(getActivity(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
          }

        } catch (JSONException e) {

          e.printStackTrace();
        }

      } else if (asyncTaskAPI.api.equals(AsyncTaskAPI.MEMBERSHIP_GET_FAVOURITE)) {

        try {
          Log.d("page control", "page control: get favourite");

          favourite = jsonObject.getBoolean("Favorite");

          // The upgrade is skipped if the page has dropped to NO_CONTROL before the reply arrived,
          // so a bare page stays bare.
          if (currentMode != PAGE_CONTROL.NO_CONTROL) {
            setupPageControl(PAGE_CONTROL.CONTROL_WITH_FAVOURITE);
          }

        } catch (JSONException e) {

          e.printStackTrace();

        }

      } else if (asyncTaskAPI.api.equals(AsyncTaskAPI.MEMBERSHIP_REQUEST_LOGOUT)) {
        // A logout reply ends the activity, clears the stored login user and starts MainActivity
        // afresh.
        getActivity().finish();
        SharedPreferences appSharedPrefs = PreferenceManager
          .getDefaultSharedPreferences(getActivity()
              .getApplicationContext());
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString("loginUser", null);
        prefsEditor.commit();

        Intent intent = new Intent (getActivity(), MainActivity.class);
        startActivity(intent);

      } else if (asyncTaskAPI.api.contains(AsyncTaskAPI.CONTENT_HOME_INDEX.replace("_LCID_", ""))
                || asyncTaskAPI.api.contains(AsyncTaskAPI.CONTENT_CAMPAIGN_LIST.replace("_LCID_", ""))
                || asyncTaskAPI.api.contains(AsyncTaskAPI.CONTENT_MERCHANT_LIST.replace("_LCID_", ""))
                || asyncTaskAPI.api.contains(AsyncTaskAPI.CONTENT_ARTICLE_LIST.replace("_LCID_", ""))) {
        if (isAdded()) {
          if (flipView != null) {
            // The first reply creates the adapter and shows page 1; later replies hand the new
            // JSON to the existing adapter.
            if (fvAdapter == null) {
              fvAdapter = new GridAdapter((MainActivity) getActivity(), this, jsonObject.toString(), asyncTaskAPI.api);
              flipView.setAdapter(fvAdapter);
              updatePageNumber(1);
            } else {
              fvAdapter.updatePages(jsonObject.toString());
            }
          }
          if (slideView != null) {
            if (slideAdapter == null) {
              slideAdapter = new SlideGridAdapter((MainActivity) getActivity(), this, jsonObject.toString(), asyncTaskAPI.api);
              slideView.setAdapter(slideAdapter);
              updatePageNumber(1);
            } else {
              slideAdapter.updatePages(jsonObject.toString());
              slideView.getAdapter().notifyDataSetChanged();
            }
          }
        }
      } else if (asyncTaskAPI.api.contains(AsyncTaskAPI.CONTENT_GENERAL.replace("_LCID_", ""))) {
        if (isAdded() && slideView != null) {
          if (slideAdapter == null) {
            slideAdapter = new SlideGridAdapter((MainActivity) getActivity(), this, jsonObject.toString(), asyncTaskAPI.api);
            slideView.setAdapter(slideAdapter);
            updatePageNumber(1);
          } else {
            slideAdapter.updatePages(jsonObject.toString());
            slideView.getAdapter().notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Creates the banner at most once, only while attached and when banners are enabled, then shows
   * it.
   */
  private void initBanner() {
    if (banners == null && MainActivity.bannerEnable && isAdded()) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.article_banner, null);
        banners = new ArticleBanner(this, v);
    }
    showBanner();
  }
  
  private void showBanner() {
    if (MainActivity.bannerEnable) {
      if (banners != null) {
        // A view can have only one parent, so the banner is added with a height of 100 pixels and
        // displayed only when not already attached.
        if (banners.getView().getParent() == null) {
          banners.getView().setLayoutParams(
              new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100));
          mContent.addView(banners.getView());
          banners.displayBanner();
        }
      } else {
        initBanner();
      }
    }
  }

  /**
   * Removes the banner view from the content but keeps the object for reuse by showBanner.
   */
  public void hideBanner() {
    if (MainActivity.bannerEnable) {
      if (banners != null) {
        mContent.removeView(banners.getView());
      }
    }
  }

  public void loadUrl(String url) {
    if (webView != null) {
      webView.loadUrl(url);
    } 
  }

  /**
   * Shows the native top bar with a back button when the back stack has entries and with the title
   * when one is given; the bar is hidden unless a non-empty type name or a node id is set.
   */
  public void updateTopBar(String title) {

    if (contentLayout != null) {
      ViewGroup topBar = (ViewGroup) contentLayout.findViewById(R.id.native_top_bar);
      if (topBar != null) {
        if (MainActivity.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
          XButton backButton = (XButton) topBar.findViewById(R.id.native_back_button);
          backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              nativeBackAction();
            }
          });
          backButton.setVisibility(View.VISIBLE);
          topBar.setVisibility(View.VISIBLE);
        }
        TextView titleView = (TextView) topBar.findViewById(R.id.page_title);
        if (title != null) {
          titleView.setText(title);
          titleView.setVisibility(View.VISIBLE);
          topBar.setVisibility(View.VISIBLE);
        } else {
          titleView.setText("");
        }
        if ((currentTypeName != null && currentTypeName.length() > 0) || currentNodeId != null) {
        } else {
          topBar.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Fills the page label from the num_of_page template and passes the zero-based page and title to
   * the adapters; e.g. page 3 of a 10-page adapter replaces _NUM_ with 3 and _TOTAL_ with 10.
   */
  public void updatePageNumber(int page) {

    if (pageText != null) {


      String text = getString(R.string.num_of_page);
      if (fvAdapter != null) {
        text = text.replace("_NUM_", ""+page).replace("_TOTAL_", ""+fvAdapter.totalPage);
      }
      if (slideAdapter != null) {
        // Once the flip adapter has filled the placeholders, these replacements find nothing, so
        // with both adapters the flip adapter's total is shown.
        text = text.replace("_NUM_", ""+page).replace("_TOTAL_", ""+slideAdapter.totalPage);
      }

      pageText.setText(text);

    }
    if (fvAdapter != null) {
      fvAdapter.currentPage = page - 1;
      // The home index without a node id shows no title; every other path shows the adapter's page
      // title.
      if (fvAdapter.currentPath.contains(AsyncTaskAPI.CONTENT_HOME_INDEX.replace("_LCID_", "")) && currentNodeId == null) {
        updateTopBar(null);
      } else {
        updateTopBar(fvAdapter.pageTitle);
      }
    }
    if (slideAdapter != null) {
      slideAdapter.currentPage = page - 1;
      if (slideAdapter.currentPath.contains(AsyncTaskAPI.CONTENT_HOME_INDEX.replace("_LCID_", "")) && currentNodeId == null) {
        updateTopBar(null);
      } else {
        updateTopBar(slideAdapter.pageTitle);
      }
    }
  }

  /**
   * Pops the native back stack only when it has entries, so the first screen is never closed from
   * here.
   */
  public void nativeBackAction() {

    if (MainActivity.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
      MainActivity.activity.onBackPressed();
    }
  }

  /**
   * Convenience overloads start at position 0 and without a loading indicator.
   */
  public void getGridLayout(String apiPath, String nodeId, String typeName) {
    getGridLayout(apiPath, nodeId, typeName, 0, false);
  }

  public void getGridLayout(String apiPath, String nodeId, String typeName, int position) {
    getGridLayout(apiPath, nodeId, typeName, position, false);
  }

  /**
   * Requests one grid page for the flip or slide view, with the language code put into apiPath;
   * the reply is handled in returnResult and nothing is sent while detached or with neither view
   * present.
   */
  public void getGridLayout(String apiPath, String nodeId, String typeName, int position, boolean showLoading) {

    if (!(flipView == null && slideView == null)) {
      if (isAdded()) {
        String url = apiPath.replace("_LCID_", IMarkerApplication.changeReadableLanguage(getActivity()));
        
        SharedPreferences appSharedPrefs = PreferenceManager
          .getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String json = appSharedPrefs.getString("loginUser", "");
        LoginUser user = gson.fromJson(json, LoginUser.class);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("APIVersion", IMarkerApplication.API_VERSION);
        if (flipView != null) {
          // A flip view that has not flipped yet reports -1 and asks for page 1; otherwise its
          // zero-based page plus one is sent.
          if (flipView.getCurrentPage() == -1) {
            params.put("CurrentPage", "1");
          } else {
            params.put("CurrentPage", ""+(flipView.getCurrentPage() + 1));
          }
        }
        if (slideView != null) {
          // For the slide view the caller's position decides the page and overrides any flip
          // value.
          params.put("CurrentPage",""+(position+1));
        }
        if (nodeId != null) {
          params.put("NodeID", nodeId);
        }
        if (typeName != null) {
          params.put("typeName", typeName);
        } else {
          params.put("typeName", "");
        }

        if (user != null) {
          params.put("isLogined", "true");
          params.put("UserID",user.getUserId());
          params.put("eToken",user.getToken());
        } else {
          params.put("isLogined", "false");
        }

        params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(getActivity()));
        params.put("LCID", IMarkerApplication.changeReadableLanguage(getActivity()));

        new AsyncTaskAPI(getActivity(), this, AsyncTaskAPI.CURRENT_WEBAPP_URL, url, params, showLoading).execute();
      }
    }
  }

  /**
   * Returns true for any URL carrying REQUEST::GO_TO_NATIVE, after switching to the native screen
   * its action names; the marker must be followed by a query string.
   */
  public boolean checkGotoNative(String detailUrl) {

      if (detailUrl.contains("REQUEST::GO_TO_NATIVE")) {
        // The regex drops the marker and an optional question mark, so
        // REQUEST::GO_TO_NATIVE?action=merchant/12 gives the query action=merchant/12, which leads
        // to nativeMerchant with 12.
        HashMap<String, String> urlMap = CustomWebView.getQueryMap(detailUrl.split("REQUEST::GO_TO_NATIVE\\??")[1]);
        if (urlMap.get("action") != null) {
          String [] action = urlMap.get("action").split("/");
          String typeName = urlMap.get("typeName");
          
          // The number of slash-separated action parts decides the target: one part names a list,
          // two add a node id, and three are used only for the favourite page with a node id.
          switch (action.length) {
            case 1:

              // homepage and homelist must match exactly, while the other names match as
              // substrings of the lower-cased part.
              if (action[0].toLowerCase().equals("homepage")) {
                nativeHome(null);
              } else if (action[0].toLowerCase().contains("merchantlist")) {
                nativeMerchant(null);
              } else if (action[0].toLowerCase().contains("campaignlist")) {
                nativeCampaign(null);
              } else if (action[0].toLowerCase().contains("favourite")) {
                nativeFavourite(null);
              } else if (action[0].toLowerCase().contains("back")) {
                  MainActivity.activity.onBackPressed();
              } else if (action[0].toLowerCase().equals("homelist")) {
                nativeGeneral(null, typeName);
              }
              break;
            case 2:

              if (action[0].toLowerCase().equals("homepage")) {
                nativeHome(action[1]);
              } else if (action[0].toLowerCase().contains("merchant")) {
                nativeMerchant(action[1]);
              } else if (action[0].toLowerCase().contains("campaign")) {
                nativeCampaign(action[1]);
              } else if (action[0].toLowerCase().contains("favourite")) {
                nativeFavourite(action[1]);
              } else if (action[0].toLowerCase().contains("article")) {
                nativeArticleList(action[1]);
              } else if (action[0].toLowerCase().equals("homelist")) {
                nativeGeneral(action[1], typeName);
              }


              break;
            case 3:
              
              if (action[0].toLowerCase().contains("favourite")) {
                nativeFavourite(action[1], action[2]);
              }

              break;
          }
        }
        return true;
      }
    return false;
  }

  public boolean checkGotoNative(GridAdapter.Page pageItem) {
    return checkGotoNative(pageItem.getDetailUrl());
  }

  public boolean checkGotoNative(SlideGridAdapter.Page pageItem) {
    return checkGotoNative(pageItem.getDetailUrl());
  }

  /**
   * Opens a slide fragment chosen by typeName, merchant, campaign or any other non-empty type as
   * an article, or the home fragment when typeName is null or empty; it goes on the back stack
   * only when a node id is given.
   */
  private void nativeGeneral(String nodeId, String typeName) {

    boolean addBack = false;
    if (nodeId != null) addBack = true;
    // The condition reduces to typeName being non-null and non-empty.
    if (typeName != null && (typeName == null || !typeName.toLowerCase().equals("") )) {
      if (typeName != null && typeName.toLowerCase().equals("merchant")) {
        MainActivity.activity.mainMenuListFragment.switchFragment(new MerchantFragment(R.layout.native_slide_fragment, nodeId, typeName), 0, addBack);
      } else if (typeName != null && typeName.toLowerCase().equals("campaign")) {
        MainActivity.activity.mainMenuListFragment.switchFragment(new CampaignFragment(R.layout.native_slide_fragment, nodeId, typeName), 0, addBack);
      } else { 
        MainActivity.activity.mainMenuListFragment.switchFragment(new ArticleFragment(R.layout.native_slide_fragment, nodeId, typeName), 0, addBack);
      } 
    } else {
      MainActivity.activity.mainMenuListFragment.switchFragment(new HomeFragment(R.layout.native_slide_fragment, nodeId, typeName), 0, addBack);
    }
  }

  /**
   * The home, merchant and campaign openers differ only in fragment type; each adds to the back
   * stack only when a node id is given.
   */
  private void nativeHome(String nodeId) {

    if (nodeId != null) {
      MainActivity.activity.mainMenuListFragment.switchFragment(new HomeFragment(R.layout.native_home_fragment, nodeId), 0, true);
    } else {
      MainActivity.activity.mainMenuListFragment.switchFragment(new HomeFragment(R.layout.native_home_fragment, nodeId), 0, false);
    }
  }

  private void nativeMerchant(String nodeId) {

    if (nodeId != null) {
      MainActivity.activity.mainMenuListFragment.switchFragment(new MerchantFragment(R.layout.native_home_fragment, nodeId), 0, true);
    } else {
      MainActivity.activity.mainMenuListFragment.switchFragment(new MerchantFragment(R.layout.native_home_fragment, nodeId), 0, false);

    }

  }

  private void nativeCampaign(String nodeId) {

    if (nodeId != null) {
      MainActivity.activity.mainMenuListFragment.switchFragment(new CampaignFragment(R.layout.native_home_fragment, nodeId), 0, true);
    } else {
      MainActivity.activity.mainMenuListFragment.switchFragment(new CampaignFragment(R.layout.native_home_fragment, nodeId), 0, false);

    }

  }

  /**
   * Opens an article list only for a given node id, and never puts it on the back stack.
   */
  private void nativeArticleList(String nodeId) {

    if (nodeId != null) {
      MainActivity.activity.mainMenuListFragment.switchFragment(new ArticleFragment(R.layout.native_home_fragment, nodeId), 0, false);
    }

  }

  /**
   * Toolbar modes: none at all, full share and favourite controls, or controls shown but disabled
   * while the favourite state is fetched.
   */
  public enum PAGE_CONTROL {

    NO_CONTROL, CONTROL_WITH_FAVOURITE, CONTROL_WITHOUT_FAVOURITE
  }

  private void nativeFavourite(String page) {
    nativeFavourite(page, null);
  }

  /**
   * Opens the favourites either as the configured web page or as the native fragment, depending on
   * MainActivity.nativeFavourite; a non-null nodeId puts the screen on the back stack.
   */
  private void nativeFavourite(String page, String nodeId) {
    if (!MainActivity.nativeFavourite) {
      MainActivity.activity.openBrowserFragment(IMarkerApplication.config.getButton_urls().getMenu_my_favorite(), nodeId != null);
    } else {
      MainActivity.activity.mainMenuListFragment.switchFragment(new MyFavouriteFragment(R.layout.native_my_favourites), 2, nodeId != null);
    }
  }

}
