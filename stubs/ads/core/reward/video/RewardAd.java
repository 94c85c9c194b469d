// Stand-in for the product's private ad module (not served by any registry): no ad is shown and the
// user is never rewarded.
package ads.core.reward.video;

import android.app.Activity;
import android.content.Context;

public class RewardAd {
    private Listener listener;

    public interface Listener {
        void onRewarded();
    }

    public RewardAd(Activity activity) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
    }

    public void destroy(Context context) {
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }
}
