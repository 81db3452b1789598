/*
 * Pull-to-refresh layout that asks the attached web view, not its own child, whether the content
 * can still scroll up.
 */
package de.hitcom.ceasy.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh around the web view: a pull starts a refresh only while the page is scrolled to
 * its top.
 */
public class WebViewSwipeRefreshLayout extends SwipeRefreshLayout {
    private WebView webView;

    public WebViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean canChildScrollUp() {
        // At scrollY 0 this returns false and a downward pull may refresh; at 120 it returns true
        // and the pull scrolls the page. Before setWebView the layout's own check applies.
        return webView != null ? webView.getScrollY() > 0 : super.canChildScrollUp();
    }
}
