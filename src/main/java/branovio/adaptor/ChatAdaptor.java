/*
 * Shows a chat conversation in a RecyclerView with layouts built in code, plus one extra footer
 * row holding a loading spinner. onCreateViewHolder builds either the footer or a message bubble,
 * and Holder finds each part by the fixed view ids declared here. onBindViewHolder then shows the
 * parts that fit the message: plain text, a scaled image, or a voice or video row that can be
 * downloaded, cancelled and opened. Download state lives on the InternalChat objects themselves.
 * Finished file paths are also saved in the app's key-value store, so a file is still found after
 * the chat objects are rebuilt.
 */
package branovio.adaptor;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import branovio.Application;
import branovio.R;
import branovio.activity.ChatActivity;
import branovio.activity.ImageSliderActivity;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.activity.PermissionManager;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.text.AppText;
import branovio.lib.util.ImageTool;
import branovio.model.Coach;
import branovio.model.InternalChat;
import branovio.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The adapter reads the shared list in place and never copies it. The owner must call the usual
 * notify methods after it changes the list, because the footer's position is worked out from
 * list.size() each time.
 */
public class ChatAdaptor extends RecyclerView.Adapter<ChatAdaptor.Holder>  {

    /**
     * These view types pick the bubble side and style. LOADING is used only for the footer at
     * position list.size().
     */
    private static final int    ME                  = 1;
    private static final int    OTHER               = 0;
    private static final int    LOADING             = -1;

    /**
     * Fixed view ids are given to the views built in code and then looked up again in Holder.
     * Changing a value here changes both the set and the find side, because both sides use the
     * same constant.
     */
    public static final  int    PROGRESSBAR         = 648154855;
    public static final  int    LAYOUT              = 51484514;
    public static final  int    PROGRESS            = 6481888;
    public static final  int    TITLE               = 65403686;
    public static final  int    DESCRIPTION         = 65198333;
    public static final  int    DATE                = 5045146;
    public static final  int    IMAGE               = 65402636;
    public static final  int    CARD                = 65402633;
    public static final  int    ICON                = 200000882;
    public static final  int    FUNCTION            = 99666203;
    public static final  int    DETAIL              = 99666204;
    public static final  int    HEADER              = 99666201;
    public static final  int    LABEL               = 514514;


    // Key prefix for stored local paths of downloaded files, keyed by link
    private static final String PATH_KEY_PREFIX     = "dio_";

    /**
     * Sizes are copied from the activity once, in the constructor, so later changes on the
     * activity do not reach an adapter that already exists.
     */
    public               float  dimen[];
    public               int    margin, big, medium, line, small, tiny, toolbar_size;
    public               boolean isMaterial;


    private User user;
    private Coach coach;

    private int min_width, min_height;
    private ChatActivity context;
    private ArrayList<InternalChat> list;

    /**
     * This flag controls whether the footer spinner shows as VISIBLE or INVISIBLE. INVISIBLE keeps
     * the footer's height.
     */
    private boolean    showProgress    = true;
    /**
     * The current time is captured once, when the adapter is made. Each bind compares against it
     * to decide whether a message is from "today", so an adapter that lives past midnight still
     * treats the old day as today.
     */
    private Calendar   calendar        = Calendar.getInstance();


