/*
 * Connects a web page to a native photo screen and sends the chosen photo's path back to it.
 * openCamera starts RKTakePhotoActivity for a result, passing the caller's JSON string as the
 * "json" extra. When that screen finishes, onActivityResult reads the "photoPath" extra and
 * cbFetchedPhoto wraps it in JSON for a guarded JavaScript call. clearCache hands cache removal to
 * RKCameraHelper, which deletes in the background.
 */
package com.kp.widgets.uexkpcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 插件类：开启界面
 */
public class EUExKPCamera extends EUExBase {

    public EUExKPCamera(Context context, EBrowserView eBrowserView) {
        super(context, eBrowserView);
    }

    /**
     * 打开拍照界面
     *
     * @param param json数据
     */
    public void openCamera(String[] param) {
        // An empty argument array sends an empty string instead of failing on param[0].
        String json = "";
        if (param.length > 0) {
            json = param[0];
        }
        Intent intent = new Intent();
        intent.putExtra("json", json);
        intent.setClass(mContext,RKTakePhotoActivity.class);
        try {
            // If starting the screen throws, the catch shows a long toast and the page never gets
            // a callback.
            startActivityForResult(intent, 56173);
            // overridePendingTransition exists only on an Activity, so another context type skips
            // the modal-in animation; the exit animation is 0, meaning none.
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                activity.overridePendingTransition(EUExUtil.getResAnimID("activity_modal_in"), 0);
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }

    public void clearCache(String[] param) {
        RKCameraHelper.clearCameraCache(mContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 56173: 拍照请求码；37165: 拍照界面返回的结果码
        if (requestCode == 56173 && resultCode == 37165 && data != null) {
            String photoPath = data.getStringExtra("photoPath");
            // A matching result without a path is dropped, so the page hears nothing.
            if (photoPath != null) {
                cbFetchedPhoto(photoPath);
            }
        }
    }

    /**
     * 回调：返回图片文件路径
     *
     * @param photoPath 图片文件路径
     */
    private void cbFetchedPhoto(String photoPath){
        String method = "uexKPCamera.cbFetchedPhoto";
        JSONObject job = new JSONObject();
        try {
            job.put("photoPath",photoPath);
            rkCallBackToJs(method, job.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 回调H5
     *
     * @param methodName js方法名
     * @param params     参数
     */
    private void rkCallBackToJs(String methodName, String params) {
        // For a path like /a.jpg this builds
        // javascript:if(uexKPCamera.cbFetchedPhoto){uexKPCamera.cbFetchedPhoto('{"photoPath":"/a.jpg"}');},
        // so the call is skipped when the page has not defined the function, and the JSON arrives
        // as a string.
        StringBuilder js = new StringBuilder("javascript:");
        js.append("if(").append(methodName).append("){");
        js.append(methodName).append("(");
        if (params != null) {
            js.append("'")
                    .append(params)
                    .append("'");
        }
        js.append(");}");
        onCallback(js.toString());
    }

    @Override
    protected boolean clean() {
        // Nothing is held, so it reports success at once.
        return true;
    }

}
