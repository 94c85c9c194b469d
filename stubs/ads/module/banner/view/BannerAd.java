// Stand-in for the product's private ad module (not served by any registry): no-op banner, leaves the
// container empty.
package ads.module.banner.view;

import android.app.Activity;
import android.view.ViewGroup;

public class BannerAd {

    public BannerAd(Activity activity, ViewGroup container) {
    }

    public void destroy() {
    }
}
