/*
 * A WebView client that decides what happens to each link. mailto and tel links, ceasy app
 * actions, other configured views and external apps are each routed in their own way. The client
 * also answers HTTP auth challenges from configured rules and reports main-frame load errors as
 * the local broadcast onWebViewError. When caching is enabled, cacheable GET requests are answered
 * with a LazyWebResponse, which on first access loads from the network or the CacheManager and
 * falls back to an error page. The forceReload flag links these paths: it is set by intercepted
 * requests, cleared in onPageFinished, and makes every cacheable request of the current page load
 * refetch.
 */
package webcache;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.cache.CacheEntry;
import app.cache.CacheManager;
import app.config.BaseWebActivity;
import app.config.ConfigManager;
import app.config.NetworkChecker;

import de.hitcom.ceasy.Application;
import de.hitcom.ceasy.BuildConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import timber.log.Timber;
import app.util.UserAgentProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheWebViewClient extends WebViewClient {

  private BaseWebActivity activity;
  private ConfigManager settings;
  /**
   * URL of the page last started, set in onPageStarted. It gates HTTP auth and is reported in
   * error broadcasts.
   */
  private String currentUrl;

  /**
   * Set from shouldInterceptRequest, which WebView calls off the UI thread, and cleared in
   * onPageFinished. This is why it is volatile.
   */
  private volatile Boolean forceReload = false;

  public CacheWebViewClient(BaseWebActivity activity) {
    this.activity = activity;
    this.settings = ConfigManager.getInstance(activity.getApplicationContext());
  }

  /**
   * The broadcast carries the failing url, the current page URL and the code.
   * shouldOverrideUrlLoading sends 9998 when no app handles a link.
   */
  private void sendErrorBroadcast(String url, int error) {
    Intent intent = new Intent("onWebViewError");
    intent.putExtra("url", url);
    intent.putExtra("currentUrl", currentUrl);
    intent.putExtra("errorCode", error);
    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // below 23 (deprecated api); from 23 on the new api handles errors
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Timber.d("deprecated | url: " + failingUrl + " - error: " + errorCode + " - " + description);
      // Only a failure of the page itself stops loading and is reported; failing subresources are
      // just logged.
      if (failingUrl.equals(view.getUrl())) {
        view.stopLoading();
        sendErrorBroadcast(failingUrl, errorCode);
      }
    }
  }

  /**
   * Walks the configured authentification rules in order and returns user and password for the
   * first rule that matches and has a credentials resource. Returns null when no rule qualifies.
   */
  private HashMap<String,String> findCredentials(String url) {
    JSONObject rule;
    JSONArray rules = (JSONArray) settings.getValueAt("authentification", "rules");
    for (int i = 0; i < rules.length(); i++) {
      try {
        rule = rules.getJSONObject(i);
        Pattern check = Pattern.compile(rule.getString("pattern"));
        // find matches the pattern anywhere in the URL, so a pattern /intern/ matches every URL
        // containing that path part.
        if (check.matcher(url).find()) {
          HashMap<String, String> out = new HashMap<>();
          // useCredentials picks a string-array resource named credentials_ plus its value, so
          // staging gives credentials_staging. Element 0 is the user and element 1 the password.
          int identifier = activity.getResources()
            .getIdentifier("credentials_" + rule.getString("useCredentials"), "array", activity.getApplicationInfo().packageName);
          // getIdentifier returns 0 when no such resource exists, and the loop then moves on to
          // the next rule.
          if (identifier > 0) {
            String[] credentials = activity.getResources().getStringArray(identifier);
            out.put("user", credentials[0]);
            out.put("password", credentials[1]);
            return out;
          }
        }
      } catch (JSONException e) {
        // A rule missing pattern or useCredentials is skipped instead of ending the search.
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // Ends the forced reload, so the next page load goes through the cache again unless a request
    // asks otherwise.
    forceReload = false;
    activity.stopRefreshing();
    super.onPageFinished(view, url);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    this.currentUrl = url;
    activity.startRefreshing();
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
    // credentials go only to the host of the page whose URL matched the rule
    HashMap<String, String> credentials = host.equals(Uri.parse(currentUrl).getHost()) ? findCredentials(currentUrl) : null;
    if (credentials != null) {
      handler.proceed(credentials.get("user"), credentials.get("password"));
    } else {
      // No host match or no qualifying rule: the default handling applies, which cancels the
      // request.
      super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    return super.shouldInterceptRequest(view, url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Uri uri = Uri.parse(url);
    // Looked up before any branch. Null means no configured view claims the URI, and the URI then
    // goes to the system.
    String targetView = settings.findViewForUri(uri);

    try {
      if(url.startsWith("mailto:")) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        return true;
      }

      if(url.startsWith("tel:")) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        return true;
      }
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();
      sendErrorBroadcast(url, 9998);
      return true;
    }

    // For app actions, the host names the action and the whole URI is passed along.
    if (uri.getScheme().equals("ceasy")) {
      activity.dispatchAppAction(uri.getHost(), uri);
      return true;
    } else if (targetView != null && !targetView.equals("_DEFAULT_") && !targetView.equals(activity.getViewIdentifier())) {
      view.stopLoading();
      BaseWebActivity.showView(targetView, url, view.getContext());
      return true;
    } else if (targetView == null) {
      Timber.d("Weitergabe URL an System: %s", url);
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        ex.printStackTrace();
        sendErrorBroadcast(url, 9998);
      }

      return true;
    }
    // Reached for _DEFAULT_ or the current view, letting the WebView load the URL itself.
    return super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public WebResourceResponse shouldInterceptRequest(final WebView webView, final WebResourceRequest request) {
    Timber.d("BEGIN: should intercept %s", request.getUrl().toString());
    if (BuildConfig.CACHING_ENABLED) {
      CacheManager cache = activity.getCacheManager();
      NetworkChecker connectivity = Application.getNetworkChecker();
      Uri uri = request.getUrl();

      // Requests already carrying HitProxyRequest, the marker fetchFromNetwork sets on its own
      // connections, are left to the WebView's normal loading.
      if (hasHeader(request, "HitProxyRequest")) {
        return super.shouldInterceptRequest(webView, request);
      }

      // Forced reload needs a connection and a cacheable URL, plus either the flag or the
      // HitForceReloadUrl header. Offline, the same request falls to the next branch and is served
      // from the cache.
      if (connectivity.isOnline() && cache.isCacheable(uri) && (forceReload || hasHeader(request, "HitForceReloadUrl"))) {
        Timber.d("force reload url request");
        // Once one request carries the header, later cacheable requests of the page reload too,
        // until onPageFinished.
        if (!forceReload) { forceReload = true; }
        return new LazyWebResponse(this, request, connectivity, cache, settings.getTexts("noConnectionDialog"), true);
      } else if (request.getMethod().toUpperCase().equals("GET") && cache.isCacheable(uri)) {
        Timber.d("END: should intercept %s", request.getUrl().toString());
        return new LazyWebResponse(this, request, connectivity, cache, settings.getTexts("noConnectionDialog"));
      }
    }
    // With caching disabled, or for non-GET and non-cacheable requests, the WebView loads them
    // itself.
    return super.shouldInterceptRequest(webView, request);
  }

  private static boolean hasHeader(WebResourceRequest request, String name) {
    Map<String, String> headers = request.getRequestHeaders();
    // A null header map counts as not having the header.
    return headers != null && CacheEntry.findHeader(headers, name) != null;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    Timber.d("url: " + request.getUrl().toString() + " - error: " + error.getErrorCode() + " - " + error.getDescription() + " - main frame? " + request.isForMainFrame());
    // Subresource failures are only logged.
    if (request.isForMainFrame()) {
      view.stopLoading();
      sendErrorBroadcast(request.getUrl().toString(), error.getErrorCode());
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.N)
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // The newer callback funnels into the string variant, so both API levels route links the same
    // way.
    return shouldOverrideUrlLoading(view, request.getUrl().toString());
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static CacheEntry fetchFromNetwork(WebResourceRequest request, CacheManager cache, boolean withoutTimeout) throws IOException {
    Uri uri = request.getUrl();
    Timber.d("fetch new version of: %s (without timeout %b)", uri.toString(), withoutTimeout);
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
      connection.setRequestMethod(request.getMethod());

      // Configure cache
      connection.setUseCaches(false);

      // Set timeouts
      if (!withoutTimeout) {
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(4000);
      }

      Map<String,String> headers = request.getRequestHeaders();
      if (headers != null) {
        Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, String> pair = it.next();
          connection.setRequestProperty(pair.getKey(), pair.getValue());
        }
      }

      // Set after the copied headers, so these two values replace any that came with the WebView
      // request.
      connection.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
      connection.setRequestProperty("HitProxyRequest", "true");

      return readResponse(connection, cache);
    } catch (SocketTimeoutException e) {
      Timber.w("response caching failed due to timeout");
    } catch (IOException  e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Builds a CacheEntry from the connection's status, body, headers and the TTL configured for the
   * URL, and stores it in the cache when the status allows.
   */
  private static CacheEntry readResponse(HttpURLConnection connection, CacheManager cache) throws IOException {
    String url = connection.getURL().toString();
    CacheEntry entry = new CacheEntry(url);
    entry.setStatusCode(connection.getResponseCode());
    entry.readBody(new BufferedInputStream(connection.getInputStream()));
    entry.setTtl(cache.getTtl(Uri.parse(url)));
    entry.setEtag(connection.getContentEncoding());

    Map<String, String> headers = new HashMap<>();
    // getHeaderField returns the last value for a name, so a repeated header keeps a single value.
    for (String name: connection.getHeaderFields().keySet()) {
      headers.put(name, connection.getHeaderField(name));
    }

    entry.setHeaders(headers);

    // Only statuses 100 to 399 are stored, and the entry is returned either way: a 304 is stored,
    // while a 500 is only returned.
    if (entry.getStatusCode() >= 100 && entry.getStatusCode() < 400) {
      cache.storeEntry(entry);
    }

    return entry;
  }

  // response whose content is loaded on first access
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static class LazyWebResponse extends WebResourceResponse {

    WebResourceRequest request;
    CacheWebViewClient webClient;
    NetworkChecker connectivity;
    CacheManager cache;
    JSONObject errorPage;
    /**
     * Set after the first load attempt, successful or not, so loading runs at most once per
     * response.
     */
    boolean loaded = false;
    /**
     * Set only through the second constructor, for requests chosen by a forced reload.
     */
    boolean forceReload = false;

    LazyWebResponse(CacheWebViewClient webClient, WebResourceRequest request, NetworkChecker connectivity, CacheManager cache, JSONObject errorPage) {
      // Placeholder values; loadResponse copies the real status, data and headers in on first
      // access.
      super("", "", null);
      this.webClient = webClient;
      this.request = request;
      this.connectivity = connectivity;
      this.cache = cache;
      this.errorPage = errorPage;
    }

    LazyWebResponse(CacheWebViewClient webClient, WebResourceRequest request, NetworkChecker connectivity, CacheManager cache, JSONObject errorPage, boolean forceReload) {
      this(webClient, request, connectivity, cache, errorPage);
      this.forceReload = forceReload;
    }

    /**
     * A forced reload first tries the network without timeouts and uses the cache workflow only
     * when that fetch gave nothing. Otherwise it goes straight to the cache workflow.
     */
    private void loadResponse() {
      WebResourceResponse localResponse = null;
      try {
        if (forceReload) {
          localResponse = toWebResponse(fetchFromNetwork(request, cache, true));
        }
        if (localResponse == null) {
          // nothing fetched: the cached version, else the error page
          localResponse = handleCacheWorkflow(request);
        }
      } catch (IOException ex) {  }

      // Null when the cache workflow threw, in which case the placeholder values stay.
      if (localResponse != null) {
        try {
          Timber.d("Response: get data " + request.getUrl().toString() + " / " + localResponse.getStatusCode() + " / " + localResponse.getReasonPhrase() + " / " + localResponse.getResponseHeaders());
          // Status and reason are copied first. If they are rejected, the IllegalArgumentException
          // skips copying the data, encoding, MIME type and headers.
          setStatusCodeAndReasonPhrase(localResponse.getStatusCode(), localResponse.getReasonPhrase());
          setData(localResponse.getData());
          setEncoding(localResponse.getEncoding());
          setMimeType(localResponse.getMimeType());
          setResponseHeaders(localResponse.getResponseHeaders());
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
        }
      }

      loaded = true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InputStream getData() {
      // Each of these four getters triggers the one-time load, so whichever one the WebView reads
      // first pays for the network or cache access.
      if (!loaded) loadResponse();
      return super.getData();
    }

    @Override
    public Map<String, String> getResponseHeaders() {
      if (!loaded) loadResponse();
      return super.getResponseHeaders();
    }

    @Override
    public String getMimeType() {
      if (!loaded) loadResponse();
      return super.getMimeType();
    }

    @Override
    public String getEncoding() {
      if (!loaded) loadResponse();
      return super.getEncoding();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse toWebResponse(CacheEntry entry) {
      // A null entry, as from a failed fetch, gives null so the caller can fall back.
      if (entry == null) {
        return null;
      }

      WebResourceResponse response = null;
      byte[] body = entry.getBody();
      ByteArrayInputStream dataStream = (body != null) ? new ByteArrayInputStream(body) : null;

      // A 3xx entry is not passed to the WebView. The redirect target is looked up through the
      // cache workflow and its response is returned in place of the 3xx.
      if (entry.getStatusCode() >= 300 && entry.getStatusCode() <= 399) {
        // redirect
        String location = entry.getHeader("Location");

        Timber.d("Redirect request from " + entry.getUrl() + " to url: " + location);

        // A malformed target or a failing workflow leaves the response null.
        try {
          // Location is resolved against the entry's URL, so a relative ../c on a page at /a/b
          // gives /c on the same host.
          String target = new URL(new URL(entry.getUrl()), location).toString();
          // The redirect is followed as a header-less main-frame GET. Being a new request, it is
          // fetched even during a forced reload.
          response = handleCacheWorkflow(new WebResourceRequest() {
            @Override
            public Uri getUrl() { return Uri.parse(target); }
            @Override
            public String getMethod() { return "GET"; }
            @Override
            public Map<String, String> getRequestHeaders() { return null; }
            @Override
            public boolean hasGesture() { return false; }
            @Override
            public boolean isForMainFrame() { return true; }
            @Override
            public boolean isRedirect() { return false; }
          });
        } catch (IOException ex) {  }

      } else if (entry.getStatusCode() >= 100) {
        // Covers statuses 100 to 299 and 400 and above, always with the reason phrase OK. getEtag,
        // which readResponse fills from the connection's content encoding, becomes the response
        // encoding. A status below 100 yields null.
        response = new WebResourceResponse(
            entry.getMimeType(),
            entry.getEtag(),
            entry.getStatusCode(),
            "OK",
            entry.getHeaders(),
            dataStream);
      }

      return response;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse handleCacheWorkflow(WebResourceRequest request) throws IOException {
      Uri uri = request.getUrl();
      String urlString = uri.toString();

      Timber.d("handle cache workflow: %s", urlString);
      // Read before checking connectivity, so it can serve offline and also serve as the fallback
      // after a failed fetch.
      CacheEntry entry = cache.getCachedEntry(uri);

      if (connectivity.isOnline()) {
        // we are connected to the internet

        Timber.d("Connected: %s", urlString);

        if (entry == null) {
          Timber.d("no cached response: %s", urlString);
        }

        // a forced reload has already tried its own request
        CacheEntry fetched = forceReload && request == this.request ? null : fetchFromNetwork(request, cache, entry == null);

        // With a cached entry, the fetch uses the 2 and 4 second timeouts, so a slow network falls
        // back to the cache. With none, it waits without limit.
        if (fetched != null) {
          // fetched new response from network
          entry = fetched;
        } else if (entry != null) {
          // fetch failed but we have a version
          Timber.w("Cache fallback due to connection errors: %s", urlString);
        }
      } else {
        Timber.d("no connection: %s", urlString);
      }

      // deliver the fetched version, else the cached one
      if (entry != null) {
        return toWebResponse(entry);
      }

      // offline or the fetch failed, and no cached response: send error page
      Uri noConnectionUri = Uri.parse(uri.getScheme() + "://" + uri.getHost() + "/app/error/noConnection");
      // The site's own error page is looked up in the cache at /app/error/noConnection on the
      // failing URL's scheme and host.
      CacheEntry errorEntry = cache.getCachedEntry(noConnectionUri);
      if (errorEntry != null) {
        return toWebResponse(errorEntry);
      }

      // fallback when no error page is provided
      Timber.d("deliver fallback error page");
      // Last resort built from the noConnectionDialog texts, sent as UTF-8 HTML with status 404.
      // optString yields an empty string for a missing headline or body.
      String output = "<h1>" + errorPage.optString("headline") + "</h1><p>" + errorPage.optString("body") + "</p>";
      ByteArrayInputStream dataStream = new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8));
      return new WebResourceResponse(
          "text/html",
          "UTF-8",
          HttpURLConnection.HTTP_NOT_FOUND,
          "Not Found",
          new HashMap<String, String>(),
          dataStream);
    }
  }

}
