// Stand-in for the product's private base module (not served by any registry): a screen that can show
// and hide a busy layer.
package com.xcsz.module.base.ui;

public interface BusyLayerHelper {

    void showBusyLayer();

    void hideBusyLayer();
}
