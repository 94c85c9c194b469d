/*
 * Makes moving on from the photo splash screen depend on three permissions: goCamera calls goNext
 * only when all three are held, and otherwise requests them.
 */
package com.velsavex.corevideo;

import com.velsavex.corephoto.support.PermissionChecker;

public class SplashScreen extends com.velsavex.corephoto.SplashScreen {
    @Override
    protected void goCamera() {
        if(PermissionChecker.hasFirstPermission(this) && PermissionChecker.hasSecondPermission(this) && PermissionChecker.hasThirdPermission(this)){
            goNext();
        }else{
            PermissionChecker.requestPermissions(this, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode and grantResults are ignored and the three permissions are checked again; if
        // any is still missing, nothing happens and no new request is made.
        if(PermissionChecker.hasFirstPermission(this) && PermissionChecker.hasSecondPermission(this) && PermissionChecker.hasThirdPermission(this)){
            goCamera();
        }
    }
}
