/*
 * Stand-in for the hybrid-app engine's plug-in base class, which is not served by any registry.
 * Only the members that the plug-in calls: the page's activity starts activities for it, hands their
 * results back through onActivityResult, and onCallback runs js in the page's EBrowserView.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    protected Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onCallback(String js) {
        mBrwView.loadUrl(js);
    }

    protected abstract boolean clean();
}
