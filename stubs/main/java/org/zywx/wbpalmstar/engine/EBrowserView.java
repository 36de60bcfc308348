/*
 * Stand-in for the hybrid-app engine's page view, which is not served by any registry: the web view
 * that shows the page and runs the js that plug-ins hand back.
 */
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

    public EBrowserView(Context context) {
        super(context);
    }
}
