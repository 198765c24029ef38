/*
 * Builds RecyclerView rows entirely in code for one of five list kinds fixed at construction, then
 * fills them from a raw list and wires their taps to the hosting activity. createView picks a row
 * builder from the Type. Each builder tags its children with the integer ids declared at the top,
 * and Holder finds those children again by id. onBindViewHolder casts each element to the model
 * its Type expects (User for chat, Plan for programs, anything for plain lists) and sets text,
 * icons and listeners. Taps that open another screen first store the chosen user or plan, and the
 * plan type, in the AppInstance singleton, then redirect, so the next activity can read them from
 * there.
 */
package branovio.adaptor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiTextView;

import branovio.Application;
import branovio.R;
import branovio.activity.AddressActivity;
import branovio.activity.ChatActivity;
import branovio.activity.CoachActivity;
import branovio.activity.OverViewActivity;
import branovio.activity.PlanActivity;
import branovio.activity.SelectActivity;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppText;
import branovio.model.City;
import branovio.model.Item;
import branovio.model.Plan;
import branovio.model.Province;
import branovio.model.User;
import branovio.model.Zone;
import branovio.view.drag.DashBoardView;
import branovio.view.drag.PlanCreatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;

import java.util.ArrayList;

public class CoachAdaptor extends RecyclerView.Adapter<CoachAdaptor.Holder> {

    /**
     * View ids shared by the row builders and Holder: a builder tags a child with setId and Holder
     * finds it again with findViewById. Within one row each id must be unique, because the lookup
     * returns the first match. Several of these ids are set by no builder in this class, and the
     * matching Holder fields then stay null.
     */
    public static final int EDIT               = 6599993;
    public static final int DELETE             = 6599163;
    public static final int TV                 = 654086;
    public static final int TITLE              = 65403686;
    public static final int DISCOUNT           = 659916;
    private static final int COUNTER            = 681874814;
    public static final int DESCRIPTION        = 65198333;

    public static final int IMAGE              = 65402636;
    public static final int VIEW               = 65841;
    public static final int TABS               = 5146514;
    private static final int COPY               = 6874814;


    public static final int FOOTER             = 99666202;
    public static final int FUNCTION           = 99666203;
    private static final int ADVERTISE          = 8487247;
    public static final int DATE               = 3240008;

    public static final int PLUS               = 65991063;
    public static final int MINUS              = 35991063;
    public static final int TEXT               = 408636;
    public static final int RADIO              = 6669998;
    public static final int AVATAR             = 65408636;
    public static final int CHECK_BOX          = 65413633;
    public static final int CLICK              = 2000882;


    public static final int HEADER             = 99666201;
    private static final int RIGHT              = 50447184;
    private static final int BOTTOM             = 50447182;
    private static final int LEFT               = 50447183;
    public static final int LINE               = 5145146;
    private static final int TOP                = 50447181;
    public static final int DETAIL             = 99666204;
    public static final int ICON               = 200000882;
    public static final int PRICE              = 651114;
    public static final int SEARCH             = 6481888;
    public static final int LAYOUT             = 51484514;
    public static final int FAVORITE           = 651116;
    public static final int CARD               = 65402633;
    public static final int LABEL              = 514514;

    /**
     * Shared Gson from the Application, used to serialise the chosen plan when a SelectActivity
     * returns it.
     */
    public static final Gson GSON         = Application.GSON;

    /**
     * Sizes and the elevation switch are copied from the activity once, in the constructor, so
     * later changes on the activity are not seen here. isMaterial gates every setElevation call
     * below.
     */
    public boolean isMaterial;
    public int toolbar_size;
    public int margin;
    public int medium;
    public int small;
    public int big;
    public int line;
    public int tiny;
    public float[] dimen;

    private BaseActivity context;
    /**
     * Raw list whose element class must match type: User for CHAT and Plan for both program types.
     * LIST and CATEGORY accept any object.
     */
    private ArrayList list;
    private Type type;

    public enum Type {
        CHAT, PROGRAM_SPORT, PROGRAM_FOOD, LIST, CATEGORY
    }

