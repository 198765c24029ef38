/*
 * Builds the chat screen in code and keeps its message list in order. The view stacks a tiled
 * background, a toolbar with title, back and search buttons, a hidden search bar over that
 * toolbar, a bottom composer card, and a reversed RecyclerView between toolbar and composer.
 * Messages enter through the two addToStack overloads, which change the one list the adaptor was
 * built with; refreshList then sorts it newest-first by send date and notifies the adaptor on the
 * UI thread. The search button opens the bar through setSearchDialog. Typing there runs searchAll
 * over the same list, and the arrow buttons move a cursor through the matches while
 * checkSearchResult updates the counter.
 */
package branovio.view;

import android.animation.Animator;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;

import branovio.Application;
import branovio.R;
import branovio.activity.ChatActivity;
import branovio.adaptor.ChatAdaptor;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;
import branovio.model.InternalChat;
import branovio.view.drag.DashBoardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The generic argument makes context the ChatActivity, which supplies the user, the coach, message
 * sending, sliding panels and keyboard closing.
 */
public class ChatView extends BaseView<ChatActivity> {

    private RecyclerView recyclerView;
    private LinearLayoutManager manager;
    private AppSwipeRefresh refresh;
    private ChatAdaptor adaptor;
    private AppText title, result;
    private CardView chatToolbar;
    private EmojiEditText editText;
    private EmojiPopup emojiPopup;
    private FrameLayout searchLayout;
    private AppEditText input;
    /**
     * searchInProgress blocks a second open or close while the 500 ms animation runs. searchInShow
     * holds the state that was last requested, and it changes at the start of an animation, not at
     * the end.
     */
    private boolean searchInProgress, searchInShow;
    /**
     * The search match shown now. The arrow listeners locate it in the current result list by
     * indexOf.
     */
    private InternalChat cursorSearch;
    /**
     * Public copy of the last value passed to setRefreshing, so callers can check whether a
     * request is running.
     */
    public boolean isRequesting;
    private AppButton topSearch, bottomSearch;
    /**
     * In milliseconds. It sets both the animation length and the delay before the search bar is
     * hidden and cleared.
     */
    private final static long ANIM = 500L;
    /**
     * View ids of the three composer buttons. The RelativeLayout rules in function and inputText
     * also use them as anchors.
     */
    private final static int SEND = 8141957, EMOJI = 8141874, DASHBOARD = 774144;

    /**
     * Keyed by message_id. The array overload of addToStack skips any chat whose id is already
     * here. The single-chat overload never adds to it.
     */
    private HashMap<String, InternalChat> idList = new HashMap<>();
    /**
     * The adaptor holds this same instance. Every change must mutate it in place; reassigning it
     * would leave the adaptor showing the old list.
     */
    private ArrayList < InternalChat > list = new ArrayList<>();


    /**
     * Half the toolbar height, used as the vertical centre of the circular reveal. Field
     * initializers run after the BaseView constructor returns, so toolbar_size is read once that
     * constructor has finished.
     */
    private int cy = (int) (toolbar_size * 1f / 2f);

    public ChatView(final ChatActivity context) {
        super(context);
        // The list is created before the adaptor on the next line takes it. From here on the list
        // is only mutated in place.
        list = new ArrayList<>();
        idList = new HashMap<>();
        adaptor = new ChatAdaptor(context, list, context.user, context.coach);
        setBackgroundResource(R.color.lite);
        // Children of this RelativeLayout draw in the order they are added. The background goes in
        // first so it stays behind everything, and the search header goes after the toolbar so it
        // covers it.
        addView(backgroundImage());
        addView(header());
        addView(searchHeader());
        addView(card());
        // list() gives the refresh layout BELOW and ABOVE rules that point at the ids set in
        // header() and card().
        addView(list());
        setFocusable(true);
        setFocusableInTouchMode(true);
        // build(editText) needs the EmojiEditText, so card(), which creates it through inputText,
        // has to run before this line. The emoji click listener has no body.
        emojiPopup = EmojiPopup.Builder.fromRootView(this)
                .setBackgroundColor(Color.WHITE).setIconColor(Color.GRAY)
                .setOnEmojiClickListener(new OnEmojiClickListener() {
                    @Override
                    public void onEmojiClick(EmojiImageView imageView, Emoji emoji) {
                    }
                }).build(editText);

    }