    public ChatAdaptor(ChatActivity context, ArrayList<InternalChat> list , User user , Coach coach) {
        this.context = context;
        this.list = list;
        this.coach = coach;
        this.user = user;
        this.toolbar_size =context.toolbar_size;
        this.isMaterial  = context.isMaterial;
        this.margin      = context.margin;
        this.medium      = context.medium;
        this.dimen       = context.dimen;
        this.small       = context.small;
        this.tiny        = context.tiny;
        this.line        = context.line;
        this.big         = context.big;
        // These minimum sizes keep short messages from shrinking the bubble. min_width +
        // toolbar_size is also the fixed width used for image and file rows.
        this.min_width   = context.toPx(150);
        this.min_height  = context.toPx(40);
    }
    /**
     * Rebinding only the footer position (list.size()) updates just the spinner, not the message
     * rows.
     */
    public void setProgressState(boolean showProgress) {
        this.showProgress = showProgress;
        notifyItemChanged(list.size());
    }
    /**
     * The position equal to list.size() is the extra footer row. Each other row picks its side
     * from isFromMe.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == list.size())
            return LOADING;
        return list.get(position).isFromMe() ? ME : OTHER;
    }
    /**
     * This adds one row for the loading footer, so a non-null but empty list still shows the
     * spinner row.
     */
    @Override
    public int getItemCount() {
        if (list == null)
            return 0;

        return list.size() + 1;
    }
    @NonNull
    @Override
    public ChatAdaptor.Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new Holder(createView(i));
    }
    private View createView(int viewType) {
        return chatItem(viewType);
    }
    /**
     * Each row is wrapped in a full-width vertical LinearLayout so the bubble inside can use left
     * or right gravity.
     */
    private View chatItem(int type) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (type == LOADING) {
            linearLayout.addView(progressBar());
        } else {
            linearLayout.addView(box(type));
        }
        return linearLayout;
    }

    /**
     * The footer spinner is centred and gets the PROGRESSBAR id so the Holder can reach it.
     */
    private View progressBar() {
        ProgressBar bar = new ProgressBar(context);
        bar.setId(PROGRESSBAR);
        bar.setLayoutParams(
                LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, medium, 0, margin}, Gravity.CENTER));
        return bar;
    }

    /**
     * A bubble is built with every possible part: title, text, image, file row and a date/status
     * row. All parts except the date row start hidden or are hidden on bind, so one layout serves
     * every message type.
     */
    private View box(int type) {
        boolean isMe = (type == ME);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(CARD);
        // The side margins mirror each other. The wide big+medium margin goes on the side away
        // from the sender, which leaves a gap on the opposite edge.
        if (isMe) {
            frameLayout.setBackgroundResource(R.drawable.chat_me);
            frameLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{big+medium, medium, margin - small, medium}, Gravity.RIGHT));
        } else{
            frameLayout.setBackgroundResource(R.drawable.chat_them);
            frameLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{margin - small, medium, big+medium, medium}, Gravity.LEFT));

        }

            // The bottom row holds the date text and the sent or pending icon, placed on opposite
            // sides of the bubble.
            FrameLayout layout = new FrameLayout(context);
            layout.setId(LAYOUT);
            layout.setLayoutParams(
                    LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(text(DATE, isMe));
            layout.addView(icon(isMe));

            // The bubble's content column gets a minimum size of min_width by min_height, so empty
            // or one-word messages still get a usable bubble.
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(
                    FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, medium, medium, medium}));
            linearLayout.setMinimumWidth(min_width);
            linearLayout.setMinimumHeight(min_height);

            linearLayout.addView(text(TITLE, isMe));
            linearLayout.addView(emojiText(DESCRIPTION, isMe));
            linearLayout.addView(image(isMe));
            linearLayout.addView(file(isMe));
            linearLayout.addView(layout);

            frameLayout.addView(linearLayout);


        return frameLayout;
    }

    /**
     * The image has a fixed width of toolbar_size + min_width and WRAP_CONTENT height.
     * onBindViewHolder later sets an explicit height from the image's aspect ratio.
     */
    private View image(boolean isMe) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        ImageView imageView = new ImageView(context);
        if (isMe)
            imageView.setLayoutParams(FrameParams.get(toolbar_size + min_width, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, medium, medium, 0}));
        else
            imageView.setLayoutParams(FrameParams.get(toolbar_size + min_width, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, medium, 0, 0}));
        imageView.setId(IMAGE);
        imageView.setVisibility(View.GONE);
        frameLayout.addView(imageView);
        return frameLayout;
    }

    /**
     * The file row stacks three children in one frame: a square action button on the sender's
     * side, a horizontal progress bar and a detail text. The bar and the text are both padded by
     * size on the button's side so they do not overlap it.
     */
    private View file(boolean isMe) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(LAYOUT);
        if (isMe)
            frameLayout.setLayoutParams(LinearParams.get(toolbar_size + min_width, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, 0, medium, 0}, Gravity.RIGHT));
        else
            frameLayout.setLayoutParams(LinearParams.get(toolbar_size + min_width, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, 0, 0, 0}, Gravity.LEFT));

        // The button square is medium smaller than the toolbar height. That same value is used as
        // the inset for the bar and the text.
        int size = toolbar_size - medium;
        FrameLayout child = new FrameLayout(context);
        child.setLayoutParams(FrameParams.get(size, size, (isMe ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));


        AppButton button = new AppButton(context);
        button.setId(FUNCTION);
        button.setScale(0.72f);
        button.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new int[]{0, 0, 0, 0}));
        button.setImageResource(R.mipmap.ic_file_download);


        // The horizontal style is needed so that setProgress(percent) draws a filled bar instead
        // of an endless spinner.
        ProgressBar bar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
        // Elevation only applies when isMaterial is true. It lifts the bar above the button within
        // the shared frame.
        if (isMaterial)
            bar.setElevation(medium);

        bar.setId(PROGRESS);
        if (isMe)
            bar.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, 0, size, 0}, Gravity.CENTER_VERTICAL));
        else
            bar.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{size, 0, medium, 0}, Gravity.CENTER_VERTICAL));
        bar.setVisibility(View.GONE);

        AppText textView = new AppText(context);
        textView.setId(DETAIL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setMaxLines(3);
        if (isMe) {
            textView.setTextColor(Color.DKGRAY);
            textView.setGravity(Gravity.RIGHT);
            textView.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium + small, 0, size, 0}, Gravity.CENTER_VERTICAL));
        } else {
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.LEFT);
            textView.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{size, 0, medium + small, 0}, Gravity.CENTER_VERTICAL));
        }
        textView.setVisibility(View.GONE);

        child.addView(button);

        frameLayout.addView(child);
        frameLayout.addView(bar);
        frameLayout.addView(textView);


        // The whole file row starts hidden and is shown only for messages that are neither text
        // nor images.
        frameLayout.setVisibility(View.GONE);
        return frameLayout;
    }

    /**
     * The status icon is medium + small pixels square and sits against the bubble edge on the
     * sender's side.
     */
    private View icon(boolean isMe) {
        int icon = medium + small;
        ImageView imageView = new ImageView(context);
        imageView.setId(ICON);
        if (isMe)
            imageView.setLayoutParams(FrameParams.get(icon, icon, new int[]{0, small, medium, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        else
            imageView.setLayoutParams(FrameParams.get(icon, icon, new int[]{medium, small, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        return imageView;
    }

    /**
     * The message body uses an EmojiTextView with a 1000-line cap, so long messages are
     * effectively never cut. Its emoji size is set in pixels through context.toPx.
     */
    private View emojiText(int id, boolean isMe) {
        EmojiTextView textView = new EmojiTextView(context);
        textView.setTypeface(context.getTypeface());
        textView.setId(id);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setEmojiSize(context.toPx(25));
        textView.setMaxLines(1000);

        if (isMe) {
            textView.setGravity(Gravity.RIGHT);
            textView.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, 0, medium, 0}, Gravity.RIGHT));
            textView.setTextColor(Color.DKGRAY);

        } else {

            textView.setGravity(Gravity.LEFT);
            textView.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, small, 0, 0}, Gravity.LEFT));
            textView.setTextColor(Color.WHITE);

        }
        return textView;
    }

    /**
     * This builds either the bold two-line title or the small one-line date. The id selects the
     * style, and any other id gets only the ellipsize setting.
     */
    private View text(int id, boolean isMe) {
        AppText textView = new AppText(context);
        textView.setId(id);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        switch (id) {
            case TITLE:
                textView.setGravity(Gravity.LEFT);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setMaxLines(2);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                if (isMe) {
                    textView.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, 0, medium, 0}, Gravity.RIGHT));
                    // In the sender's own bubble the title text is transparent, so the name takes
                    // up space but is not seen.
                    textView.setTextColor(Color.TRANSPARENT);
                } else {
                    textView.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, 0, 0, 0}, Gravity.LEFT));
                    textView.setTextColor(Color.BLACK);
                }

                break;
            case DATE:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                textView.setMaxLines(1);
                if (isMe) {
                    textView.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, small, 0, 0}, Gravity.LEFT));
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{0, small, 0, 0}, Gravity.RIGHT));
                    textView.setTextColor(0xffeeeeee);
                }

                break;
        }
        return textView;
    }

    /**
     * Any exception during a bind is caught and printed, which leaves the row partly bound rather
     * than crashing the list.
     */
    @Override
    public void onBindViewHolder(@NonNull final ChatAdaptor.Holder holder, int position) {
        try {
            // The footer has only a progressBar, and its other Holder fields are null, so it has
            // to return before any message field is touched.
            if (position == list.size()) {
                if (showProgress)
                    holder.progressBar.setVisibility(View.VISIBLE);
                else
                    holder.progressBar.setVisibility(View.INVISIBLE);
                return;
            }
            final InternalChat chat = list.get(position);
            // Views are recycled, so every optional part is hidden first and then only the parts
            // needed for this message are shown again.
            holder.description.setVisibility(View.GONE);
            holder.layout.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            // An empty chat is shown as a notice bubble: a fixed title plus the body text, with no
            // date, status or file handling.
            if (chat.isEmpty()) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText("قوانین و مقررات دمبل");
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(chat.getMessage_body());

            }else{
                // The title names the other party: the user's username when the app runs as a
                // trainer, otherwise the coach's name.
                if (chat.isFromMe()) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText( Application.isTrainer() ?  user.getUsername() : coach.getCoach_name());
                }
                // Sent messages from me get the sent mark, and sent messages from the other side
                // get a transparent icon. Unsent messages get the pending mark whichever side they
                // came from.
                if (chat.isSent()) {
                    if (chat.isFromMe()) {
                        holder.icon.setImageResource(R.drawable.chat_sent);
                    } else {
                        holder.icon.setImageResource(R.color.transparent);
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.chat_pending);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(chat.getOther_information().getTimeStamp());
                // A message from the same year and day of year as the adapter's calendar shows
                // only its time. Older ones show "date time", and either part is left out when it
                // is empty.
                if (calendar.get(Calendar.YEAR) == this.calendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == this.calendar.get(Calendar.DAY_OF_YEAR)) {
                    holder.date.setText(chat.getOther_information().getTime());
                } else {
                    StringBuilder builder = new StringBuilder();
                    if (!TextUtils.isEmpty(chat.getOther_information().getDate())) {
                        builder.append(chat.getOther_information().getDate());
                    }
                    if (!TextUtils.isEmpty(chat.getOther_information().getTime())) {
                        if (builder.length() > 0)
                            builder.append(" ");
                        builder.append(chat.getOther_information().getTime());
                    }
                    holder.date.setText(builder.toString());
                }

                // Message types are stored as ChatType ordinals, so reordering that enum changes
                // how saved messages are shown. A null type counts as text, and so do suggestions
                // and plans, which carry their text and no file.
                Integer type = chat.getOther_information().getType();
                if (type == null || type == ChatActivity.ChatType.TEXT.ordinal() || type == ChatActivity.ChatType.SUGGEST.ordinal() || type == ChatActivity.ChatType.PLAN.ordinal()) {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(chat.getMessage_body());
                } else if (chat.getOther_information().getType().equals(ChatActivity.ChatType.IMAGE.ordinal())) {
                    holder.image.setVisibility(View.VISIBLE);
                    // The height keeps the image's aspect ratio at the fixed display width. For
                    // example, a 1200x900 image shown at a width of 600 gives 900 * 600 / 1200 =
                    // 450 pixels.
                    float height = (chat.getOther_information().getHeight() * 1.0f) * (1.0f * min_width + toolbar_size) / (chat.getOther_information().getWidth() * 1.0f);
                    holder.image.getLayoutParams().height = (int) height;
                    // A local file is loaded when its path exists. Otherwise the image is loaded
                    // from the link, and a failure in either case leaves a transparent image.
                    try {
                        if (chat.getOther_information().getPath() != null && new File(chat.getOther_information().getPath()).exists()) {
                            Picasso.get().load(new File(chat.getOther_information().getPath())).into(holder.image);
                        } else {
                            Picasso.get().load(chat.getOther_information().getLink()).into(holder.image);
                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        holder.image.setImageResource(R.color.transparent);
                    }
                    // Tapping an image opens the slider with this image and the other images in
                    // the chat.
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(chat);
                        }
                    });
                } else {
                    // The label is the voice text for VOICE messages. Any other file type gets the
                    // video text.
                    String prefix;
                    if (chat.getOther_information().getType().equals(ChatActivity.ChatType.VOICE.ordinal()))
                        prefix = "فایل صوتی";
                    else
                        prefix = "فایل ویدیویی";

                    // The file row has three states: the file exists locally (play), a download is
                    // running (progress and cancel), or neither (download prompt).
                    holder.layout.setVisibility(View.VISIBLE);
                    // Besides the chat's own path, this also checks the path saved under
                    // PATH_KEY_PREFIX + link when an earlier download finished.
                    boolean isExist = existingPath(chat.getOther_information()) != null;
                    if (isExist) {
                        holder.progress.setVisibility(View.GONE);
                        String message = prefix + "\nبرای اجرا شدن فایل لمس کنید";
                        SpannableString span = new SpannableString(message);
                        // Only the part from the line break onward is made smaller (11dip) and
                        // light gray, so the type label stays at full size above the hint.
                        span.setSpan(new AbsoluteSizeSpan(11, true), message.indexOf("\n"), message.length(), 0);
                        span.setSpan(new ForegroundColorSpan(Color.LTGRAY), message.indexOf("\n"), message.length(), 0);
                        holder.detail.setText(span);
                        holder.detail.setVisibility(View.VISIBLE);
                        holder.function.setImageResource(R.mipmap.play_file);
                        // The button and the whole row share one listener, so a tap anywhere on
                        // the row does the same thing.
                        View.OnClickListener l = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openFile(chat);
                            }
                        };
                        holder.function.setOnClickListener(l);
                        holder.layout.setOnClickListener(l);
                    } else {
                        // The downloading flag and progress live on the chat object and are set by
                        // downloadFile's listeners, so a recycled view shows the same state again.
                        if (chat.isDownloading()) {
                            holder.detail.setVisibility(View.GONE);
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.progress.setProgress(chat.getProgress());
                            holder.function.setImageResource(R.drawable.ic_close_dark);
                            View.OnClickListener l = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The download was tagged with this same chat object, so
                                        // cancelling by that tag stops only this message's
                                        // request.
                                        AndroidNetworking.forceCancel(chat);
                                        chat.setDownloading(false);
                                        chat.setProgress(0);
                                        // The position is found again through indexOf, because the
                                        // bound position may have shifted since the listener was
                                        // attached.
                                        notifyItemChanged(list.indexOf(chat));
                                    } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                                }
                            };
                            holder.function.setOnClickListener(l);
                            holder.layout.setOnClickListener(l);
                        } else {
                            holder.progress.setVisibility(View.GONE);
                            String message = prefix + "\nبرای دانلود فایل لمس کنید";
                            SpannableString span = new SpannableString(message);
                            span.setSpan(new AbsoluteSizeSpan(11, true), message.indexOf("\n"), message.length(), 0);
                            span.setSpan(new ForegroundColorSpan(Color.LTGRAY), message.indexOf("\n"), message.length(), 0);
                            holder.detail.setText(span);
                            holder.detail.setVisibility(View.VISIBLE);
                            holder.function.setImageResource(R.mipmap.ic_file_download);
                            View.OnClickListener l = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A download starts only when the storage permission is
                                    // granted. A denial or dismissal does nothing, and the prompt
                                    // stays shown.
                                    context.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallBack() {
                                        @Override
                                        public void onGranted() {
                                            downloadFile(chat);
                                        }

                                        @Override
                                        public void onDenied() {

                                        }

                                        @Override
                                        public void onDismissed() {

                                        }
                                    });
                                }
                            };
                            holder.function.setOnClickListener(l);
                            holder.layout.setOnClickListener(l);
                        }
                    }


                }

            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }
    /**
     * The file is opened through existingPath, so a path saved from an earlier download is used
     * even if the chat's own path is missing. The file is turned into a Uri by ImageTool and sent
     * as a VIEW intent.
     */
    private void openFile(InternalChat chat) {
        try {
            String path = existingPath(chat.getOther_information());
            if (path != null) {
                Uri url = ImageTool.getUri(context, new File(path));
                String mimeType = getMimeType(url.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(url, mimeType);
                // NEW_TASK and the URI grant flags let the receiving app read the file behind the
                // Uri.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.startActivity(intent);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
    /**
     * The MIME type is guessed from the URL's extension. It can be null when the extension is
     * empty or unknown, and in that case the intent carries no type.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            // A wav file is reported as audio/mp3 rather than audio/x-wav.
            if (type != null && type.equalsIgnoreCase("audio/x-wav"))
                type = "audio/mp3";
        }
        return type;
    }
    /**
     * The argument is the message's other_information. Its own path is tried first, then the path
     * saved under PATH_KEY_PREFIX + link. A stored path that exists is written back onto the
     * object, so the next lookup finds it directly.
     */
    private String existingPath(InternalChat chat) {
        if (chat.getPath() != null && chat.getPath().length() > 0) {
            File file = new File( chat.getPath());
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        String value = BaseActivity.db(context).getString(PATH_KEY_PREFIX + chat.getLink(), null);
        if (value != null && value.length() > 0 && new File(value).exists()) {
            chat.setPath(value);
            return value;
        }
        return null;
    }
    /**
     * The slider list starts with the tapped image. It then adds every other IMAGE message in list
     * order, skipping links that were already added, so each link appears once.
     */
    private void openImage(InternalChat chat) {
        ArrayList<InternalChat> imageList = new ArrayList<>();
        HashSet<String> set = new HashSet<>();
        set.add(chat.getOther_information().getLink());
        imageList.add(chat.getOther_information());
        for (InternalChat i : this.list) {
            try {
                // A message with a null type throws here. The exception is caught and that message
                // is skipped.
                if (!i.getOther_information().getType().equals(ChatActivity.ChatType.IMAGE.ordinal()))
                    continue;
                if (set.contains(i.getOther_information().getLink()))
                    continue;
                set.add(i.getOther_information().getLink());
                imageList.add(i.getOther_information());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        // The selected image and the list are handed over through the AppInstance singleton before
        // the slider activity starts.
        AppInstance.getInstance().setBanner(chat.getOther_information());
        AppInstance.getInstance().setBannerList(imageList);
        context.redirect(ImageSliderActivity.class);
    }
    /**
     * Only the last path segment is kept, so a name like "a/b/c.mp4" becomes "c.mp4". A null name
     * passes through as null.
     */
    private static String baseName(String name) {
        return name == null ? null : new File(name).getName();
    }
    /**
     * The file is saved in a folder named after the app's name resource, under external storage.
     * Its name is the current millisecond time, a dash and the base name, which keeps repeated
     * downloads of the same name from colliding.
     */
    private void downloadFile(InternalChat chat) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_name));
        dir.mkdirs();
        String name = Calendar.getInstance().getTimeInMillis() + "-" + baseName(chat.getOther_information().getName());
        String link = chat.getOther_information().getLink();
        AndroidNetworking.download(link, dir.getAbsolutePath(), name
        ).setPriority(Priority.MEDIUM
        ).setTag(chat
        ).build(
        ).setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(long bytesDownloaded, long totalBytes) {
                // The percent is rounded down. For example, 512 of 2048 bytes gives 25.
                int percent = (int) (1.0 * bytesDownloaded / (1.0 * totalBytes) * 100);
                try {
                    // Repeated callbacks with the same percent are ignored. A row is redrawn only
                    // once the percent is above zero, but the downloading flag is already set from
                    // the first callback.
                    if (chat.getProgress() == percent)
                        return;
                    chat.setDownloading(true);
                    chat.setProgress(percent);
                    if (percent > 0)
                        notifyItemChanged(list.indexOf(chat));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).
        startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                try {
                    chat.setDownloading(false);
                    chat.setProgress(100);
                    // The saved file path is rebuilt from the same dir and name that were passed
                    // to the download request.
                    File file = new File(dir, name);
                    chat.getOther_information().setPath(file.getAbsolutePath());
                    // The local path is stored under PATH_KEY_PREFIX + link so existingPath can find the
                    // file later even when the chat object is rebuilt.
                    BaseActivity.db(context).edit().putString(PATH_KEY_PREFIX + link, file.getAbsolutePath()).apply();
                    // After completion the row rebinds, finds the file through existingPath and
                    // switches to the play state.
                    notifyItemChanged(list.indexOf(chat));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            @Override
            public void onError(ANError anError) {
                // onRetry only resets the message to its idle state and rebinds the row. That
                // shows the download prompt again so the user can tap to try once more.
                context.showError(new ResultClass() {
                    @Override
                    public void onRetry() {
                        try {
                            chat.setDownloading(false);
                            chat.setProgress(0);
                            notifyItemChanged(list.indexOf(chat));
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }, null);
            }
        });
    }

    /**
     * Each field is found by the fixed ids set when the views were built. A footer holder has only
     * progressBar, and a message holder has progressBar null.
     */
    static class Holder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private View layout;
        private ProgressBar progress;
        private TextView description,date, title;
        private ImageView image,icon;
        private TextView detail;
        private AppButton function;

        Holder(View itemView) {
            super(itemView);
            // The findViewById searches run in child order. When more than one view shares an id,
            // the first match in that order is the one kept.
            this.progressBar = itemView.findViewById(PROGRESSBAR);
            this.layout = itemView.findViewById(LAYOUT);
            this.progress = itemView.findViewById(PROGRESS);
            this.title = itemView.findViewById(TITLE);
            this.description = itemView.findViewById(DESCRIPTION);
            this.date = itemView.findViewById(DATE);
            this.image = itemView.findViewById(IMAGE);
            this.icon = itemView.findViewById(ICON);
            this.detail = itemView.findViewById(DETAIL);
            this.function = itemView.findViewById(FUNCTION);
        }
    }
}
