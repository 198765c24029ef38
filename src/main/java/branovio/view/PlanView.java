/*
 * Shows a four-week training or meal plan as a right-to-left pager of weeks, each a scrolling list
 * of seven collapsible day cards whose rows show that day's items. fetch loads a Plan into the
 * schedule map and then installs the pager adapter, which builds each week page through week, day,
 * table and field. The schedule, tableMap and expandableMap maps tie those pages back to the
 * model. Trainers get add, edit and delete controls that go through the sliding creator panel into
 * changeItem and deleteItem, which rewrite both the rows and the Day's items. compile turns the
 * schedule back into a Plan, keeping only the days that hold items.
 */
package branovio.view;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import branovio.Application;
import branovio.R;
import branovio.activity.OverViewActivity;
import branovio.activity.PlanActivity;
import branovio.activity.StoryActivity;
import branovio.instance.AppInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Item;
import branovio.model.Plan;
import branovio.view.drag.CreatePlanView;
import branovio.view.drag.PlanCreatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlanView extends BaseView<PlanActivity>{

    /**
     * Keys that icon compares in its switch to pick a row button's image and placement, alongside
     * the literal 99666204 for the detail button, so all four values must stay distinct.
     */
    private static final int EDIT = 57144814;
    private static final int DELETE = 57148814;
    private static final int PLAY = 571488314;


    private ViewPager pager;
    /**
     * Wraps the pager. Its swipe gesture is off and it serves only as a loading spinner, shown
     * from construction until week 3's days have been built.
     */
    private AppSwipeRefresh refresh;
    /**
     * Set after the first init(int) call, so the tab label views are created once and later calls
     * only change their alpha.
     */
    private boolean init;
    private TabLayout tabs;
    /**
     * Toolbar title holding the program title. Only title() creates it, and frame calls title()
     * for trainers alone, so it stays null otherwise.
     */
    private AppText text;
    /**
     * Week index to that week's day layouts, with list index equal to day index. This map and the
     * two below are concurrent because each week's days are built on a thread of its own.
     */
    private Map<Integer, ArrayList<ExpandableLinearLayout>> expandableMap = new ConcurrentHashMap<>();
    /**
     * Week index to day index to Day, the model that compile reads back. createData fills it from
     * a loaded Plan, week makes sure each shown week has a map, and day adds a blank Day for any
     * missing index, so once a page is built its week holds all seven days.
     */
    private Map<Integer, HashMap<Integer, Plan.Day>> schedule = new ConcurrentHashMap<>();
    /**
     * Each Day's row container, as built by table. It is read only through findDay, which matches
     * entries by week and day index rather than by key identity.
     */
    private Map<Plan.Day, LinearLayout> tableMap = new ConcurrentHashMap<>();

    /**
     * The pager is laid out below the view with id 99666201, which toolbar assigns, and the
     * floating button is aligned to the bottom right.
     */
    public PlanView(PlanActivity context) {
        super(context);
        setBackgroundResource(R.color.lite);
        addView(toolbar());
        addView(pager());
        addView(fab());
    }


    /**
     * Floating button that opens the overview screen for the current plan. Trainers never see it.
     */
    private View fab() {
        FloatingActionButton fab = new FloatingActionButton(context);
        fab.setCompatElevation(tiny);
        fab.setImageResource(R.drawable.ic_expand);
        fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.colorAccent)));
        fab.setRippleColor(parseColor(R.color.fade));
        // Material devices get margin around the button, others get medium.
        if (isMaterial) {
            fab.setLayoutParams(RelativeParams.get(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new int[]{margin, margin, margin, margin},
                    new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM}
            ));
        } else {
            fab.setLayoutParams(RelativeParams.get(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new int[]{medium, medium, medium, medium},
                    new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM}
            ));
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overview screen gets the plan and its type through the AppInstance
                // singleton, so both are set before the redirect.
                AppInstance.getInstance().setPlan(context.plan);
                AppInstance.getInstance().setPlanType(context.type);
                context.redirect(OverViewActivity.class);
            }
        });
        if (Application.isTrainer()) {
            fab.setVisibility(GONE);
        }
        return fab;
    }

    private void init() {
        pager.setAdapter(new PagerAdapter() {

            // Each page is a freshly built week view. Pager position 0 shows week index 3 and
            // position 3 shows week index 0.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // pages run right to left: the last page is the first week
                View view = week(3 - position);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                container.addView(view, 0);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object view) {
                container.removeView((View) view);
            }

            @Override
            public int getCount() {
                // Fixed at four pages, matching week indices 0 to 3 and the reversal 3 - position.
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String text;
                // Titles follow the reversed order: position 3 is labelled as the first week and
                // position 0 as the last.
                if (position == 3) {
                    text = "   هفته نخست   ";
                } else if (position == 2) {
                    text = "   هفته دوم   ";
                } else if (position == 1) {
                    text = "   هفته سوم   ";
                } else {
                    text = "   هفته آخر   ";
                }
                return text;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as the key, so identity is enough.
                return o == view;
            }
        });
        // setupWithViewPager creates the tabs from getCount and getPageTitle. The listener then
        // restyles them through init(int) whenever one is selected.
        tabs.setupWithViewPager(pager);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                init(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Opens on position 3, the first week, because pages run right to left.
        pager.setCurrentItem(3);
        // The title view exists only for trainers, hence both checks.
        if (context.plan != null) {
            if (text != null) {
                text.setText(context.plan.getProgram_title());
            }
        }
    }

    /**
     * On the first call, each tab's label is replaced by a white text view. Every call then sets
     * the tab at currentPosition to full opacity and the rest to half. Example: selecting tab 2
     * gives tab 2 alpha 1 and tabs 0, 1 and 3 alpha 0.5.
     */
    private void init(int currentPosition) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (!init) {
                AppText textView = new AppText(context);
                textView.setLayoutParams(LinearParams.get(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                textView.setGravity(Gravity.CENTER);
                // Labels repeat the getPageTitle mapping, so the custom views read the same as the
                // default titles.
                if (i == 3) {
                    textView.setText("   هفته نخست   ");
                } else if (i == 2) {
                    textView.setText("   هفته دوم   ");
                } else if (i == 1) {
                    textView.setText("   هفته سوم   ");
                } else {
                    textView.setText("   هفته آخر   ");
                }
                textView.setPadding(0, 0, 0, 0);
                tab.setCustomView(textView);
            }
            // getCustomView is non-null here only because the first call set one on every tab.
            tab.getCustomView().setAlpha(i == currentPosition ? 1 : 0.5f);
        }
        init = true;
    }

    private View pager() {
        refresh = new AppSwipeRefresh(context);
        refresh.setLayoutParams(RelativeParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                new long[]{RelativeLayout.BELOW, 99666201}
        ));
        // Refreshing starts here and is switched off from week 3's build thread. With the gesture
        // disabled, the spinner acts purely as a loading indicator.
        refresh.setEnabled(false);
        refresh.setRefreshing(true);
        pager = new ViewPager(context);
        // With four pages, a limit of 4 keeps every week page alive once built. A destroyed and
        // rebuilt page would append seven more layouts to its week's expandableMap list, so list
        // index would no longer equal day index.
        pager.setOffscreenPageLimit(4);
        pager.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        refresh.addView(pager);
        return refresh;
    }

    /**
     * The toolbar is taller than toolbar_size by 40dp, leaving a strip at the bottom where frame
     * anchors the tabs. Its colour is blue for SPORT plans and green otherwise.
     */
    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        // The refresh layout's BELOW rule in pager refers to this id.
        toolbar.setId(99666201);
        toolbar.setBackgroundColor(getResources().getColor(
                context.type == PlanActivity.Type.SPORT ? R.color.secondary_blue : R.color.secondary_green
        ));
        toolbar.setLayoutParams(RelativeParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toolbar_size + toPx(40)
                ,
                new long[]{RelativeLayout.ALIGN_PARENT_TOP}
        ));
        toolbar.addView(frame());
        return toolbar;
    }

    /**
     * The back button is always added. Trainers also get the confirm button and the title, and the
     * tabs go in last.
     */
    private View frame() {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(ToolbarParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        frameLayout.addView(btn(true));
        if (Application.isTrainer()) {
            frameLayout.addView(btn(false));
            frameLayout.addView(title());
        }
        frameLayout.addView(tabs());
        return frameLayout;
    }

    /**
     * The title sits between the two toolbar buttons thanks to toolbar_size margins on both sides,
     * and wraps to at most two lines.
     */
    private View title() {
        text = new AppText(context);
        text.setTextColor(Color.WHITE);
        text.setLayoutParams(FrameParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toolbar_size,
                new int[]{toolbar_size, 0, toolbar_size, 0}
        ));
        text.setMaxLines(2);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setGravity(Gravity.CENTER);
        text.bold();
        return text;
    }

    /**
     * With back true, builds the top-right back button, which calls onBackPressed. With back
     * false, builds the top-left confirm button.
     */
    private View btn(boolean back) {
        AppButton btn = new AppButton(context);
        if (back) {
            btn.setLayoutParams(FrameParams.get(
                    toolbar_size,
                    toolbar_size,
                    new int[]{0, 0, 0, 0},
                    Gravity.TOP | Gravity.RIGHT
            ));
            btn.setImageResource(R.drawable.ic_arrow_back_white);
            btn.setScale(0.5f);
            // The back arrow image is turned half a turn for its place on the right.
            btn.setRotation(180f);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.onBackPressed();
                }
            });
        } else {
            btn.setLayoutParams(FrameParams.get(
                    toolbar_size,
                    toolbar_size,
                    new int[]{0, 0, 0, 0},
                    Gravity.TOP | Gravity.LEFT
            ));
            btn.setImageResource(R.drawable.ic_check_white);
            btn.setScale(0.5f);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the PLAN sliding panel first and only then checks dragChild, so that
                    // the panel just shown receives the current plan when it is a CreatePlanView.
                    context.showSliding(ViewManager.Type.PLAN);
                    if (context.dragChild != null && context.dragChild instanceof CreatePlanView) {
                        ((CreatePlanView) context.dragChild).fetch(context.plan);
                    }
                }
            });
        }
        return btn;
    }

    /**
     * Tab strip anchored to the bottom right of the toolbar frame. Fixed mode spreads the four
     * tabs evenly, and the indicator is white with height tiny.
     */
    private View tabs() {
        tabs = new TabLayout(context);
        if (isMaterial) {
            tabs.setElevation(tiny);
        }
        tabs.setId(5146514);
        tabs.setLayoutParams(FrameParams.get(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                toPx(45),
                new int[]{0, 0, 0, 0},
                Gravity.BOTTOM | Gravity.RIGHT
        ));
        tabs.setBackgroundResource(R.color.transparent);
        tabs.setSelectedTabIndicatorColor(Color.WHITE);
        tabs.setSelectedTabIndicatorHeight(tiny);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setPadding(medium, 0, medium, 0);
        return tabs;
    }

    /**
     * Returns a ScrollView whose inner box is filled later, and makes sure schedule holds a map
     * for position before returning. The map must be in place before the ScrollView is attached,
     * because the build thread's day calls read it with no null check.
     */
    private View week(final int position) {
        final FrameLayout box = new FrameLayout(context);
        box.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        ScrollView scrollView = new ScrollView(context) {
            @Override
            protected void onAttachedToWindow() {
                // This runs each time the ScrollView is attached, and each run starts its own
                // build thread.
                super.onAttachedToWindow();

                // the days are built off the UI thread and attached on it afterwards
                new Thread() {

                    @Override
                    public void run() {
                        final LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(FrameParams.get(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                        // Always seven days, indices 0 to 6, built in order. expandableMap relies
                        // on that order.
                        for (int i = 0; i < 7; i++) {
                            linearLayout.addView(day(i, position));
                        }
                        // Non-trainers get a spacer as tall as the toolbar under the last day.
                        // They are also the only users who see the floating button.
                        if (!Application.isTrainer()) {
                            linearLayout.addView(space());
                        }
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                box.addView(linearLayout);
                            }
                        });
                        // Only week index 3, shown at pager position 0, ends the spinner, 1.5
                        // seconds after posting its list.
                        if (position == 3) {
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    refresh.setRefreshing(false);
                                }
                            };
                            // postDelayed on the ScrollView runs the runnable on the UI thread,
                            // where the refresh view may be changed.
                            postDelayed(runnable, 1500);
                        }
                    }
                }.start();
            }
        };
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        scrollView.addView(box);
        // An existing map, such as one createData loaded, is kept. Otherwise an empty map is
        // stored for day to fill.
        HashMap<Integer, Plan.Day> map =
                schedule.containsKey(position) ? schedule.get(position) : null;
        if (map == null) {
            map = new HashMap<>();
        }
        schedule.put(position, map);
        return scrollView;
    }

    private View space() {
        // Bottom spacer used by week for non-trainers. It is as tall as the toolbar.
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toolbar_size
        ));
        return space;
    }

    /**
     * Builds one day card and keeps the model in step. A Day missing from the week's map is
     * created with its indices and stored, so compile, changeItem and the rows all work on the
     * same object.
     */
    private View day(final int dayIndex, final int position) {
        HashMap<Integer, Plan.Day> map = schedule.get(position);
        Plan.Day day = !map.containsKey(dayIndex) ?
                new Plan().new Day(): map.get(dayIndex);
        if (!map.containsKey(dayIndex)) {
            day.setDay_index(dayIndex);
            day.setWeek_index(position);
            map.put(dayIndex, day);
        }

        // Shared by the header's add button and the add row under the table.
        View.OnClickListener addAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is opened before setPlan, whose cast expects dragChild to be a
                // PlanCreatorView by then. A null item with row 0 marks a new entry.
                context.showSliding(context.type == PlanActivity.Type.FOOD ?
                        ViewManager.Type.PLAN_FOOD : ViewManager.Type.PLAN_SPORT);
                ((PlanCreatorView) context.dragChild).setPlan(day, null, 0);
            }
        };
        int color = dayColor(dayIndex, position);
        FrameLayout dayBox = new FrameLayout(context);
        dayBox.setLayoutParams(LinearParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The first card gets margin above it, and later cards get medium.
        if (dayIndex == 0) {
            linearLayout.setLayoutParams(FrameParams.get(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new int[]{margin, margin, margin, medium}
            ));
        } else {
            linearLayout.setLayoutParams(FrameParams.get(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new int[]{margin, medium, margin, medium}
            ));
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setStroke(tiny, color);
        drawable.setCornerRadius(small);
        linearLayout.setBackgroundDrawable(drawable);
        final ExpandableLinearLayout layout = new ExpandableLinearLayout(context);
        layout.setLayoutParams(LinearParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        layout.setInterpolator(new AccelerateInterpolator());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setDuration(250);
        // Cards start collapsed. Tapping the header label toggles them.
        layout.setExpanded(false);
        layout.addView(table(day));
        layout.addView(space(addAction));
        // Appends this day's layout to the week's list. Because days are built in order 0 to 6,
        // the list index equals dayIndex, which the header listener, deleteItem and changeItem
        // rely on.
        ArrayList<ExpandableLinearLayout> layouts = expandableMap.get(position);
        if (layouts == null) {
            layouts = new ArrayList<>();
        }
        layouts.add(layout);
        expandableMap.put(position, layouts);
        linearLayout.addView(header(color, dayIndex, position, addAction));
        linearLayout.addView(layout);
        dayBox.addView(linearLayout);
        return dayBox;
    }

    /**
     * Adds 20 per day index to the packed ARGB integer of the theme colour. The change lands in
     * the lowest byte, the blue channel, and carries into green once that byte passes 255.
     * Example: dayIndex 6 adds 120. position plays no part in the result.
     */
    private int dayColor(int dayIndex, int position) {
        int color = context.type != PlanActivity.Type.SPORT ?
                this.getResources().getColor(R.color.secondary_green):
                this.getResources().getColor(R.color.secondary_blue);
        return color + (20 * dayIndex);
    }

    private View header(int color, final int dayIndex, final int position, View.OnClickListener addAction) {
        // The header is big + margin tall, and the trainer's add button is a square of that same
        // size.
        int headerHeight = big + margin;
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(LinearParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                headerHeight
        ));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(small);
        frameLayout.setBackgroundDrawable(drawable);
        final ImageView button = new ImageView(context);
        button.setLayoutParams(FrameParams.get(
                big,
                big,
                new int[]{0, 0, medium, 0},
                Gravity.CENTER_VERTICAL | Gravity.RIGHT
        ));
        if (isMaterial) {
            button.setElevation(line);
        }
        button.setImageResource(R.drawable.ic_chevron_left_white);
        button.setRotation(270f);
        AppText textView = new AppText(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The label is set on attach from dayIndex, as the word for day followed by an
                // ordinal. The switch covers indices 0 to 6; any other index leaves string null,
                // which the concatenation renders as the text null.
                String string = null;
                switch (dayIndex) {
                    case 0:
                        string = "اول";
                        break;
                    case 1:
                        string = "دوم";
                        break;
                    case 2:
                        string = "سوم";
                        break;
                    case 3:
                        string = "چهارم";
                        break;
                    case 4:
                        string = "پنجم";
                        break;
                    case 5:
                        string = "ششم";
                        break;
                    case 6:
                        string = "هفتم";
                        break;
                }
                setText("روز " + string);
                bold();
            }
        };
        textView.setTextColor(Color.WHITE);
        textView.setLayoutParams(FrameParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setShadowLayer(line, line, line, Color.DKGRAY);
        textView.setBackgroundResource(context.selectableBackground());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finds this day's layout by week and list position, relying on the list index
                // matching dayIndex.
                ExpandableLinearLayout layout = expandableMap.get(position).get(dayIndex);
                layout.toggle();
                if (layout.isExpanded()) {
                    button.animate()
                            .setDuration(250)
                            .rotation(270);
                } else {
                    button.animate()
                            .setDuration(250)
                            .rotation(90);
                }
            }
        });
        frameLayout.addView(textView);
        frameLayout.addView(button);
        // Trainers also get an add button on the left, running the same addAction as the row under
        // the table.
        if (Application.isTrainer()) {
            AppButton addButton = new AppButton(context);
            addButton.setLayoutParams(FrameParams.get(
                    headerHeight,
                    headerHeight,
                    Gravity.CENTER_VERTICAL | Gravity.LEFT
            ));
            if (isMaterial) {
                addButton.setElevation(line);
            }
            addButton.setImageResource(R.drawable.ic_add);
            addButton.setRotation(270f);
            addButton.setScale(0.5f);
            addButton.setOnClickListener(addAction);
            frameLayout.addView(addButton);
        }
        return frameLayout;
    }

    /**
     * Rows are numbered from 1000 and tagged by field. A null item is skipped without using a
     * number. Example: items [a, null, b] give rows 1000 and 1001.
     */
    private View table(Plan.Day day) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(LinearParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setMinimumHeight(toolbar_size);
        int count = 1000;
        if (day.getItems() != null) {
            for (Item item : day.getItems()) {
                if (item != null) {
                    linearLayout.addView(field(day, item, count));
                    count++;
                }
            }
        }
        // Stored so that findDay can reach this container when rows are later added, edited or
        // removed.
        tableMap.put(day, linearLayout);
        return linearLayout;
    }

    /**
     * For trainers, returns a full-width add row labelled for a meal or an exercise, depending on
     * the plan type. For others, returns a spacer of height margin.
     */
    private View space(View.OnClickListener onClickListener) {
        if (Application.isTrainer()) {
            AppText textView = new AppText(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    bold();
                    if (context.type == PlanActivity.Type.FOOD) {
                        setText("+ وعده غذایی");
                    } else {
                        setText("+ حرکت ورزشی");
                    }
                }
            };
            textView.setLayoutParams(LinearParams.get(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    big + medium,
                    new int[]{tiny, 0, tiny, tiny}
            ));
            textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            textView.setMaxLines(1);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(context.getResources().getColor(R.color.colorAccent));
            drawable.setCornerRadius(small);
            textView.setBackgroundDrawable(drawable);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(onClickListener);
            return textView;
        }
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                margin
        ));
        return space;
    }

    /**
     * The row is tagged with its number as a String. deleteItem and changeItem find rows by
     * comparing against String.valueOf(row).
     */
    private View field(final Plan.Day day, final Item item, final int row) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(LinearParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        frameLayout.setMinimumHeight(toPx(70));
        frameLayout.setTag(String.valueOf(row));
        occupy(frameLayout, day, item, row);
        return frameLayout;
    }

    /**
     * Clears and refills a row: image, text, divider, then the buttons for the role. field calls
     * it for new rows, and changeItem calls it to redraw an edited row in place under the same row
     * number.
     */
    private void occupy(final FrameLayout frameLayout, final Plan.Day day, final Item item, final int row) {
        frameLayout.removeAllViews();
        frameLayout.addView(fieldImage(item));
        frameLayout.addView(fieldText(item));
        frameLayout.addView(line());
        if (Application.isTrainer()) {
            // Edit reopens the creator panel with the existing item and its row number. That
            // number comes back through changeItem as a row of 1000 or more, which selects the
            // in-place edit path.
            frameLayout.addView(icon(EDIT, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.showSliding(context.type == PlanActivity.Type.FOOD ?
                            ViewManager.Type.PLAN_FOOD : ViewManager.Type.PLAN_SPORT);
                    ((PlanCreatorView) context.dragChild).setPlan(day, item, row);
                }
            }));
            frameLayout.addView(icon(DELETE, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteItem(day, row);
                }
            }));
        } else if (context.type == PlanActivity.Type.SPORT) {
            // Non-trainers on a sport plan get a play button that opens the item's story screen
            // through AppInstance. Meal rows for non-trainers get no button.
            frameLayout.addView(icon(PLAY, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInstance.getInstance().setItem(item);
                    AppInstance.getInstance().setStoryType(StoryActivity.StoryType.ITEM);
                    context.redirect(StoryActivity.class);
                }
            }));
            // The detail button is added only when there is a non-empty coach description. It
            // shows that description in an alert.
            if (item.getCoach_description() != null && item.getCoach_description().length() > 0) {
                frameLayout.addView(icon(99666204, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.showAlertMessage("توصیه مربی برای انجام این حرکت:\n\n" + item.getCoach_description());
                    }
                }));
            }
        }
    }

    /**
     * Thin gray divider along the bottom of each row, inset by medium on both sides.
     */
    private View line() {
        View view = new View(context);
        view.setLayoutParams(FrameParams.get(
                ViewGroup.LayoutParams.MATCH_PARENT,
                line,
                new int[]{medium, 0, medium, 0},
                Gravity.BOTTOM
        ));
        view.setBackgroundResource(R.color.gray);
        return view;
    }

    /**
     * type selects the icon and its placement. A value outside the switch gets no image or layout
     * params here.
     */
    private View icon(int type, final View.OnClickListener onClickListener) {
        // The button comes with no layout params of its own, so the switch below supplies both its
        // size and its position.
        AppButton button = new AppButton(context);
        switch (type) {
            case DELETE:
                button.setImageResource(R.drawable.ic_delete);
                button.setLayoutParams(FrameParams.get(
                        big + margin,
                        big + margin,
                        Gravity.CENTER_VERTICAL | Gravity.LEFT
                ));
                break;
            case EDIT:
                button.setImageResource(R.drawable.ic_edit_dark);
                button.setLayoutParams(FrameParams.get(
                        big + margin,
                        big + margin,
                        new int[]{big + medium, 0, 0, 0},
                        Gravity.CENTER_VERTICAL | Gravity.LEFT
                ));
                break;
            case PLAY:
                button.setImageResource(R.drawable.player_play_big);
                button.setLayoutParams(FrameParams.get(
                        toolbar_size,
                        toolbar_size,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT
                ));
                break;
            case 99666204:
                button.setImageResource(R.drawable.ic_detail);
                button.setLayoutParams(FrameParams.get(
                        big + margin,
                        big + margin,
                        Gravity.CENTER_VERTICAL | Gravity.LEFT
                ));
                break;
        }
        // The caller's listener is wrapped rather than set directly. The click reaches it
        // unchanged.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
            }
        });
        return button;
    }

    /**
     * Two lines of text: the title, then the coach description for FOOD or the coach value
     * otherwise. Everything from the first newline to the end is drawn at 12dip, in gray and in
     * the context's typeface.
     */
    private View fieldText(final Item item) {
        AppText textView = new AppText(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                bold();
                String content;
                if (context.type == PlanActivity.Type.FOOD) {
                    content = item.getItem_title() + '\n' + item.getCoach_description();
                } else {
                    content = item.getItem_title() + '\n' + item.getCoach_value();
                }
                SpannableString spannable = new SpannableString(content);
                // The newline is added just above, so indexOf always finds it and the span start
                // is never -1.
                spannable.setSpan(new AbsoluteSizeSpan(12, true), content.indexOf('\n'), content.length(), 0);
                spannable.setSpan(new ForegroundColorSpan(Color.GRAY),
                        content.indexOf('\n'), content.length(), 0);
                spannable.setSpan(new ForegroundColorSpan(Color.GRAY),
                        content.indexOf('\n'), content.length(), 0);
                spannable.setSpan(new CalligraphyTypefaceSpan(context.getTypeface()), content.indexOf('\n'), content.length(), 0);
                setText(spannable);
            }
        };
        textView.setId(65403686);
        textView.setTextColor(Color.BLACK);
        textView.setMaxLines(10);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Margins depend on role and plan type, so the text clears the buttons and image that
        // occupy places in each case.
        if (Application.isTrainer()) {
            textView.setLayoutParams(FrameParams.get(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new int[]{margin * 3 + medium, margin, big, margin},
                    Gravity.CENTER_VERTICAL
            ));
        } else if (context.type == PlanActivity.Type.FOOD) {
            textView.setLayoutParams(FrameParams.get(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new int[]{margin, margin, toolbar_size, margin},
                    Gravity.CENTER_VERTICAL
            ));
        } else {
            textView.setLayoutParams(FrameParams.get(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new int[]{margin * 2 + medium, margin, toolbar_size, margin},
                    Gravity.CENTER_VERTICAL
            ));
        }
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Trainers get a small gray dot of size medium. Others get a circular picture, toolbar_size -
     * margin wide, chosen from the meal title.
     */
    private View fieldImage(final Item item) {
        ImageView img;
        int size;
        if (Application.isTrainer()) {
            size = medium;
            img = new AppCompatImageView(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.OVAL);
                    drawable.setColor(Color.GRAY);
                    setImageDrawable(drawable);
                }
            };
        } else {
            size = toolbar_size - margin;
            img = new CircleImageView(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    if (context.type == PlanActivity.Type.FOOD) {
                        // Each known meal title maps to one of four time-of-day pictures. An
                        // unmatched title leaves the picture empty but still applies the padding.
                        switch (item.getItem_title()) {
                            case "15 دقیقه قبل از نهار":
                            case "15 دقیقه بعد از نهار":
                            case "میان وعده":
                            case "نهار":
                                setImageResource(R.mipmap.time_noon);
                                break;
                            case "عصرانه":
                                setImageResource(R.mipmap.time_evening);
                                break;
                            case "15 دقیقه قبل از شام":
                            case "15 دقیقه بعد از شام":
                            case "شام":
                                setImageResource(R.mipmap.time_night);
                                break;
                            case "15 دقیقه بعد از صبحانه":
                            case "15 دقیقه قبل از صبحانه":
                            case "صبحانه":
                            case "ناشتایی":
                                setImageResource(R.mipmap.time_morning);
                                break;
                        }
                        setPadding(small, small, small, small);
                    }
                }
            };
            ((CircleImageView) img).setBorderColor(Color.WHITE);
            ((CircleImageView) img).setBorderWidth(tiny);
            img.setBackgroundResource(R.drawable.shape_circle_white);
        }
        if (isMaterial) {
            img.setElevation(tiny);
        }
        img.setLayoutParams(FrameParams.get(
                size,
                size,
                new int[]{medium, medium, medium, medium},
                Gravity.CENTER_VERTICAL | Gravity.RIGHT
        ));
        // deleteItem and changeItem recover each untouched row's Item by calling
        // findViewById(65402636).getTag(), so every row needs this view and tag, even where it is
        // hidden.
        img.setTag(item);
        img.setId(65402636);
        // Sport rows hide the image, but it still carries the item tag.
        if (context.type == PlanActivity.Type.SPORT) {
            img.setVisibility(GONE);
        }
        return img;
    }

    /**
     * Removes every row tagged with row and rewrites the day's items from the rows that remain.
     * Does nothing for a day without items or without a built table.
     */
    public void deleteItem(Plan.Day day, int row) {
        // A day with a null or empty items array returns at once, before any row is touched.
        if (day.getItems() != null && day.getItems().length != 0) {
            LinearLayout linearLayout = findDay(day);
            if (linearLayout == null) {
                return;
            }
            ArrayList<Item> items = new ArrayList<>();
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View v = linearLayout.getChildAt(i);
                if (v.getTag() != null && v.getTag().equals(String.valueOf(row))) {
                    linearLayout.removeView(v);
                    // the next child has moved into this index
                    i--;
                } else {
                    // Each kept row hands back its Item through the image view's tag, so items is
                    // rebuilt in on-screen order.
                    Item item = (Item) v.findViewById(65402636).getTag();
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            day.setItems(items.toArray(new Item[items.size()]));
            // Resets and expands the day's card with zero duration, so it shows the shortened
            // table at once.
            ExpandableLinearLayout layout = expandableMap.get(day.getWeek_index()).get(day.getDay_index());
            if (layout != null) {
                layout.initLayout();
                layout.expand(0, null);
            }
        }
    }

    /**
     * Called with the result of an add or an edit. Appends a new row or redraws the matching one,
     * and then rewrites the Day's items to match the rows.
     */
    public void changeItem(final Plan.Day day, Item item, int row) {
        // Returns without changing anything when the day has no built table.
        LinearLayout linearLayout = findDay(day);
        if (linearLayout == null) {
            return;
        }
        // Row numbers start at 1000, so any row below that (the add buttons pass 0) means a new
        // item to append. A day with no items always appends.
        if (day.getItems() == null || day.getItems().length == 0 || row < 1000) {
            ArrayList<Item> items = new ArrayList<>();
            if (day.getItems() != null) {
                Collections.addAll(items, day.getItems());
            }
            items.add(item);
            day.setItems(items.toArray(new Item[items.size()]));
            // The new row's number is one past the last row's, which is the highest: rows 1000 and
            // 1002 give "1003", so a number left by a deleted row is never taken twice.
            int count = linearLayout.getChildCount();
            linearLayout.addView(field(day, item, count == 0 ? 1000
                    : Integer.parseInt((String) linearLayout.getChildAt(count - 1).getTag()) + 1));
        } else {
            // Edit path: the matching row is redrawn in place and the new item takes its position
            // in the rebuilt array. Every other row keeps the item held in its image tag.
            ArrayList<Item> items = new ArrayList<>();
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View v = linearLayout.getChildAt(i);
                if (v.getTag() != null && v.getTag().equals(String.valueOf(row))) {
                    occupy((FrameLayout) v, day, item, row);
                    items.add(item);
                } else {
                    Item itemTmp = (Item) v.findViewById(65402636).getTag();
                    if (itemTmp != null) {
                        items.add(itemTmp);
                    }
                }
            }
            day.setItems(items.toArray(new Item[items.size()]));
        }
        // Resets and expands the card with zero duration, so the added or edited row is visible
        // right away.
        ExpandableLinearLayout layout = expandableMap.get(day.getWeek_index()).get(day.getDay_index());
        if (layout != null) {
            layout.initLayout();
            layout.expand(0, null);
        }
    }

    /**
     * Matches on week and day index instead of identity, so a different Day object with the same
     * indices still finds its table. Returns null when that day's table has not been built yet.
     */
    private LinearLayout findDay(Plan.Day day) {
        for (Plan.Day key : tableMap.keySet()) {
            if (key != null
                    && day != null &&
                    day.getWeek_index() == key.getWeek_index() &&
                    key.getDay_index() == day.getDay_index()) {
                return tableMap.get(key);
            }
        }
        return null;
    }

    /**
     * Each week in the plan replaces its schedule entry with its days keyed by day_index, and null
     * days are skipped. This must run before the pages are built, otherwise week finds no map and
     * stores an empty one.
     */
    private void createData(Plan plan) {
        if (plan != null && plan.getProgram() != null) {
            for (Plan.Week week : plan.getProgram()) {
                HashMap<Integer, Plan.Day> map = new HashMap<>();
                if (week.getDays() != null) {
                    for (Plan.Day day : week.getDays()) {
                        if (day != null) {
                            map.put(day.getDay_index(), day);
                        }
                    }
                }
                schedule.put(week.getWeek_index(), map);
            }
        }
    }

    /**
     * The order matters: the schedule is loaded before init installs the adapter that builds pages
     * from it.
     */
    public void fetch(Plan plan) {
        createData(plan);
        init();
    }

    /**
     * Builds a fresh Plan from schedule. Every week in the map is included even when none of its
     * days hold items. The order of weeks and days follows map iteration, which neither map type
     * guarantees to be sorted.
     */
    public Plan compile() {
        Plan plan = new Plan();
        ArrayList<Plan.Week> weeks = new ArrayList<>();
        for (int weekIndex : schedule.keySet()) {
            Plan.Week week = plan.new Week();
            week.setWeek_index(weekIndex);
            HashMap<Integer, Plan.Day> daysMap = schedule.get(weekIndex);
            ArrayList<Plan.Day> days = new ArrayList<>();
            for (int key : daysMap.keySet()) {
                Plan.Day day = daysMap.get(key);
                // Days with no items are dropped, so blank Days that day created never reach the
                // Plan.
                if (day != null && day.getItems() != null && day.getItems().length > 0) {
                    days.add(day);
                }
            }
            week.setDays(days.toArray(new Plan.Day[days.size()]));
            weeks.add(week);
        }
        plan.setProgram(weeks.toArray(new Plan.Week[weeks.size()]));
        return plan;
    }

}