    /**
     * Same size as the toolbar and placed at the parent's top with no rule, so it lies exactly
     * over the toolbar. It starts GONE, and setSearchDialog makes it visible.
     */
    private View searchHeader() {
        searchLayout = new FrameLayout(context);
        searchLayout.setLayoutParams(RelativeParams.get(LayoutParams.MATCH_PARENT, toolbar_size));
        // On material devices elevation 12 lifts the bar above the toolbar's shadow.
        if (isMaterial)
            searchLayout.setElevation(12);
        searchLayout.setBackgroundResource(R.color.white);
        searchLayout.addView(result());
        searchLayout.addView(input());
        searchLayout.addView(button(0));
        searchLayout.addView(button(1));
        searchLayout.addView(button(2));
        // Being clickable makes the bar take the touches that would otherwise reach the toolbar
        // underneath.
        searchLayout.setClickable(true);
        searchLayout.setVisibility(View.GONE);
        return searchLayout;
    }

    /**
     * Counter on the right, in the form "current/total". Its width of big + margin matches the
     * right margin that input() leaves free.
     */
    private View result() {
        result = new AppText(context);
        result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        result.setTextColor(Color.GRAY);
        result.setMaxLines(1);
        result.setGravity(Gravity.CENTER);
        result.setLayoutParams(FrameParams.get(big + margin, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        result.bold();
        return result;
    }

    /**
     * Index 0 makes a close button, and 1 and 2 make the same chevron turned 90° and 270° to point
     * up and down. Left margins put them side by side: 0, then size - small, then 2·size - medium.
     */
    private View button(int i) {
        final int size = toolbar_size - medium;
        final AppButton button = new AppButton(context);
        switch (i) {
            case 0: {
                button.setLayoutParams(FrameParams.get(size, size, Gravity.LEFT | Gravity.CENTER_VERTICAL));
                button.setImageResource(R.drawable.ic_close_dark);
                button.setScale(0.6F);
                break;
            }
            case 1:
                button.setLayoutParams(FrameParams.get(size, size, new int[]{size - small, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
                button.setImageResource(R.drawable.ic_chevron_left_dark);
                button.setRotation(90);
                button.setAlpha(0.5F);
                // The listener set at the end of this method does nothing for the two arrows.
                // searchAll and emptySearch later replace it on topSearch and bottomSearch.
                topSearch = button;
                break;
            case 2:
                button.setLayoutParams(FrameParams.get(size, size, new int[]{size + size - medium, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
                button.setImageResource(R.drawable.ic_chevron_left_dark);
                button.setRotation(270);
                button.setAlpha(0.5F);
                bottomSearch = button;
                break;
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (i == 0)
                    setSearchDialog(false);
            }
        });
        return button;
    }

    /**
     * A left margin of two toolbar heights keeps the text clear of the three buttons, and a right
     * margin of big + margin keeps it clear of the counter.
     */
    private View input() {
        input = new AppEditText(context);
        input.setLayoutParams(
                FrameParams.get(LayoutParams.MATCH_PARENT, toolbar_size - medium,
                        new int[]{toolbar_size + toolbar_size, 0, big + margin, 0}, Gravity.CENTER_VERTICAL));
        input.setHintTextColor(Color.GRAY);
        input.setTextColor(Color.BLACK);
        input.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        input.setBackgroundResource(R.color.transparent);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        input.setHint("جست و جوی متن");
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A search runs on every edit. Clearing the text goes to emptySearch, which resets
                // the counter and turns off the arrows, and the font drops back to the hint size.
                if (editable.length() > 0) {
                    input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    searchAll(editable.toString());
                } else {
                    input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    emptySearch();
                }
            }
        });
        return input;
    }

    private View card() {
        chatToolbar = new CardView(context);
        // This id is the anchor for the message list's ABOVE rule in list().
        chatToolbar.setId(65402633);
        chatToolbar.setLayoutParams(RelativeParams.get(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        chatToolbar.setCardBackgroundColor(Color.WHITE);
        chatToolbar.setRadius(0);
        chatToolbar.setCardElevation(small);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(FrameParams.get(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        relativeLayout.addView(function(SEND));
        relativeLayout.addView(function(EMOJI));
        relativeLayout.addView(function(DASHBOARD));
        relativeLayout.addView(inputText());
        chatToolbar.addView(relativeLayout);
        return chatToolbar;
    }

    /**
     * Makes one composer button for the given id. SEND sits at the parent's right, EMOJI at its
     * left, and DASHBOARD to the right of EMOJI. All three are ALIGN_BOTTOM with the editor (id
     * 654086), so they stay at the bottom edge as the editor grows to as many as ten lines.
     */
    private View function(int id) {
        final int size = toolbar_size - medium;
        final AppButton button = new AppButton(context);
        button.setId(id);
        switch (id) {
            case DASHBOARD:
                button.setLayoutParams(RelativeParams.get(size, size, new int[]{0, 0, 0, 0}, new long[]{RelativeLayout.ALIGN_BOTTOM, 654086, RelativeLayout.RIGHT_OF, EMOJI}));
                button.setImageResource(R.drawable.ic_dashboard);
                button.setScale(0.43F);
                break;
            case SEND:
                button.setLayoutParams(RelativeParams.get(size, size, new long[]{RelativeLayout.ALIGN_BOTTOM, 654086, RelativeLayout.ALIGN_PARENT_RIGHT}));
                button.setImageResource(R.drawable.ic_insert_chat);
                button.setScale(0.8F);
                break;
            case EMOJI:
                button.setLayoutParams(RelativeParams.get(size, size, new long[]{RelativeLayout.ALIGN_BOTTOM, 654086, RelativeLayout.ALIGN_PARENT_LEFT}));
                button.setImageResource(R.drawable.ic_insert_emoticon);
                button.setScale(0.43F);
                break;
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (id) {
                    case DASHBOARD:{
                        // Opens the dashboard panel first. If the panel that is then showing is a
                        // DashBoardView, it gets the current user.
                        context.showSliding(ViewManager.Type.DASHBOARD);
                        if(context.dragChild!=null) {
                            if(context.dragChild instanceof DashBoardView)
                                ((DashBoardView)context.dragChild).setCustomer(context.user);
                        }
                        break;
                    }
                    case SEND:
                        // Blank text is never sent. The editor is cleared only inside the result
                        // callback, so a send that never calls onResult leaves the text in place.
                        if (editText.length() > 0 && editText.getText() != null)
                            context.sendMessage(editText.getText().toString(), ChatActivity.ChatType.TEXT, new ResultClass() {
                                @Override
                                public void onResult(String result) {
                                    super.onResult(result);
                                    editText.setText("");
                                }
                            });
                        break;
                    case EMOJI: {
                        emojiPopup.toggle();
                        break;
                    }
                }
            }
        });
        return button;
    }

    /**
     * The editor grows between DASHBOARD and SEND because of its RIGHT_OF and LEFT_OF rules. Its
     * id, 654086, is what the buttons align their bottoms to.
     */
    private View inputText() {
        editText = new EmojiEditText(context){
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // On release of the back key the editor drops focus before the keyboard handles
                // the key. The super result is still returned, so the keyboard goes on to handle
                // back as usual.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                        this.clearFocus();
                    }
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        editText.setTypeface(context.getTypeface());
        editText.setId(654086);
        editText.setLayoutParams(RelativeParams.get(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new long[]{RelativeLayout.RIGHT_OF, DASHBOARD, RelativeLayout.LEFT_OF, SEND}));
        editText.setBackgroundResource(R.color.transparent);
        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        editText.setMinimumHeight(toolbar_size - medium);
        editText.setHintTextColor(Color.LTGRAY);
        editText.setTextColor(Color.DKGRAY);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        editText.setMaxLines(10);
        editText.setHint("بنویس ...");
        editText.setPadding(medium, 0, medium, 0);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        // Position 0 is the newest message in the reversed layout. If it was fully
                        // visible when focus arrived, it is scrolled back into view 700 ms later,
                        // after the layout has had time to change size.
                        if (manager.findFirstCompletelyVisibleItemPosition() == 0) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            }, 700);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 13 dp while empty, so the hint stays small, and 15 dp once there is text. This
                // mirrors the search input.
                if (s.length() == 0)
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                else
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }
        });
        return editText;
    }

