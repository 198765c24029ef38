/*
 * Lists the apps that can receive a plain-text share, sorted by label in reverse order, and shows
 * each as an icon above a one-line label. The constructor queries the package manager once and
 * fixes the list. Every position is its own view type, so each row's view is built for that
 * position in createView, and the holder then finds the icon and label by the ids assigned there.
 * Tapping a row builds the share text from the stored handshake and user and sends it straight to
 * that app's activity.
 */
package branovio.adaptor;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Handshake;
import branovio.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppAdaptor extends RecyclerView.Adapter<AppAdaptor.Holder>
{
    /**
     * View ids set in createView so that Holder can find the label and the icon with findViewById.
     */
    private static final int TEXT = 14815;
    private static final int IMAGE = 54515;
    private BaseActivity context;
    private ArrayList<ResolveInfo> list;
    /**
     * Side length in pixels of each app icon, converted once from 55 in the constructor.
     */
    private int size;

    public AppAdaptor(final BaseActivity context)
    {
        this.context = context;
        this.list = getApps();
        if (this.list.size() > 0) {
            Collections.sort(list, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    String app1 = String.valueOf(lhs.loadLabel(context.getPackageManager()));
                    String app2 = String.valueOf(rhs.loadLabel(context.getPackageManager()));
                    // The arguments are swapped, so the order is descending and case-insensitive.
                    // For labels "b" and "A", compare returns "A".compareToIgnoreCase("b"), which
                    // is negative, so "b" comes first. Labels are loaded again on every
                    // comparison.
                    return app2.compareToIgnoreCase(app1);
                }
            });
        }
        size = context.toPx(55f);
    }

    /**
     * Collects activities that match a text/plain ACTION_SEND intent and skips null entries. On
     * any failure the error is printed and whatever was gathered is returned, possibly an empty
     * list, in which case the adapter shows no rows.
     */
    private ArrayList<ResolveInfo> getApps()
    {
        ArrayList<ResolveInfo> res = new ArrayList<>();

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "Branovio");
            intent.setType("text/plain");

            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : infos) {
                if (info != null) {
                    res.add(info);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Sends the invite text to the chosen app only when both a user and a handshake are stored.
     * Otherwise, or on any error, nothing is launched and the error is only printed.
     */
    private void share(ResolveInfo app)
    {
        try {
            final User user = UserInstance.getUser(context);
            final Handshake handshake = UserInstance.getHandshake(context);

            if (user != null && handshake != null) {
                String shareText = handshake.getInformation().getShare_sign_text();
                String link = "https://app.example/introduce.html?id=";
                // The message is the handshake's share text, then a blank line, then a fixed page
                // address ending in the user's invite code.
                String text = shareText+"\n\n"+link+user.getInvite_code();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                // Naming the resolved activity explicitly skips the system chooser and opens the
                // exact app that the row showed.
                intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                intent.setPackage(app.resolvePackageName);
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType carries the adapter position (see getItemViewType), and createView uses it for
        // the top margin.
        return new Holder(createView(viewType));
    }

    private View createView(final int position)
    {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        // Only positions 0 to 2 get a top margin of one and a half toolbar heights, so a 56 px
        // toolbar gives 84 px. All other positions get 0.
        int top = position <= 2 ? (int) (context.toolbar_size * 1.5f) : 0;
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-1, -2);
        params.setMargins(0, top, 0, 0);
        view.setLayoutParams(params);

        ImageView image = new ImageView(context);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(size, size);
        imageParams.topMargin = context.small;
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        image.setLayoutParams(imageParams);
        image.setId(IMAGE);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        AppText text = new AppText(context);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setGravity(Gravity.CENTER);
        text.setId(TEXT);
        text.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, context.medium, 0, context.small}));
        text.bold();

        if (context.isMaterial) {
            view.setBackground(context.rippleWideBackground(context.parseColor(R.color.colorAccent)));
        } else {
            view.setBackgroundResource(context.selectableBackground());
        }

        view.addView(image);
        view.addView(text);
        return view;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position)
    {
        final ResolveInfo info = list.get(position);
        // Icon and label are loaded from the package manager again on every bind.
        holder.avatar.setImageDrawable(info.loadIcon(context.getPackageManager()));
        holder.text.setText(info.loadLabel(context.getPackageManager()));

        // The listener captures this row's ResolveInfo, so a tap shares to that app.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(info);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a view built with one
        // position's margin is never reused at another position.
        return position;
    }

    public static class Holder extends RecyclerView.ViewHolder
    {
        private ImageView avatar;
        private AppText text;
        private View layout;

        public Holder(View itemView)
        {
            super(itemView);
            avatar = itemView.findViewById(IMAGE);
            text = itemView.findViewById(TEXT);
            layout = itemView;
        }
    }
}
