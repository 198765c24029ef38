/*
 * Builds a sliding chat-tools panel whose rows are Items keyed by constant ids, and turns a tapped
 * row into the matching chat action. The constructor fills the row list, with six trainer rows
 * first and then image and voice rows for everyone. The layout hands that same list to
 * CoachAdaptor, so later edits to an Item only need notifyDataSetChanged. setCustomer fills the
 * program rows' briefs from the open chat's user. selectPlan dispatches by item_id: to
 * SelectActivity through AppInstance, to ChatActivity's own methods, or to the voice recorder,
 * whose field doubles as the recording state.
 */
package branovio.view.drag;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.Application;
import branovio.R;
import branovio.activity.ChatActivity;
import branovio.activity.SelectActivity;
import branovio.adaptor.CoachAdaptor;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.activity.PermissionManager;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.lib.util.ImageTool;
import branovio.model.Item;
import branovio.model.User;

import java.io.File;
import java.util.ArrayList;

/**
 * Chat tools panel, one CoachAdaptor row per action. A trainer can send a sport or food program,
 * suggest products, review the suggestions, open the customer's current programs; both sides can
 * send an image or a recorded voice message. Each action starts what ChatActivity already handles.
 */
public class DashBoardView extends DragView {

    /** Row keys, kept in each row's item_id. */
    private static final String SPORT = "SPORT", FOOD = "FOOD", SUGGEST = "SUGGEST", SUGGESTED = "SUGGESTED",
            SPORT_PROGRAM = "SPORT_PROGRAM", FOOD_PROGRAM = "FOOD_PROGRAM", IMAGE = "IMAGE", VOICE = "VOICE";

    /** ChatActivity turns a file path sent with this request code into a voice message. */
    public static final int VOICE_REQUEST = 388;

    /**
     * Set by setCustomer and read when the suggested-products list is opened; it stays null until
     * a customer is given.
     */
    private User customer;
    private AppText title;
    /**
     * Shared with CoachAdaptor, so rows are edited in place and the list object is never replaced.
     */
    private ArrayList<Object> rows = new ArrayList<>();
    private CoachAdaptor adaptor;
    /**
     * Kept so the recording code can relabel this row directly instead of searching rows by key.
     */
    private Item voiceRow;
    /**
     * Non-null from startRecording until releaseRecorder; selectPlan reads this to choose between
     * starting and stopping.
     */
    private MediaRecorder recorder;
    /**
     * The current recording's output file, handed to ChatActivity by its absolute path when sent.
     */
    private File voice;

    public DashBoardView(BaseActivity context) {
        super(context);
        // Trainer rows are added first, so the image and voice rows are always the last two.
        if (Application.isTrainer()) {
            rows.add(row(SPORT, "ارسال برنامه ورزشی", "انتخاب از برنامه های ورزشی شما"));
            rows.add(row(FOOD, "ارسال برنامه غذایی", "انتخاب از برنامه های غذایی شما"));
            rows.add(row(SUGGEST, "پیشنهاد مکمل", "انتخاب محصولات از فروشگاه"));
            rows.add(row(SUGGESTED, "مکمل های پیشنهادی", "مشاهده و حذف پیشنهادهای قبلی"));
            rows.add(row(SPORT_PROGRAM, "برنامه ورزشی فعلی", null));
            rows.add(row(FOOD_PROGRAM, "برنامه غذایی فعلی", null));
        }
        rows.add(row(IMAGE, "ارسال تصویر", null));
        // The voice row starts with the same idle labels that stopRecording puts back.
        rows.add(voiceRow = row(VOICE, "ارسال پیام صوتی", "برای شروع ضبط لمس کنید"));
        addView(layout());
    }

    /**
     * The key becomes the row's item_id, which selectPlan switches on; brief may be null, as for
     * the image row.
     */
    private Item row(String key, String title, String brief) {
        Item item = new Item();
        item.setItem_id(key);
        item.setItem_title(title);
        item.setItem_brief(brief);
        return item;
    }

    /**
     * -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT, so the panel is full width and as
     * tall as its content.
     */
    private View layout() {
        LinearLayout b = new LinearLayout(context);
        b.setBackgroundResource(R.color.transparent);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setLayoutParams(RelativeParams.get(-1, -2));
        b.addView(container());
        return b;
    }

