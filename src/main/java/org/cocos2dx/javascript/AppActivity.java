/*
 * A Cocos2d-x activity that hands each lifecycle step to SdkMgr after the framework's own
 * handling, so the SDK managers get the activity in onCreate before any pause, resume or result. A
 * storage permission answer that carries STORAGE_PERMISSION_REQUEST is turned into one granted
 * flag and handed to ComMgr, which resumes the share or save it was waiting on.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torvelor.ComMgr;
import com.torvelor.SdkMgr;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it hands itself and its lifecycle to SdkMgr.
 */
public class AppActivity extends Cocos2dxActivity {
    // request code of the picture storage permission, asked by ComMgr
    public static final int STORAGE_PERMISSION_REQUEST = 5896;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkMgr.preInit(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkMgr.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkMgr.resume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkMgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // An empty grantResults array, which Android gives when the request is interrupted,
            // counts as refused; only the first result is read.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            ComMgr.getInstance().startSharePicAfterPermission(granted);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkMgr.exitGame();
    }
}
