/*
 * WebViewClient that keeps WebViewActivity's currentUrl, currentTitle, address bar and navigation
 * buttons in step with page loads. A page start shows the raw URL and clears the title; a page
 * finish picks a usable title and shows it unless the user is typing in the address bar.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** WebViewActivity 内部 WebViewClient 实现，处理页面加载事件 */
public final class WebPageClient extends WebViewClient
{
    public final WebViewActivity activity;

    public WebPageClient(WebViewActivity activity) { this.activity = activity; }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        WebViewActivity a = this.activity;
        // The title is cleared here so onPageFinished falls back to the URL if no usable title
        // arrives.
        a.currentUrl = url; a.currentTitle = ""; a.urlEditText.setText(url); WebViewActivity.updateNavButtons(a);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        WebViewActivity a = this.activity;
        a.currentUrl = url; String title = view.getTitle();
        // A null, empty or URL-equal title is ignored, keeping any title set earlier, for instance
        // by onReceivedTitle.
        if (title != null && !title.isEmpty() && !title.equals(url)) a.currentTitle = title;
        if (!a.urlEditText.isFocused()) a.urlEditText.setText(a.currentTitle.isEmpty() ? url : a.currentTitle);
        WebViewActivity.updateNavButtons(a);
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError error)
    {
        r.isForMainFrame();
    }

    @Override
    public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) { handler.cancel(); Toast.makeText(this.activity, "SSL 证书错误", Toast.LENGTH_SHORT).show(); }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return null; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return false; }
}
