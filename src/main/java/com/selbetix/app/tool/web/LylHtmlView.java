/*
 * Turns an HTML string into a column of child views in a LinearLayout. add parses the HTML with a
 * fresh LylHtmlTagHandler, keeps the spanned text and style ranges, then walks the spans in order.
 * Text runs between embeds become AlignTextViews that look up styles in those ranges by absolute
 * offset, while each image, iframe, video or audio span becomes its own ImageView or WebView.
 * Every WebView is kept in webList for stopAll and every image URL in imageList for the photo
 * gallery; each add replaces the kept text and ranges.
 */
package com.selbetix.app.tool.web;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.ui.dialog.PhotoDialog;
import com.selbetix.app.ui.fragment.WebViewFullFragment;
import com.selbetix.app.ui.view.AlignTextView;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.ScriptUtils;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class LylHtmlView {
    LylSeqs lylSeqs;
    /**
     * Flat grey shown while an image loads and when it fails to load.
     */
    private static Drawable mDefaultImageDrawable =
            new ColorDrawable(Color.argb(0xFF, 0xc9, 0xc9, 0xc9));
    Spanned spanned;

    /**
     * Gives a plain-text preview of the last parsed HTML: the first 100 characters plus "..." when
     * longer, with embed placeholder characters removed; empty before any add.
     */
    public String getSpanned() {
        if (spanned == null) return "";
        String tmp;
        if (spanned.length() > 100)
            tmp = spanned.subSequence(0, 100) + "...";
        else tmp = spanned.toString();
        return tmp.replace(String.valueOf(LylHtmlTagHandler.im), "");
    }

    private static LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    MainActivity activity;

    public LylHtmlView(MainActivity activity) {
        this.activity = activity;
    }

    ArrayList<WebView> webList = new ArrayList<>();

    /**
     * Reloading each page ends any audio or video playing in it; the views stay in place and in
     * the list.
     */
    public void stopAll() {
        for (WebView wb : webList) {
            wb.reload();
        }
    }

    /**
     * Shared by every image this object builds, across add calls; each ImageView's tag is its
     * index here.
     */
    ArrayList<String> imageList = new ArrayList<>();

    public void add(Context context, String html, LinearLayout lin) {

        LylHtmlTagHandler tagHandler = new LylHtmlTagHandler();
        spanned = HtmlParser.buildSpannedText(html, tagHandler);
        lylSeqs = tagHandler.getLylSeqs();
        addViewFromSpanned(lin, spanned, context);
    }

    /**
     * startT..endT is the pending text run, textStart the scan position, and startSpans where span
     * i begins, or end once spans run out. With no spans the first pass jumps to end and the whole
     * text becomes one TextView. For text of length 20 with an iframe span at 8..9, text 0..8
     * becomes a TextView, the iframe view follows, and 9..20 becomes the last TextView.
     */
    private void addViewFromSpanned(LinearLayout line, Spanned spanneds, Context context) {
        int textStart = 0;

        int i = 0;
        int startT = 0;
        int endT = 0;
        int end = spanneds.length();
        Object[] spans = spanneds.getSpans(i, end, Object.class);
        int startSpans = (i >= spans.length) ? end : spanneds.getSpanStart(spans[i]);


        while (textStart < end) {
            if (textStart == startSpans) {
                textStart = spanneds.getSpanEnd(spans[i]);
                // Styling spans such as strikethrough stay inside the current text run and only
                // extend it.
                if (isText(spans[i])) {
                    endT = textStart;
                } else {
                    // Drops one newline just before an embed so the text view does not end on an
                    // empty line.
                    if (endT - 1 >= 0 && spanneds.charAt(endT - 1) == '\n') endT--;
                    if (endT > startT) {
                        line.addView(createTextView(spanneds.subSequence(startT, endT), context, startT));
                    }

                    if (spans[i] instanceof ImageSpan) {
                        // Images are added only on Wi-Fi or when App.yidong is set; otherwise the
                        // image is left out, but the text is still split around it.
                        if (VideoUtils.isWifi(activity) || App.yidong)

                            line.addView(createImageView((ImageSpan) spans[i], imageList, context));
                    } else if (spans[i] instanceof LylIframe) {
                        line.addView(createWebView((LylIframe) spans[i], context));
                    } else if (spans[i] instanceof LylVideo) {
                        line.addView(createWebViewVideo((LylVideo) spans[i], context));
                    } else if (spans[i] instanceof LylAudio) {
                        line.addView(createWebViewLylAudio((LylAudio) spans[i], context));
                    }
                    // The next run starts after the embed, so its placeholder character never
                    // reaches a TextView.
                    startT = textStart;
                }
                i++;
                startSpans = (i >= spans.length) ? end : spanneds.getSpanStart(spans[i]);
            } else {
                // Plain text up to the next span start joins the pending run.
                endT = textStart = startSpans;
            }
        }
        if (endT - 1 >= 0 && spanneds.charAt(endT - 1) == '\n') endT--;
        if (endT > startT) {
            line.addView(createTextView(spanneds.subSequence(startT, endT), context, startT));
        }
    }

    /**
     * The box is the screen width less 30 ViewUtils.quan units wide and 40 units tall; the page
     * HTML comes from ScriptUtils for the span's src.
     */
    private View createWebViewLylAudio(LylAudio span, Context context) {
        LinearLayout webLine = new LinearLayout(context);

        final WebView wb = new WebView(context);

        int tw = ViewUtils.width - ViewUtils.quan * 30;
        int th = ViewUtils.quan * 40;
        webLine.setLayoutParams(new LinearLayout.LayoutParams(tw, th));
        wb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        WebSettings webViewSettings = wb.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDefaultTextEncodingName("UTF-8");
        wb.setVerticalScrollBarEnabled(false); //取消 WebView 垂直滚动条
        wb.setHorizontalScrollBarEnabled(false);

        String html = ScriptUtils.audioScript(span.getSrc());
        wb.loadData(html, "text/html; charset=UTF-8", null);

        wb.setWebChromeClient(new WebChromeClient() {
                                  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {


                                  }
                              }
        );
        webList.add(wb);
        webLine.addView(wb);
        return webLine;
    }

    /**
     * Same box as audio but 164 units tall; AndroidMain is added before loadData so the loaded
     * page can call it to toggle fullscreen.
     */
    private View createWebViewVideo(LylVideo span, Context context) {
        LinearLayout webLine = new LinearLayout(context);

        final WebView wb = new WebView(context);

        int tw = ViewUtils.width - ViewUtils.quan * 30;
        int th = ViewUtils.quan * 164;
        webLine.setLayoutParams(new LinearLayout.LayoutParams(tw, th));
        wb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        WebSettings webViewSettings = wb.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDefaultTextEncodingName("UTF-8");
        wb.setVerticalScrollBarEnabled(false); //取消 WebView 垂直滚动条
        wb.setHorizontalScrollBarEnabled(false);

        String html = ScriptUtils.videoScript(span.getSrc());
        wb.addJavascriptInterface(new LylJavaScript(webLine, wb, activity), "AndroidMain");

        wb.loadData(html, "text/html; charset=UTF-8", null);

        wb.setWebChromeClient(new WebChromeClient() {
                                  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {


                                  }
                              }
        );
        webList.add(wb);
        webLine.addView(wb);
        return webLine;
    }

    /**
     * Bridge object exposed to page script as AndroidMain; each WebView gets its own, with its own
     * fullscreen flag.
     */
    class LylJavaScript {
        WebView webView;
        LinearLayout webLine;

        LylJavaScript(LinearLayout webLine, WebView webView, MainActivity activity) {
            this.webView = webView;
            fullscreen = false;
            this.webLine = webLine;
            this.activity = activity;
        }

        MainActivity activity;
        boolean fullscreen = false;

        @JavascriptInterface
        public boolean isOnline() {
            CLog.d("startfull. " + webView + " " + fullscreen);
            if (fullscreen) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                fullscreen = false;
            } else {
                fullscreen = true;
                WebViewFullFragment.src = webView;
                WebViewFullFragment.line = webLine;

                activity.changeto5(new WebViewFullFragment(), MainActivity.MainWebViewFullFragmentString, false);
            }
            return true;
        }
    }

    /**
     * Loads the iframe's src straight into the WebView, in the same 164-unit box as video.
     */
    private View createWebView(LylIframe span, Context context) {
        LinearLayout webLine = new LinearLayout(context);

        final WebView wb = new WebView(context);

        int tw = ViewUtils.width - ViewUtils.quan * 30;
        int th = ViewUtils.quan * 164;
        webLine.setLayoutParams(new LinearLayout.LayoutParams(tw, th));
        wb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        WebSettings webViewSettings = wb.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDefaultTextEncodingName("UTF-8");
        wb.setVerticalScrollBarEnabled(false); //取消 WebView 垂直滚动条
        wb.setHorizontalScrollBarEnabled(false);

        wb.loadUrl(span.getSrc());
        wb.addJavascriptInterface(new LylJavaScript(webLine, wb, activity), "AndroidMain");

        wb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hooks the player's fullscreen button to the AndroidMain interface
                String wholeJS = "var lylzhuru=self.setInterval(\"addfull()\",500);\n" +
                        "function addfull()\n" +
                        "  {\n" +
                        " var jj=document.getElementsByClassName('x-fullscreen');\n" +
                        " if (jj.length==0) return;\n" +
                        " jj[0].onclick = function showMessage() {\n" +
                        "            window.AndroidMain.isOnline();\n" +
                        "        };\n" +
                        "\t\t window.clearInterval(lylzhuru)\n" +
                        "  }\n ";
                // The script retries every 500 ms until an element with class x-fullscreen exists,
                // wires only the first one, then stops its own timer.
                view.loadUrl("javascript:" + wholeJS);
            }
        });

        wb.setWebChromeClient(new WebChromeClient() {
                                  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

                                  }
                              }
        );

        webList.add(wb);
        webLine.addView(wb);
        return webLine;
    }

    /**
     * Makes the URL absolute first: a "/static" path gets DataConest.HOST in front and a
     * protocol-relative "//" URL gets "http:". Tapping opens PhotoDialog over every image
     * collected so far, starting at this one.
     */
    private static View createImageView(ImageSpan imageSpan, final ArrayList<String> imageUrls, final Context context) {
        String source = imageSpan.getSource();
        if (source.startsWith("/static"))
            source = DataConest.HOST + source;
        if (source.startsWith("//")) {
            source = "http:" + source;
        }
        imageUrls.add(source);
        ImageView iv = new ImageView(context);
        iv.setMaxHeight(4000);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setAdjustViewBounds(true);
        iv.setTag(imageUrls.size() - 1);

        ImageCacheManager.loadImage(source, ImageCacheManager.getImageListener(iv,
                mDefaultImageDrawable,
                mDefaultImageDrawable,
                8));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = (Integer) v.getTag();
                Dialog dialog = new PhotoDialog(context, R.style.MyDialog, imageUrls, num);
                dialog.show();
            }
        });
        return iv;
    }

    /**
     * start is this run's offset in the full parsed text, so AlignTextView can find each
     * character's style in lylSeqs while holding only a slice.
     */
    private View createTextView(CharSequence charSequence, Context context, int start) {
        TextView textView = new AlignTextView(context, lylSeqs, start);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        textView.setTextColor(0xFF555555);
        textView.setLineSpacing(0.0f, 1.2f);

        textView.setText(charSequence);
        textView.setLayoutParams(LylHtmlView.lineLayoutParams);
        return textView;
    }

    /**
     * Any span other than the four embed kinds counts as text styling and stays inside a text run.
     */
    private static boolean isText(Object span) {
        return (!(span instanceof ImageSpan) && !(span instanceof LylIframe) && !(span instanceof LylVideo) && !(span instanceof LylAudio));
    }
}
