/*
 * Collects the Intents started by the agreement links, in click order. First come the
 * ClickableSpans of the Splash dialog text and of the Login agreement text, then the service and
 * privacy items of the 我 tab in MainActivity. The test then opens WebActivity on each Intent.
 * There must be six Intents, alternating service and privacy urls, and each WebView must have
 * loaded exactly the url it was given.
 */
package com.telteza.yushu.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.LoginActivity;
import com.telteza.yushu.MainActivity;
import com.telteza.yushu.R;
import com.telteza.yushu.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class WebActivityTest extends AppTestBase {

    /** The agreement and privacy links of the Splash dialog, the Login footer and the 我 page open WebActivity on their url. */
    @Test
    public void agreementLinksOpenWebPage() {
        List<Intent> opened = new ArrayList<>();
        SplashActivity splash = open(SplashActivity.class);
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        // The agreement text is the first child of the dialog's custom view.
        clickLinks(splash, (TextView) custom.getChildAt(0), opened);
        LoginActivity login = open(LoginActivity.class);
        clickLinks(login, login.findViewById(R.id.agreement), opened);
        context().getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab_accounts).performClick();
        // Runs the work posted by the tab switch so the 我 page's views exist before they are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.service).performClick();
        opened.add(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.privacy).performClick();
        opened.add(shadowOf(main).getNextStartedActivity());

        assertEquals(6, opened.size());
        for (int i = 0; i < opened.size(); i++) {
            Intent intent = opened.get(i);
            String url = intent.getStringExtra("url");
            // Even positions must point at the service page and odd ones at the privacy page, so
            // each source must open service before privacy. Only the part from /agreement/ on is
            // compared, so any host passes, and the full url names itself when the check fails.
            assertEquals(url, i % 2 == 0 ? "/agreement/service.html" : "/agreement/privacy.html",
                    url.substring(url.indexOf("/agreement/")));
            WebActivity web = open(intent);
            WebView view = web.findViewById(R.id.web_view);
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
        }
    }

    private static void clickLinks(Activity activity, TextView text, List<Intent> opened) {
        Spanned spanned = (Spanned) text.getText();
        // Each span is clicked on the TextView and its started Intent is taken at once, so the
        // list keeps click order.
        for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            link.onClick(text);
            opened.add(shadowOf(activity).getNextStartedActivity());
        }
    }
}
