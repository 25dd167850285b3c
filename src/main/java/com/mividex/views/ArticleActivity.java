/*
 * Shows one article in a WebView. The article comes from saved state, from the launching intent,
 * or from a background loader fetch. Content is shown either by loading raw_html_url directly or
 * by wrapping article.html in a generated page whose width fits the screen. Each path that renders
 * content then posts MSG_SETUP, and setup() refreshes the menu icons, the action bar and the like
 * state from the article. A WebViewClient sends page links to in-app screens or to an external
 * viewer. Likes go through PostController with a local count change, and PostListener callbacks
 * update the liked state.
 */
package com.mividex.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mividex.R;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.controllers.StartupController;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DeviceHelper;
import com.mividex.helpers.DrawHelper;
import com.mividex.helpers.MailHelper;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Article;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;

public class ArticleActivity extends BDetailFragmentActivity implements PostController.PostListener {
    private static final String TAG = "ArticleActivity";
    /**
     * Bundle key for the article; onSaveInstanceState writes it only when the article has html or
     * a raw URL to show again.
     */
    private static final String SAVE_ARTICLE = "com.mividex.views.ArticleActivity.SAVE_ARTICLE";
    protected static final int MSG_SETUP = 0;
    private WebView mWebView;
    private String mUrlString;
    private Article mArticle;
    /**
     * Width in density-independent pixels used for the generated page. It starts as the screen
     * width and is later capped at 600. contentWidth is always 20 less.
     */
    private int bodyWidth;
    private int contentWidth;
    protected WebViewClient articleWebViewClient = new WebViewClient() {
        // Always returns true, so the WebView never navigates by itself. A link with a scheme that
        // doesn't start with "http", such as tel:, does nothing.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Links with no scheme, a leading "/", or this site root stay in the app. Any other
        	// link starting with "http" opens externally.
        	String absMividexUrl = "http://www.storefront.example/";
            // relative links and links to the site itself are handled in the app
            if (Uri.parse(url).getScheme() == null || 
                url.indexOf("/") == 0 || url.indexOf(absMividexUrl) == 0) {
            	if (url.indexOf(absMividexUrl) == 0) {
            	  // Cutting at length minus one keeps the root's final "/". For example, the site
            	  // root followed by "article/42" becomes "/article/42", which ApiHelper can then
            	  // match.
            	  url = url.substring(absMividexUrl.length() - 1, url.length());
            	}
                Intent i = ApiHelper.getIntentForUrlString(url);
                if (i != null) {
                    startActivity(i);
                } else {
                  // No in-app screen matched, so the path is opened in a browser with the site
                  // host put back in front.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storefront.example" + url)));
                }
            } else if (url.indexOf("http") == 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        };
    };