    private View list() {
        refresh = new AppSwipeRefresh(context);
        if (isMaterial)
            refresh.setElevation(1);
        // The list fills the space between the toolbar (99666201) and the composer card
        // (65402633).
        refresh.setLayoutParams(RelativeParams.get(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                new long[]{RelativeLayout.BELOW, 99666201, RelativeLayout.ABOVE, 65402633}));
        // Disabled so a pull gesture cannot start a refresh. The view is only a container here,
        // and setRefreshing goes through BaseView.
        refresh.setEnabled(false);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        recyclerView = new RecyclerView(context);
        // WRAP_CONTENT with bottom gravity keeps a short conversation against the composer and not
        // at the top.
        recyclerView.setLayoutParams(FrameParams.get(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // reverseLayout is true, so adapter index 0 is drawn at the bottom. refreshList sorts
        // newest-first, which puts the newest message next to the composer.
        manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
        manager.setStackFromEnd(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);

        frameLayout.addView(recyclerView);
        refresh.addView(frameLayout);
        return refresh;
    }

    private View backgroundImage() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(RelativeParams.get(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setBackgroundResource(R.drawable.tile_chat);
        return imageView;
    }

    private View header() {
        AppToolbar toolbar = new AppToolbar(context);
        // Anchor id for the list's BELOW rule.
        toolbar.setId(99666201);
        toolbar.setLayoutParams(RelativeParams.get(LayoutParams.MATCH_PARENT, toolbar_size));
        toolbar.addView(frame());
        return toolbar;
    }

    private View frame() {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(ToolbarParams.get(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameLayout.addView(title());
        frameLayout.addView(btn(true));
        frameLayout.addView(btn(false));
        // The click listener has no body, but it makes the frame take clicks across the toolbar
        // area.
        frameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return frameLayout;
    }

    /**
     * true makes the back button on the right, which calls the activity's onBackPressed. false
     * makes the search button on the left, which opens the search bar.
     */
    private View btn(final boolean backBtn) {
        final AppButton button = new AppButton(context);
        button.setImageResource(backBtn ? R.drawable.ic_arrow_forward_white : R.mipmap.ic_search);
        button.setLayoutParams(FrameParams.get(toolbar_size, toolbar_size, new int[]{0, 0, 0, 0}, backBtn ? Gravity.RIGHT : Gravity.LEFT | Gravity.CENTER_VERTICAL));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backBtn)
                    context.onBackPressed();
                else
                    setSearchDialog(true);
            }
        });
        button.setScale(backBtn ? 0.5F : 0.4F);
        // setScaleX(-1) mirrors the search button horizontally.
        if (!backBtn)
            button.setScaleX(-1);
        return button;
    }

    private View title() {
        title = new AppText(context);
        title.setMaxLines(2);
        title.setLayoutParams(FrameParams.get(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        title.setGravity(Gravity.CENTER);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // Starts transparent. updateUser fills the title in and fades it in.
        title.setAlpha(0);
        return title;
    }


    /**
     * Horizontal centre of the circular reveal, half of dimen[0].
     */
    private int cx = (int) (dimen[0] * 1f / 2f);

    private void setSearchDialog(final boolean show) {
        // Does nothing while an animation runs, or when the bar is already in the requested state.
        // Two quick taps therefore start only one animation.
        if ((searchInProgress) || ((show) && (searchInShow)) || ((!show) && (!searchInShow)))
            return;
        searchInProgress = true;
        // Visible before the animation so the reveal has something to show. On hide it becomes
        // GONE only in the delayed step below.
        searchLayout.setVisibility(View.VISIBLE);
        if (isMaterial) {
            // Radius from the doubled centre coordinates. For example, cx = 540 and cy = 28 give
            // hypot(1080, 56) ≈ 1081, which reaches every corner of the bar from its centre.
            int radius = (int) Math.hypot(cx * 2, cy * 2);
            Animator animator = null;
            if (show)
                animator = ViewAnimationUtils.createCircularReveal(searchLayout, cx, cy, 0, radius);
            else
                animator = ViewAnimationUtils.createCircularReveal(searchLayout, cx, cy, radius, 0);
            animator.setDuration(ANIM);
            animator.start();
        } else {
            if (show)
                searchLayout.animate().setDuration(ANIM).alpha(1);
            else
                searchLayout.animate().setDuration(ANIM).alpha(0);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!show)
                    searchLayout.setVisibility(View.GONE);
                // Clearing the input fires its TextWatcher, which calls emptySearch. Both opening
                // and closing therefore leave the counter empty and the arrows turned off.
                input.setText("");
                searchInProgress = false;
            }
        }, ANIM);
        context.closeSoftKey(input);
        // Set at once, not after the delay, so a back press or typing during the animation already
        // sees the new state.
        searchInShow = show;
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in this order: first close the search bar, then dismiss the emoji popup,
        // and only then pass it to BaseView. true means the press was handled.
        if (searchInShow) {
            setSearchDialog(false);
            return true;
        }
        if (emojiPopup.isShowing()) {
            emojiPopup.dismiss();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Does nothing unless the search bar is open. The match is a case-insensitive substring test
     * on each message body, done in list order, so result index 0 is the newest match.
     */
    public void searchAll(final String s) {
        if (!searchInShow)
            return;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<InternalChat> searchResult = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    for (InternalChat internalChat : list) {
                        if (internalChat != null && internalChat.getMessage_body() != null && internalChat.getMessage_body().toLowerCase().contains(s.toLowerCase()))
                            searchResult.add(internalChat);
                    }
                }
                if (searchResult.size() == 0)
                    emptySearch();
                else {
                    // The cursor starts on the newest match. Example: matches at list indices 2, 7
                    // and 15 start at 2 with counter "1/3".
                    cursorSearch = searchResult.get(0);
                    recyclerView.smoothScrollToPosition(list.indexOf(cursorSearch));
                    checkSearchResult(searchResult);
                    // topSearch moves to the next result, which is the next older message and sits
                    // higher on screen in the reversed layout. From index 2 it goes to 7 ("2/3").
                    // On the last match it only scrolls to it again.
                    topSearch.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                final int position = searchResult.indexOf(cursorSearch);
                                if (position < searchResult.size() - 1) {
                                    cursorSearch = searchResult.get(position + 1);
                                    recyclerView.smoothScrollToPosition(list.indexOf(cursorSearch));
                                } else
                                    recyclerView.smoothScrollToPosition(list.indexOf(cursorSearch));
                                checkSearchResult(searchResult);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // bottomSearch moves back toward newer matches. On the first match it only
                    // scrolls to it again. Both listeners hold this search's results until the
                    // next search or emptySearch replaces them.
                    bottomSearch.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                final int position = searchResult.indexOf(cursorSearch);
                                if (position > 0) {
                                    cursorSearch = searchResult.get(position - 1);
                                    recyclerView.smoothScrollToPosition(list.indexOf(cursorSearch));
                                } else
                                    recyclerView.smoothScrollToPosition(list.indexOf(cursorSearch));
                                checkSearchResult(searchResult);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Dims and shrinks whichever arrow cannot move further and enlarges the other. The counter is
     * 1-based: position 0 of 3 shows "1/3".
     */
    private void checkSearchResult(ArrayList<InternalChat> searchResult) {
        int position = searchResult.indexOf(cursorSearch);
        if (position == 0) {
            bottomSearch.setAlpha(0.5F);
            bottomSearch.setScale(0.4F);
        } else {
            bottomSearch.setAlpha(1F);
            bottomSearch.setScale(0.55F);
        }
        if (position == searchResult.size() - 1) {
            topSearch.setAlpha(0.5F);
            topSearch.setScale(0.4F);
        } else {
            topSearch.setAlpha(1F);
            topSearch.setScale(0.55F);
        }
        result.setText((position + 1) + "/" + searchResult.size());
    }

    /**
     * Both arrows get a listener with no body, which turns them off until searchAll finds matches
     * again.
     */
    private void emptySearch() {
        result.setText("");
        topSearch.setAlpha(0.5F);
        bottomSearch.setAlpha(0.5F);
        topSearch.setScale(0.4F);
        bottomSearch.setScale(0.4F);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        topSearch.setOnClickListener(listener);
        bottomSearch.setOnClickListener(listener);
    }

    /**
     * Adds a message created on this device. It is not recorded in idList, and its send date is
     * replaced so the sort ranks it ahead of the others.
     */
    public void addToStack(InternalChat chat) {

        // Local messages get a "z..." date longer than any earlier one, so they sort ahead of the rest
        String lastSendDate = "";
        for(InternalChat existing : list){
            if(existing.getSend_date()!=null && existing.getSend_date().startsWith("z") && existing.getSend_date().length() > lastSendDate.length()){
                lastSendDate = existing.getSend_date();
            }
        }
        // Trace: with no "z" dates the new date is "z". With "z" and "zz" present the longest is
        // "zz", so the new one gets "zzz" and sorts first among them.
        chat.setSend_date(lastSendDate+"z");

        list.add(chat);
        refreshList(true);
    }

    /**
     * Merges a server batch. Each non-null chat that has a message_id not yet seen and a non-null
     * body is added. Afterwards only chats whose isSent is true are kept.
     */
    public void addToStack(InternalChat[] chats) {
        if(chats != null)
            for(InternalChat internalChat : chats){
                // This first pass expects every element and its other information to be non-null.
                // Missing timestamps become 0.
                if(internalChat.getOther_information().getTimeStamp() == null)
                    internalChat.getOther_information().setTimeStamp(0L);
            }

        boolean shouldReFresh = false;
        if (chats != null) {
            for (InternalChat chat : chats) {
                if (chat != null && chat.getMessage_id() != null && !idList.containsKey(chat.getMessage_id())){
                    if(chat.getMessage_body()!=null){
                        list.add(chat);
                        idList.put(chat.getMessage_id(), chat);
                        shouldReFresh = true;
                    }
                }
            }
            ArrayList<InternalChat> newChats = new ArrayList<>();
            for(InternalChat internalChat : list){
                if(internalChat.isSent()){
                    newChats.add(internalChat);
                }
            }
            // The list is rebuilt with clear and addAll, not replaced, so the adaptor keeps its
            // reference. A dropped chat keeps its idList entry, so a later batch with the same id
            // is skipped.
            if(newChats.size()!=list.size()){
                list.clear();
                list.addAll(newChats);
                shouldReFresh = true;
            }
        }

        if (shouldReFresh)
            refreshList(true);
    }

    /**
     * Sorts by send_date as a string, in descending order, on the calling thread. Every send_date
     * must be non-null. Example: "zz" compares greater than "z", so it goes to index 0.
     */
    private void refreshList(final boolean scrollToNewest) {

        Collections.sort(list, new Comparator<InternalChat>() {
            @Override
            public int compare(InternalChat o1, InternalChat o2) {
                return o2.getSend_date().compareTo(o1.getSend_date());
            }
        });

        // Only the adaptor notification and the scroll run on the UI thread. scrollToPosition(0)
        // shows the newest message at the bottom.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adaptor.notifyDataSetChanged();
                    if (scrollToNewest) {
                        recyclerView.scrollToPosition(0);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        isRequesting = refreshing;
    }

    public void setProgressState(final boolean showProgress) {
        // Posted to the RecyclerView's queue so the adaptor changes on the UI thread, after any
        // pending layout.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adaptor.setProgressState(showProgress);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A trainer sees the user's username and the user's last activity. Anyone else sees the
     * coach's name and last activity.
     */
    public void updateUser() {
        String text ;
        if(Application.isTrainer()){
            text = context.user.getUsername()+"\n"+context.user.getLastActivity();
        }else{
            text = context.coach.getCoach_name()+"\n"+context.coach.getLastActivity();
        }
        SpannableString spannable = new SpannableString(text);
        // The text always holds the joining newline, so from that newline to the end, the
        // last-activity line, is set to 11 dp (the true flag means dip). The name keeps the
        // title's 15 dp.
        if(text.contains("\n"))
        spannable.setSpan(new AbsoluteSizeSpan(11, true), text.indexOf("\n"), text.length(), 0);
        title.setText(spannable);
        title.animate().setDuration(ANIM).alpha(1);
    }

}