    private View container() {
        LinearLayout b = new LinearLayout(context);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, margin, 0, 0}));
        b.addView(layer());
        b.addView(list());
        return b;
    }

    /**
     * The back control and the title share one FrameLayout; the title is pinned right by its own
     * gravity.
     */
    private View layer() {
        FrameLayout b = new FrameLayout(context);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{medium, 0, margin, 0}));
        b.addView(clear());
        b.addView(text());
        return b;
    }

    /**
     * The back control only asks the activity to hide the panel.
     */
    private View clear() {
        AppClickableText b = new AppClickableText(context, true);
        b.setLayoutParams(FrameParams.get(-2, big, new int[]{0, 0, 0, 0}));
        b.setTextColor(Color.parseColor("#CCCCCC"));
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        b.setIcon(margin, R.drawable.ic_chevron_left_gray);
        b.setText("بازگشت");
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.hideSliding();
            }
        });
        return b;
    }

    private View text() {
        // Kept in a field so setCustomer can rename the panel after layout.
        title = new AppText(context);
        title.setMaxLines(1);
        title.setLayoutParams(FrameParams.get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        title.bold();
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setText("ابزار گفتگو");
        return title;
    }

    private View list() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, small, 0, margin}));
        list.setLayoutManager(new LinearLayoutManager(context));
        // The adaptor gets the very list object held in rows, which is why rows must not be
        // reassigned.
        adaptor = new CoachAdaptor(context, rows, CoachAdaptor.Type.LIST);
        list.setAdapter(adaptor);
        return list;
    }

    /**
     * The customer of the open chat; the program rows show its current program titles.
     */
    public void setCustomer(User user) {
        this.customer = user;
        // A null user still clears the stored customer before returning, so the suggested list
        // then relies on whatever customer AppInstance already holds.
        if (user == null)
            return;
        if (Application.isTrainer())
            title.setText("ابزار گفتگو با " + user.getUsername());
        // Only the two program rows change; for a non-trainer those keys are absent and the loop
        // changes nothing. A missing title shows a fixed placeholder instead.
        for (Object row : rows) {
            Item item = (Item) row;
            if (SPORT_PROGRAM.equals(item.getItem_id()))
                item.setItem_brief(user.getProgram_title() == null ? "برنامه ای ارسال نشده است" : user.getProgram_title());
            else if (FOOD_PROGRAM.equals(item.getItem_id()))
                item.setItem_brief(user.getFood_program_title() == null ? "برنامه ای ارسال نشده است" : user.getFood_program_title());
        }
        adaptor.notifyDataSetChanged();
    }

    public void selectPlan(Item item) {
        if (item == null)
            return;
        // The cast runs before the switch for every row, so the host must be a ChatActivity; a key
        // that matches no case does nothing.
        final ChatActivity chat = (ChatActivity) context;
        switch (item.getItem_id()) {
            case SPORT:
                pick(SelectActivity.Type.SELECT_SPORT);
                break;
            case FOOD:
                pick(SelectActivity.Type.SELECT_FOOD);
                break;
            case SUGGEST:
                pick(SelectActivity.Type.SELECT);
                break;
            case SUGGESTED:
                // SelectActivity reads the customer from AppInstance for this list.
                if (customer != null)
                    AppInstance.getInstance().setCustomer(customer);
                pick(SelectActivity.Type.SUGGEST);
                break;
            case SPORT_PROGRAM:
                // The panel is hidden before each ChatActivity call; the two program rows differ
                // only in the second flag given to getContact.
                context.hideSliding();
                chat.getContact(true, false);
                break;
            case FOOD_PROGRAM:
                context.hideSliding();
                chat.getContact(true, true);
                break;
            case IMAGE:
                context.hideSliding();
                // The picker opens after the panel closes, and the picked path is uploaded as an
                // IMAGE message when the callback arrives.
                ImageTool.pickImage(context, new ImageTool.ImageCallBack() {
                    @Override
                    public void onResult(String filePath) {
                        chat.uploadFile(filePath, ChatActivity.ChatType.IMAGE);
                    }
                });
                break;
            case VOICE:
                // The first tap asks for permission and starts; the next tap, while recorder is
                // set, stops and sends.
                if (recorder == null)
                    record();
                else
                    stopRecording(true);
                break;
        }
    }

    /**
     * The picked plan or products come back to ChatActivity.onActivityResult as JSON.
     */
    private void pick(SelectActivity.Type type) {
        // The list type is stored before the redirect so it is already in AppInstance when
        // SelectActivity opens.
        context.hideSliding();
        AppInstance.getInstance().setListType(type);
        context.redirect(SelectActivity.class);
    }

    private void record() {
        // A denial only shows a toast and a dismissal does nothing, so recorder stays null and the
        // next tap asks again.
        context.requestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionManager.PermissionCallBack() {
            @Override
            public void onGranted() {
                startRecording();
            }

            @Override
            public void onDenied() {
                context.toast("برای ضبط پیام صوتی اجازه دسترسی به میکروفون لازم است");
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    private void startRecording() {
        try {
            // A timestamped name in the cache directory gives each recording its own file, for
            // example voice_ followed by the current millis and .m4a.
            voice = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare before start; a step out of order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voice.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The row is relabelled so the next tap reads as stop and send.
            voiceRow.setItem_title("در حال ضبط پیام صوتی");
            voiceRow.setItem_brief("برای پایان و ارسال لمس کنید");
            adaptor.notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
            releaseRecorder();
            context.toast("ضبط صدا ممکن نشد");
        }
    }

    /**
     * Ends the recording. When sent, the file goes to ChatActivity's request 388 branch, which
     * uploads it and posts it as a VOICE message.
     */
    private void stopRecording(boolean send) {
        try {
            recorder.stop();
        } catch (Throwable e) {
            // stop() throws when nothing was recorded, e.g. a tap right after the start.
            e.printStackTrace();
            send = false;
        }
        // Released and nulled before the rest, so a later onClose or detachment finds no recorder
        // and does not stop twice.
        releaseRecorder();
        voiceRow.setItem_title("ارسال پیام صوتی");
        voiceRow.setItem_brief("برای شروع ضبط لمس کنید");
        adaptor.notifyDataSetChanged();
        if (send) {
            // The path travels as the Intent's action string, and the call goes straight to
            // onActivityResult instead of through a started activity.
            context.hideSliding();
            ((ChatActivity) context).onActivityResult(VOICE_REQUEST, Activity.RESULT_OK, new Intent(voice.getAbsolutePath()));
        }
    }

    private void releaseRecorder() {
        // Tolerates a null recorder, so the failure path in startRecording can call it however far
        // setup got.
        if (recorder != null)
            recorder.release();
        recorder = null;
    }

    /**
     * A recording still running when the panel closes or the chat ends is dropped, not sent.
     */
    @Override
    public void onClose() {
        super.onClose();
        // The guard matters because stopRecording calls stop() on the recorder without checking
        // it.
        if (recorder != null)
            stopRecording(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Whichever of onClose and detachment comes first stops the recording; the other then
        // finds recorder null.
        if (recorder != null)
            stopRecording(false);
    }
}