    /**
     * Handler with no explicit looper, bound to the thread that creates the activity. setup()
     * therefore runs on that thread after the current callback returns.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SETUP) {
                setup();
            }
        }
    };

  @SuppressLint("SetJavaScriptEnabled") @Override
    public void onCreate(Bundle savedInstanceState) {
        // The WebView is set up (client, JavaScript, user agent) before any content is loaded.
        // Every load path below relies on that.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_article);
        mWebView = (WebView) findViewById(R.id.article_webview);
        mWebView.setWebViewClient(articleWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setUserAgentString(StartupController.getInstance(getBaseContext()).getUserAgentString());

        disableControls();
        float scale = getResources().getDisplayMetrics().density;
        // The width is stored in dp so getHtmlData has a fallback while the WebView is not laid
        // out yet and reports width 0. For example, 1080 px at density 2.0 gives 540.
        bodyWidth = (int) (getResources().getDisplayMetrics().widthPixels / scale);
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable(SAVE_ARTICLE) != null) {
                  mArticle = (Article) savedInstanceState.getSerializable(SAVE_ARTICLE);
                  if (mArticle.html != null) {
                      // Restores the WebView's history, then still reloads the content from the
                      // saved article.
                      mWebView.restoreState(savedInstanceState);
                      if (mArticle.raw_html_url != null)
                          loadRawUrl(mArticle.raw_html_url);
                      else
                          mWebView.loadDataWithBaseURL(null, getHtmlData(mArticle), "text/html", "UTF-8", null);
                      handler.sendEmptyMessage(MSG_SETUP);
                  } else {
                      getArticle();
                  }
            } else {
                getArticle();
            }
        } else if (getIntent() != null) {
            getArticle();
        }
        // This can still be null while a loader fetch is pending; setup() sets it again once the
        // article is known.
        mApiObject = mArticle;
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
    }

    /**
     * An Article passed in the intent is used, unless a restored mArticle already exists. If it
     * has html it is shown at once; otherwise it is fetched. Without an Article, the last path
     * segment of the intent, written as a URI, is used as the article id for a fetch URL that
     * includes mQuery.
     */
    protected void getArticle() {
        if (ApiHelper.getObject(getIntent()) != null && 
            ApiHelper.getObject(getIntent()) instanceof Article) {
            if (mArticle == null)
                mArticle = (Article) ApiHelper
                        .getObject(getIntent());
            if (mArticle.html != null) {
                // raw_html_url wins over html when both are set, as after a restore.
                if (mArticle.raw_html_url != null)
                    loadRawUrl(mArticle.raw_html_url);
                else
                    mWebView.loadDataWithBaseURL(null, getHtmlData(mArticle), "text/html", "UTF-8", null);
                handler.sendEmptyMessage(MSG_SETUP);
            } else {
                // Loader id 0 with this activity as callbacks; the fetch is done in onCreateLoader
                // below.
                getSupportLoaderManager().initLoader(0, null, this);
            }
        } else {
          Uri uri = Uri.parse(getIntent().toUri(Intent.URI_INTENT_SCHEME));
            String id = uri.getLastPathSegment();
            mUrlString = ApiHelper.getUrlStringFromTypeAndId("article", id, mQuery);
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so hackMenu can redraw the icons later from setup(), which may run before or after
        // the menu exists.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.detail_article, menu);
        hackMenu();
        return true;
    }

    /**
     * Does nothing until both the menu and the article exist, so it is called from both
     * onCreateOptionsMenu and setup(). Each handled item gets its count or label drawn onto the
     * icon. Disabled items are drawn at alpha 0x80, half of 0xff. Like, share and comment need a
     * login. Related products needs products_count to be non-zero, and related articles is always
     * enabled.
     */
    public void hackMenu() {
        if (mMenu != null && mArticle != null) {
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem item = mMenu.getItem(i);
                int id = R.drawable.stat_heart;
                switch (item.getItemId()) {
                  case R.id.fav:
                    if (localLiked) {
                        id = R.drawable.stat_heart_selected;
                    }
                    Drawable d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mArticle.likes_count));
                    item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
                    d.setAlpha(item.isEnabled() ? 0xff : 0x80);
                    item.setIcon(d);
                    break;
                  case R.id.share:
                    id = R.drawable.stat_share;
                    d = DrawHelper.writeOnDrawable(this, id,
                        getResources().getString(R.string.share) );
                    item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
                    d.setAlpha(item.isEnabled() ? 0xff : 0x80);
                    item.setIcon(d);
                    break;
                  case R.id.rproduct:
                    id = R.drawable.stat_rproduct;
                    d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mArticle.products_count) );
                    item.setEnabled(mArticle.products_count != 0);
                    d.setAlpha(item.isEnabled() ? 0xff : 0x80);
                    item.setIcon(d);
                    break;
                  case R.id.rarticle:
                    id = R.drawable.stat_rarticle;
                    item.setIcon(DrawHelper.writeOnDrawable(this, id, 
                        getResources().getString(R.string.related)));
                    break;
                  case R.id.comment:
                    id = R.drawable.stat_comment;
                    d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mArticle.comments_count));
                    item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
                    d.setAlpha(item.isEnabled() ? 0xff : 0x80);
                    item.setIcon(d);
                    break;
                  default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;
        switch (item.getItemId()) {
        case R.id.fav:
            PostController pc = PostController.getInstance(getBaseContext());
            pc.toggleLike(mArticle);
            toggleLike();
            return true;
        case R.id.share:
            ActionHelper.showSharing(getSupportFragmentManager(), mArticle, sharingListener);
            break;
        case R.id.rproduct:
            i = ActionHelper.showRelatedProducts(mArticle);
            break;
        case R.id.rarticle:
            i = ActionHelper.showRelatedArticles(mArticle);
            break;
        case R.id.comment:
            i = ActionHelper.showComments(mArticle);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        if (i != null) {
            startActivity(i);
            return true;
        }
        return false;
    }

    @Override
    protected void toggleLike() {
        if (mArticle != null) {
            if (localLiked) {
                mArticle.likes_count--;
            } else {
                mArticle.likes_count++;
            }
        }
        super.toggleLike();
    }
    
    /**
     * Builds a full HTML page around the article body. The width is the WebView's measured width
     * in dp, or the previous bodyWidth when the view measures 0, capped at 600. For example, 800
     * px at density 2 gives body 400 and content 380. The stylesheet URL comes from shared
     * preferences and is empty if never stored. The headline is HTML-encoded, and String.valueOf
     * prints a null headline as "null".
     */
    protected String getHtmlData(Article article) {

        
        String htmlu = "";
        String css =
            getBaseContext().getSharedPreferences(ApiHelper.API_PREFS_KEY, MODE_PRIVATE).getString(ApiHelper.ARTICLE_CSS_KEY, "");
        float scale = getResources().getDisplayMetrics().density;
        int webViewWidth = (int) (mWebView.getWidth() / scale);
        if (webViewWidth <= 0) {
            webViewWidth = bodyWidth;
        }
        // The measured width replaces bodyWidth, so a later call made before layout uses the last
        // measured value.
        bodyWidth = webViewWidth;
        if (bodyWidth > 600)
            bodyWidth = 600;
        contentWidth = bodyWidth - 20;
        String extras = "";
        if (DeviceHelper.isTablet(getBaseContext())) {
            extras = "#cms_content p { font-size:15px; line-height:160%; }";
        }
        String headerHtml = "<html>\n" +
                "<head>\n" +
                    "<meta name=\"viewport\" content=\"width=" + 
                        bodyWidth + ", user-scalable=no initial-scale=1.0\" /><!-- htmlBodyWidth -->\n" +
                    "<link rel=\"stylesheet\" href=\""+
                        css + "\" media=\"screen\" type=\"text/css\" /><!-- css -->\n" +
                    "<script type=\"text/javascript\" src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.2/jquery.min.js\"></script>\n" +
                    "<style>\n" +
                        "#cms_content { margin:auto; position:relative; background-color:#fff; " +
                            "width:"+ contentWidth +"px; " +
                            "padding:10px 0px 50px; " +
                            "margin:auto; " +
                            "overflow:hidden; " +
                            "text-align:left " +
                        "} /* contentWidth */\n" +
                        "body { margin:auto; " +
                            "width:"+ bodyWidth +
                            "; " +
                            " } /* htmlBodyWidth */\n" +
                        "img, #cms_content img, #cms_content p img" +
                            " { max-width:"+ contentWidth +"px; }" +
                            " /* contentWidth */\n" +
                            extras +
                    "</style>\n" +
                    "</head>\n" +
                    "<body>\n" +
                        "<div id=\"cms_content\">\n" +
                    "<h1>" + TextUtils.htmlEncode(String.valueOf(article.headline)) + "</h1><!-- title -->\n" +
                    "";
        htmlu = headerHtml;
        htmlu += replaceYouTubeEmbed(sanitizeArticle(article));
        htmlu += "</div>" +
                "</body>" +
                 "</html>";
        return htmlu;
    }

    /**
     * Only guards against null: it returns article.html unchanged, or "" when the article or its
     * html is null, so the page is built with an empty body.
     */
    public String sanitizeArticle(Article a) {
        String s = "";
        if (a!= null && a.html != null) {
            s = a.html;
        }
        return s;
    }
    
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mArticle != null &&
        (mArticle.html != null || mArticle.raw_html_url != null) ) {
      outState.putSerializable(SAVE_ARTICLE, mArticle);
    }
    mWebView.saveState(outState);
  }

  // replaces an embedded YouTube iframe with a linked thumbnail
  private String replaceYouTubeEmbed(String html) {
    String result = html;
    if (html.indexOf("<iframe") > 0 &&
        html.indexOf("youtube.com/embed/") > 0) {
      String ytEmbedUrl = html.substring(
          html.indexOf("youtube.com/embed/"));
      String ytid = ytEmbedUrl.substring(
          ytEmbedUrl.indexOf("embed/") + 6, ytEmbedUrl.indexOf("\"") );
      
      String playIcon = "<i style=\"background:url('http://du3ocw7zwu4no.cloudfront.net/global/UI---Video-Play.png') no-repeat 0 0; left: 44%; bottom: 40%; position:absolute; height:30px; width: 30px; overflow:hidden; border=0; display:inline-block;\"></i>";
      String newEmbed = "<p><a href=\"http://www.youtube.com/embed/" + ytid + "\"><span style=\"display:block; position:relative; clear:both;\"><img src=\"http://img.youtube.com/vi/" + 
          ytid + "/0.jpg\">" + playIcon + "</span></a></p>";
      
      // Lazy matching spans from an "<iframe" to the nearest "/iframe>" after a youtube.com/embed
      // src. replaceFirst swaps only that one iframe for the thumbnail link.
      result = result.replaceFirst("<iframe.*?src=\".*?youtube.com/embed.*?/iframe>", newEmbed); // should probably make this case insensitive
    }
    return result;
  }
  
  @Override
  public Loader<ApiObject> onCreateLoader(int id, Bundle args) {
    BAsyncTaskLoader<ApiObject> loader = new BAsyncTaskLoader<ApiObject>(this) {
      @Override
      public ApiObject loadInBackground() {
        ArrayList<ApiObject> results = new ArrayList<ApiObject>();
        ApiController api = new ApiController(getBaseContext());
        ArrayList<ApiObject> aa = null;
        String url = null;
        if (mArticle != null) {
          url = ApiHelper.urlStringForItem(mArticle);
          if (mQuery != null) {
            url = ApiHelper.urlStringForItem(mArticle, mQuery);
          }
        } else if (mUrlString != null) {
          url = mUrlString;
        }
        if (url != null) {
          aa = api.parse(api.dataFor(url, null, null));
        }
        if (aa != null) {
          results.addAll(aa);
        }
        error = api.error;
        ApiObject a = null;
        if (!results.isEmpty() && results.size() == 1 && results.get(0) instanceof Article)
          a = results.get(0);
        return a;
      }
    };
    return loader;
  }
  
  @Override
  public void onLoadFinished(Loader<ApiObject> loader, ApiObject result) {
    // A null result, from a failed fetch or a non-Article response, renders nothing and does not
    // post MSG_SETUP.
    mArticle = (Article) result;
    super.onLoadFinished(loader, result);
    if (mArticle != null) {
        if (mArticle.raw_html_url != null) {
          loadRawUrl(mArticle.raw_html_url);
          mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        } else {
          mWebView.loadDataWithBaseURL(null, getHtmlData(mArticle),
              "text/html", "UTF-8", null);
          mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        }
        handler.sendEmptyMessage(MSG_SETUP);
    }
  }

  @Override
  public void onLoaderReset(Loader<ApiObject> loader) {
  }

  /**
   * It is only posted after mArticle is set. So mArticle is non-null here, and is_liked from the
   * server sets the initial liked icon state.
   */
  protected void setup() {
    mApiObject = mArticle;
    logView();
    hackMenu();
    ApiHelper.setActionBarTitles(getSupportActionBar(), mArticle);
    
    if (mArticle.is_liked) {
      setLiked();
    } else {
      setUnliked();
    }
  }
  
  /**
   * Loads a full page by URL and turns on zoom, overview and wide-viewport mode, which the
   * generated-HTML path does not set.
   */
  public void loadRawUrl(String url) {
    mWebView.loadUrl(url);
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
  }
  
  @Override
  public void didComment() {
  }

  @Override
  public void didFailComment(BError error) {
  }

  /**
   * PostController callbacks. Only successful like and unlike change the UI; the other callbacks
   * are empty.
   */
  @Override
  public void didLike() {
    setLiked();
  }

  @Override
  public void didFailLike(BError error) {
  }

  @Override
  public void didUnlike() {
    setUnliked();
  }

  @Override
  public void didFailUnlike(BError error) {
  }

  @Override
  public void didCreateTopic() {
  }

  @Override
  public void didFailCreateTopic(BError error) {
  }

  @Override
  public void didCreatePhoto() {
  }

  @Override
  public void didFailCreatePhoto(BError error) {
  }
  

  /**
   * Shares mApiObject through the Google+ PlusShare builder. The article URL from MailHelper is
   * used as the content URL, the READ call-to-action target and the deep link. The result comes
   * back with request code 0.
   */
  public void doShareGPlus() {
    PlusShare.Builder builder = new PlusShare.Builder(this)
        .addCallToAction("READ", Uri.parse(MailHelper.urlStringFor(mApiObject)),
                         MailHelper.urlStringFor(mApiObject))
        .setType("text/plain")
        .setText(MailHelper.titleFor(mApiObject))
        .setContentUrl(Uri.parse(MailHelper.urlStringFor(mApiObject)))
        .setContentDeepLinkId(MailHelper.urlStringFor(mApiObject), null, null, Uri.parse(MailHelper.urlStringFor(mApiObject)));

    startActivityForResult(builder.getIntent(), 0);
  }

  @SuppressLint("NewApi")
  private void disableControls() {
    mWebView.getSettings().setBuiltInZoomControls(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      mWebView.getSettings().setDisplayZoomControls(false);
  }
}