    /**
     * Returns the live list field, not a copy, so callers that change it must notify the adapter
     * themselves.
     */
    public ArrayList getList() {
        return list;
    }

    public CoachAdaptor(BaseActivity context, ArrayList list, Type type) {
        this.context        = context;
        this.list           = list;
        this.type           = type;

        this.toolbar_size   = context.toolbar_size;
        this.isMaterial     = context.isMaterial;
        this.margin         = context.margin;
        this.medium         = context.medium;
        this.dimen          = context.dimen;
        this.small          = context.small;
        this.tiny           = context.tiny;
        this.line           = context.line;
        this.big            = context.big;
    }

    private int toPx(int dp) {
        return context.toPx(dp);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(createView(viewType));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private View createView(int viewType) {
        // Chooses the row builder from the adapter's Type rather than from viewType. The two
        // program types share one layout and differ only in strip colour and in the plan type
        // recorded on tap.
        switch (type) {
            case CHAT:
                return historyItem(viewType);

            case PROGRAM_FOOD:
            case PROGRAM_SPORT:
                return programItem(viewType);

            case LIST:
            case CATEGORY:
                return listItem(viewType);
        }
        return new Space(context);
    }

    private View listItem(int viewType) {
        // Row for LIST and CATEGORY: a clickable frame, shorter than the toolbar by medium,
        // holding a right-aligned title of up to two lines and a small icon on the left. Bind
        // switches that icon between a chevron and a check mark. The CLICK id on the root lets
        // Holder.click resolve to the root itself, since findViewById also matches the view it is
        // called on.
        FrameLayout parent = new FrameLayout(context);
        parent.setLayoutParams(LinearParams.get(-1, toolbar_size - medium));
        parent.setBackgroundResource(context.selectableBackground());
        parent.setId(CLICK);

        AppText txt = new AppText(context);
        txt.setId(TITLE);
        txt.setTextColor(Color.DKGRAY);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        txt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        txt.setMaxLines(2);
        txt.setLayoutParams(FrameParams.get(-1, -1, new int[]{big, 0, margin, 0}));
        txt.bold();

        ImageView image = new ImageView(context);
        image.setId(IMAGE);
        image.setLayoutParams(FrameParams.get(big, big, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // Scaling draws the icon at 70% without changing its big-by-big slot.
        image.setScaleX(0.7F);
        image.setScaleY(0.7F);

        parent.addView(txt);
        parent.addView(image);
        return parent;
    }

    private View programItem(int viewType) {
        // Row for PROGRAM_FOOD and PROGRAM_SPORT, 80dp high: a coloured strip on the right, the
        // title, and up to four icon buttons laid out from the left edge.
        FrameLayout parent = new FrameLayout(context);
        parent.setLayoutParams(LinearParams.get(-1, toPx(80)));
        parent.setBackgroundResource(context.selectableBackground());
        parent.setId(CLICK);

        View strip = new View(context);
        strip.setLayoutParams(FrameParams.get(medium, -1, new int[]{margin, medium + small, 0, medium + small}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        if (isMaterial) strip.setElevation(line);
        // The strip colour alone tells food plans from sport plans.
        strip.setBackgroundResource(type == Type.PROGRAM_FOOD ? R.color.secondary_green : R.color.secondary_blue);

        AppText txt = new AppText(context);
        // The left margin keeps the title text clear of the button cluster on the left: the lone
        // overview button in a SelectActivity, all four buttons elsewhere.
        txt.setLayoutParams(FrameParams.get(-1, -2, new int[]{context instanceof SelectActivity ? toolbar_size + big : 4 * (big + margin) - margin, 0, margin + this.medium, 0}, Gravity.CENTER_VERTICAL));
        txt.setMaxLines(5);
        txt.setId(TITLE);
        txt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
        txt.bold();
        txt.setTextColor(Color.DKGRAY);

        // All buttons use the same square slot, and their left offsets step by slightly less than
        // btnSize, so neighbours overlap. With big 40, margin 16, small 8 and medium 12 px,
        // btnSize is 56. Remove, edit, copy and overview then start at 0, 48, 100 and 152, and the
        // title's left margin is 208.
        int btnSize = big + margin;

        final AppButton remove = new AppButton(context);
        remove.setId(DELETE);
        remove.setLayoutParams(FrameParams.get(btnSize, btnSize, new int[]{0, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        remove.setScale(0.5F);
        remove.setImageResource(R.drawable.ic_remove_dark);

        final AppButton edit = new AppButton(context);
        edit.setId(EDIT);
        edit.setLayoutParams(FrameParams.get(btnSize, btnSize, new int[]{btnSize - small, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        edit.setScale(0.4F);
        edit.setImageResource(R.drawable.ic_edit_profile);

        final AppButton copy = new AppButton(context);
        copy.setId(COPY);
        copy.setLayoutParams(FrameParams.get(btnSize, btnSize, new int[]{btnSize + btnSize - medium, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        copy.setScale(0.4F);
        copy.setImageResource(R.drawable.ic_content_copy);

        final AppButton overview = new AppButton(context);
        overview.setId(FUNCTION);
        // In a SelectActivity the overview button takes the leftmost slot, because bind hides the
        // other three buttons there.
        if (context instanceof SelectActivity) overview.setLayoutParams(FrameParams.get(btnSize, btnSize, new int[]{0, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        else overview.setLayoutParams(FrameParams.get(btnSize, btnSize, new int[]{btnSize + btnSize + btnSize - margin, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        overview.setScale(0.4F);
        overview.setImageResource(R.drawable.ic_content_overview);


        // Add order matters because a FrameLayout draws later children on top and offers touches
        // to the topmost child first. Remove, added last, sits above the edit button it overlaps.
        parent.addView(strip);
        parent.addView(txt);

        parent.addView(edit);
        parent.addView(copy);
        parent.addView(overview);

        parent.addView(remove);
        return parent;
    }

    private View historyItem(int viewType) {
        // Row for CHAT: a 130dp RelativeLayout whose children position themselves against each
        // other's ids. TITLE sits between DATE and the avatar, and the description sits below
        // TITLE, so those ids must exist in the same parent.
        RelativeLayout parent = new RelativeLayout(context);
        parent.setLayoutParams(LinearParams.get(-1, context.toPx(130.0F)));
        parent.setBackgroundResource(context.selectableBackground());

        parent.addView(line());
        parent.addView(image(viewType));
        parent.addView(text(TITLE));
        parent.addView(text(DATE));
        parent.addView(text(COUNTER));
        parent.addView(emojiText(DESCRIPTION));
        return parent;
    }

    private View emojiText(int id) {
        // Description below the title and left of the avatar. EmojiTextView draws emoji in the
        // last message at 22dp. It takes the DESCRIPTION id that Holder.description resolves, and
        // it is cut after three lines with an ellipsis.
        EmojiTextView emoji = new EmojiTextView(context);
        emoji.setTypeface(context.getTypeface());
        emoji.setEllipsize(TextUtils.TruncateAt.END);
        emoji.setId(id);
        emoji.setLayoutParams(RelativeParams.get(-1, -2, new int[]{margin, 0, 0, 0}, new long[]{RelativeLayout.LEFT_OF, IMAGE, RelativeLayout.BELOW, TITLE}));
        emoji.setTextColor(Color.GRAY);
        emoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        emoji.setEmojiSize(context.toPx(22F));
        emoji.setGravity(Gravity.RIGHT);
        emoji.setMaxLines(3);
        return emoji;
    }

    private AppText text(int id) {
        // Builds one styled text child for the given id; historyItem asks only for TITLE, DATE and
        // COUNTER. For an id not listed in the switch, only the ellipsis setting and the id are
        // applied.
        AppText txt = new AppText(context);
        txt.setEllipsize(TextUtils.TruncateAt.END);
        txt.setId(id);
        switch (id) {
            case DESCRIPTION:
                txt.setLayoutParams(RelativeParams.get(-1, -2, new int[]{margin, 0, 0, 0}, new long[]{RelativeLayout.LEFT_OF, IMAGE, RelativeLayout.RIGHT_OF, COUNTER, RelativeLayout.BELOW, TITLE}));
                txt.setTextColor(Color.GRAY);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                txt.setGravity(Gravity.RIGHT);
                txt.setMaxLines(3);
                break;
            case TITLE:
                // One bold black line, stretched between the date on the left and the avatar on
                // the right.
                txt.setLayoutParams(RelativeParams.get(-1, -2, new int[]{0, margin + small, 0, margin - small - tiny}, new long[]{RelativeLayout.RIGHT_OF, DATE, RelativeLayout.LEFT_OF, IMAGE}));
                txt.setMaxLines(1);
                txt.setTextColor(Color.BLACK);
                txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt.setGravity(Gravity.RIGHT);
                break;
            case DATE:
                // Wraps its content at the parent's left edge and is drawn at 70% scale. Scaling
                // shrinks the drawing but not the measured width that TITLE is placed against.
                txt.setLayoutParams(RelativeParams.get(-2, -2, new int[]{0, margin + small, margin, margin}, new long[]{RelativeLayout.ALIGN_PARENT_LEFT}));
                txt.setMaxLines(1);
                txt.setTextColor(Color.GRAY);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt.setGravity(Gravity.CENTER);
                txt.setScaleX(0.7F);
                txt.setScaleY(0.7F);
                break;
            case COUNTER:
                if (isMaterial) txt.setElevation(small);
                // A green circle, big - small on each side, pinned to the top-right corner of the
                // row. It is raised by small elevation on material devices.
                txt.setLayoutParams(RelativeParams.get(big - small, big - small, new int[]{medium, margin - small, margin - small, medium}, new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP}));
                txt.setBackgroundResource(R.drawable.shape_circle_green);
                txt.setMaxLines(1);
                txt.setTextColor(Color.WHITE);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                txt.setEllipsize(TextUtils.TruncateAt.END);
                txt.setGravity(Gravity.CENTER);
                txt.bold();
                break;
        }
        return txt;
    }

    private View line() {
        // Divider of line thickness along the top of the row, spanning only the part left of the
        // avatar. Bind hides it on the first row.
        View line = new View(context);
        line.setId(LINE);
        line.setBackgroundColor(Color.LTGRAY);
        line.setLayoutParams(RelativeParams.get(-1, this.line, new long[]{RelativeLayout.LEFT_OF, IMAGE}));
        return line;
    }

    private View image(int viewType) {
        // Circular avatar with a gray border. Only CHAT gets layout parameters here (75dp square
        // at the right edge), and CHAT is the only type whose row calls this builder.
        CircleImageView shape = new CircleImageView(context);
        if (isMaterial) shape.setElevation(tiny);
        shape.setId(IMAGE);
        shape.setScaleType(ImageView.ScaleType.CENTER_CROP);
        shape.setBackgroundResource(R.drawable.shape_circle_white);
        shape.setBorderColor(context.parseColor(R.color.gray));
        shape.setBorderWidth(tiny);
        switch (type) {
            case CHAT:
                int size = context.toPx(75.0F);
                shape.setLayoutParams(RelativeParams.get(size, size, new int[]{medium, margin, margin, margin}, new long[]{RelativeLayout.ALIGN_PARENT_RIGHT}));
                break;
        }
        return shape;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (type == Type.CHAT) {
            final User contact = (User) list.get(position);
            holder.title.setText(contact.getUsername());
            // Opening a chat first turns off the service flag when the host is a CoachActivity. It
            // then stores the contact as the current customer in AppInstance before redirecting,
            // so ChatActivity can read it.
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof CoachActivity) ((CoachActivity) context).setService(false);
                    AppInstance.getInstance().setCustomer(contact);
                    context.redirect(ChatActivity.class);
                }
            });
            // Date and preview come from the last message. The date is shown as "date time", and
            // image and voice messages show a fixed label instead of a body.
            if (contact.getLast_message() != null) {
                holder.date.setText(contact.getLast_message().getOther_information().getDate() + " " + contact.getLast_message().getOther_information().getTime());
                switch (contact.getLast_message().getChatType()) {
                    case IMAGE:
                        holder.description.setText("فایل عکس");
                        break;
                    case VOICE:
                        holder.description.setText("فایل صوتی");
                        break;
                    case TEXT:
                        holder.description.setText(contact.getLast_message().getMessage_body());
                        break;
                }
            } else {
                // With no last message, the date is cleared and a prompt to start the conversation
                // is shown.
                holder.date.setText("");
                holder.description.setText("برای شروع مکالمه اقدام کنید.");
            }
            // The unread count is shown as plain text in the one-line circle; a value too wide for
            // it is cut with an ellipsis.
            if (contact.getUnread_messages() > 0) {
                holder.counter.setVisibility(View.VISIBLE);
                holder.counter.setText("" + contact.getUnread_messages());
            } else holder.counter.setVisibility(View.INVISIBLE);

            if (position == 0) holder.line.setVisibility(View.INVISIBLE);
            else holder.line.setVisibility(View.VISIBLE);

            context.loadImage(contact.getUser_avatar(), holder.image, context.getDefaultAvatar(contact));
        } else if (type == Type.LIST || type == Type.CATEGORY) {
            final Object item = list.get(position);
            holder.title.setTextColor(Color.DKGRAY);
            if (item instanceof Item) {
                Item i = (Item) item;
                if (i.isCategory()) {
                    holder.image.setImageResource(R.drawable.ic_chevron_left_gray);
                    holder.title.setText(i.getCategory_title());
                } else {
                    holder.image.setImageResource(R.drawable.ic_check_gray);
                    // A non-empty brief goes on a second line, shrunk to 12dp and grayed. For
                    // title "Rice" and brief "200g" the text is "Rice\n200g", and both spans run
                    // from index 4, the newline, to 9.
                    if (!TextUtils.isEmpty(i.getItem_brief())) {
                        String program = i.getItem_title() + "\n" + i.getItem_brief();
                        Spannable span = new SpannableString(program);
                        span.setSpan(new AbsoluteSizeSpan(12, true), program.indexOf("\n"), program.length(), 0);
                        span.setSpan(new ForegroundColorSpan(Color.GRAY), program.indexOf("\n"), program.length(), 0);
                        holder.title.setText(span);
                    } else holder.title.setText(i.getItem_title());
                }
            } else {
                holder.image.setImageResource(R.drawable.ic_check_gray);
                // Address elements show their title. Any other element shows String.valueOf, so a
                // null element reads "null".
                if (item instanceof Province) holder.title.setText(((Province) item).getTitle());
                else if (item instanceof City) holder.title.setText(((City) item).getTitle());
                else if (item instanceof Zone) holder.title.setText(((Zone) item).getTitle());
                else holder.title.setText(String.valueOf(item));
            }
            // The tap is routed by what hosts the list. A DashBoardView drag child casts the
            // element to Item, so its lists must hold Items. A PlanCreatorView takes the element
            // as is. Otherwise an AddressActivity passes it to its address view. With none of
            // these hosts, the tap does nothing.
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context.dragChild != null && context.dragChild instanceof DashBoardView) ((DashBoardView)context.dragChild).selectPlan((Item) item);
                    else if (context.dragChild != null && context.dragChild instanceof PlanCreatorView) ((PlanCreatorView)context.dragChild).selectPlan(item);
                    else if (context instanceof AddressActivity) ((AddressActivity) context).addressView.select(item);
                }
            });
        } else if (type == Type.PROGRAM_FOOD || type == Type.PROGRAM_SPORT) {
            final Plan plan = (Plan) list.get(position);

            // Title on the first line, then the last-edit label and date on a second line, drawn
            // smaller, gray and in the activity's typeface.
            String program = plan.getProgram_title() + "\nآخرین ویرایش: " + plan.getEditDate();
            Spannable span  = new SpannableString(program);
            span.setSpan(new AbsoluteSizeSpan(12, true), program.indexOf("\n"), program.length(), 0);
            span.setSpan(new ForegroundColorSpan(Color.GRAY), program.indexOf("\n"), program.length(), 0);
            span.setSpan(new CalligraphyTypefaceSpan(context.getTypeface()), program.indexOf("\n"), program.length(), 0);
            // Shrinks the label itself to 10dp. 13 is the label's length, so this span stops just
            // before the space that precedes the date.
            span.setSpan(new AbsoluteSizeSpan(10, true), program.indexOf("آخرین ویرایش:"), program.indexOf("آخرین ویرایش:") + 13, 0);
            holder.title.setText(span);

            // Copy marks the listed Plan object itself as a copy, stores it and its plan type in
            // AppInstance, then opens PlanActivity, which reads them from there.
            holder.copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    plan.setCopyMode(true);
                    AppInstance.getInstance().setPlan(plan);
                    AppInstance.getInstance().setPlanType(type == Type.PROGRAM_SPORT ? PlanActivity.Type.SPORT : PlanActivity.Type.FOOD);

                    context.redirect(PlanActivity.class);
                    context.toast("محتوای برنامه کپی شد");
                }
            });

            // Deletion is delegated to CoachActivity; in any other host the button does nothing.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof CoachActivity) ((CoachActivity)context).removeItem(plan);
                }
            });

            // Shared by the edit button and the row tap. In a SelectActivity, the plan, tagged as
            // food or not, is returned as JSON carried in the result Intent's action string, and
            // the activity closes. Elsewhere copy mode is cleared first, because the same Plan
            // instance may still be flagged by an earlier copy tap. The plan then opens for
            // editing.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof SelectActivity) {
                        plan.setFood(type == Type.PROGRAM_FOOD);
                        context.setResult(Activity.RESULT_OK, new Intent(GSON.toJson(plan)));
                        context.finish();
                    } else {
                        plan.setCopyMode(false);
                        AppInstance.getInstance().setPlan(plan);
                        AppInstance.getInstance().setPlanType(type == Type.PROGRAM_SPORT ? PlanActivity.Type.SPORT : PlanActivity.Type.FOOD);
                        context.redirect(PlanActivity.class);
                    }
                }
            };

            holder.edit.setOnClickListener(listener);
            holder.click.setOnClickListener(listener);

            // Overview stores the plan type and the plan in AppInstance, then opens
            // OverViewActivity.
            holder.overview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInstance.getInstance().setPlanType(type == Type.PROGRAM_SPORT ? PlanActivity.Type.SPORT : PlanActivity.Type.FOOD);
                    AppInstance.getInstance().setPlan(plan);
                    context.redirect(OverViewActivity.class);
                }
            });
            // A SelectActivity shows only the overview button. GONE frees the other buttons'
            // slots, and the title margin set at build time already leaves room for that single
            // button.
            if (context instanceof SelectActivity) {
                holder.delete.setVisibility(View.GONE);
                holder.copy.setVisibility(View.GONE);
                holder.edit.setVisibility(View.GONE);
            } else {
                holder.delete.setVisibility(View.VISIBLE);
                holder.copy.setVisibility(View.VISIBLE);
                holder.edit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resolves all known ids once per created row and keeps the references. Ids that the row type
     * does not create leave null fields, and each bind branch touches only the fields of its own
     * row type. parent always holds the row root.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        View parent;

        TextView date;
        TextView title;
        TextView counter;
        View line;

        ImageView image;
        TextView tv;
        TextView description;

        TextView label;
        Space space_bottom;
        Space space_right;
        Space space_left;
        Space space_top;
        View advertise;

        View edit;
        View copy;
        View delete;

        View click;
        View overview;

        public Holder(View view) {
            super(view);
            parent = view;
            line = view.findViewById(LINE);
            space_bottom = view.findViewById(BOTTOM);
            space_right = view.findViewById(RIGHT);
            space_left = view.findViewById(LEFT);
            space_top = view.findViewById(TOP);
            click = view.findViewById(CLICK);

            advertise = view.findViewById(ADVERTISE);

            description = view.findViewById(DESCRIPTION);
            label = view.findViewById(LABEL);
            counter = view.findViewById(COUNTER);
            title = view.findViewById(TITLE);
            tv = view.findViewById(TV);
            date = view.findViewById(DATE);

            image       = view.findViewById(IMAGE);
            edit        = view.findViewById(EDIT);
            copy        = view.findViewById(COPY);
            delete      = view.findViewById(DELETE);
            overview    = view.findViewById(FUNCTION);
        }
    }
}
