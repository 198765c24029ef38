/*
 * Asks the signed-in user for a rating. checkStatus picks the first rating still due and builds a
 * five-star dialog for it. A confirmed rating goes to the matching server call. When the answer
 * comes back, the stored user gets that type's flag set and is saved again, so later checks skip
 * it. The type code travels from ask to send and chooses both the endpoint and the flag.
 */
package branovio.instance;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.FrameLayout;

import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.ui.dialog.AppAlertDialog;
import branovio.lib.ui.params.FrameParams;
import branovio.model.Filter;
import branovio.model.User;
import branovio.view.custom.MaterialRatingBar;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Asks a signed-in user for the one rating that is due, at most one per start: the coach's for a
 * coached user, the videos' for a subscriber, then the app's. A sent rating is stored on the user
 * so it is not asked again.
 */
public class RateInstance {
    /**
     * Type codes passed from ask to send, where they choose the endpoint and the flag to set.
     */
    private static final int COACH = 0;
    private static final int VIDEOS = 1;
    private static final int APPLICATION = 2;

    public static void checkStatus(User user, BaseActivity context) {
        // At most one question per call, since the else-if chain stops at the first due rating.
        // For example, a coached subscriber with neither rated sees only the coach question.
        if (user == null)
            return;
        // A null flag means never rated; the server sets it to 1 once a rating is stored.
        if (user.isCoached() && user.getIs_coach_rate() == null)
            ask(COACH, "از مربی خود چقدر راضی هستید؟", user, context);
        else if (user.getVideo_subscription_remain() > 0 && user.getIs_videos_rate() == null)
            ask(VIDEOS, "به ویدیوهای آموزشی چه امتیازی می دهید؟", user, context);
        else if (user.getIs_application_rate() == null)
            ask(APPLICATION, "به برنامه چه امتیازی می دهید؟", user, context);
    }

    private static void ask(final int type, String message, final User user, final BaseActivity context) {
        // Wrapped so the bar keeps its own width; stretched, a RatingBar draws extra stars.
        FrameLayout container = new FrameLayout(context);
        // The full-size bar, as the small one is read-only and would take no star.
        final MaterialRatingBar rate = new MaterialRatingBar(context, false);
        // A top margin of margin (16 dp) sets the bar apart from the message above it.
        rate.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{0, context.margin, 0, 0}, Gravity.CENTER));
        rate.setNumStars(5);
        // Steps of 1 give whole stars, so the int cast in the listener loses nothing: 4.0 becomes
        // 4.
        rate.setStepSize(1);
        container.addView(rate);

        AppAlertDialog dialog = new AppAlertDialog(context);
        dialog.setMessage(message);
        dialog.setView(container);
        // This button has no listener, so it only closes the dialog. Nothing is stored, and the
        // same question comes again on the next check.
        dialog.setNeutralButton("بعدا", null);
        dialog.setPositiveButton("ثبت امتیاز", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No star chosen means nothing to send; the rating is asked again next time.
                if (rate.getRating() > 0)
                    send(type, (int) rate.getRating(), user, context);
            }
        });
        dialog.show();
    }

    private static void send(final int type, int value, User user, final BaseActivity context) {
        // The Filter is the request body. It always carries the rate, and the coach id only for a
        // coach rating.
        Filter filter = new Filter();
        filter.setRate(value);
        ResultClass result = new ResultClass() {
            @Override
            public void onResult(String value) {
                // The stored user is read again, as it may have been refreshed while the dialog was
                // open.
                User stored = UserInstance.getUser(context);
                // With no stored user, for example after a logout in the meantime, there is
                // nothing to mark.
                if (stored == null)
                    return;
                if (type == COACH)
                    stored.setIs_coach_rate(1);
                else if (type == VIDEOS)
                    stored.setIs_videos_rate(1);
                else
                    stored.setIs_application_rate(1);
                // Written back, since getUser returns a copy and the flag would otherwise be lost.
                // The next checkStatus then skips this type.
                UserInstance.setUser(stored, context);
                context.toast("امتیاز شما ثبت شد");
            }
        };
        // sendShopRate posts to the general rate path, which the server keeps as the app's rating.
        if (type == COACH) {
            // The coach id comes from the user passed to checkStatus, not from the stored copy.
            filter.setCoach_id(user.getCoach().getCoach_id());
            context.oracle().sendCoachRate(result, filter);
        } else if (type == VIDEOS) {
            context.oracle().sendVideoRate(result, filter);
        } else {
            context.oracle().sendShopRate(result, filter);
        }
    }
}
