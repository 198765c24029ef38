/*
 * Shows a splash screen: a centered 200 dp image starts invisible and ten times enlarged, then
 * shrinks to normal size while fading in once the view is attached, while a pulsing spinner in the
 * primary color sits at the bottom center.
 */
package branovio.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.MultiplePulse;

import branovio.R;
import branovio.activity.LaunchActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.params.RelativeParams;

public class LaunchView extends BaseView<LaunchActivity> {

    private AppCompatImageView imageView;

    public LaunchView(LaunchActivity activity) {
        super(activity);
        setBackgroundResource(R.color.launch_color);
        addView(backgroundImage());
        addView(spinKit());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting defers the animation until after the attach pass, so it starts from the values
        // set in backgroundImage().
        post(new Runnable() {
            @Override
            public void run() {
                imageView.animate()
                        .setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .scaleX(1).scaleY(1).alpha(1);
            }
        });
    }

    private View spinKit() {
        SpinKitView view = new SpinKitView(context);
        if (isMaterial)
            view.setElevation(margin);
        // Only the bottom margin is set, keeping the spinner margin pixels above the bottom edge.
        view.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, 0, 0, margin}, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL}));
        view.setColor(parseColor(R.color.colorPrimary));
        view.setIndeterminateDrawable(new MultiplePulse());
        return view;
    }

    private View backgroundImage() {
        // toPx converts 200 to pixels for both sides of the square image.
        int size = toPx(200);
        imageView = new AppCompatImageView(context);
        imageView.setLayoutParams(RelativeParams.get(size, size, new long[]{RelativeLayout.CENTER_IN_PARENT}));
        imageView.setImageResource(R.mipmap.web_hi_res_512);
        // Start state for the animation: fully transparent at scale 10, animated to alpha 1 and
        // scale 1 over 500 ms.
        imageView.setAlpha(0f);
        imageView.setScaleX(10);
        imageView.setScaleY(10);
        return imageView;
    }
}
