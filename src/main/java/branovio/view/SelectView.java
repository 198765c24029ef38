/*
 * Builds the selection screen for a SelectActivity and keeps its list, tabs, search overlay and
 * picked-product strip in step with the activity. The constructor reads context.type once to pick
 * the adapter and search type, then builds the views bottom-up so later children draw on top. A
 * tab click or a scroll to the end of the list calls back into the activity's sendRequest, and the
 * activity hands results back through fetch(list, filter). In trainer SELECT mode, showFab(list)
 * mirrors the chosen products as removable tags and lets the fab return them as JSON. The tab bar
 * only appears for TRAINER and SELECT types.
 */
package branovio.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import branovio.Application;
import branovio.R;
import branovio.activity.SelectActivity;
import branovio.adaptor.CoachAdaptor;
import branovio.adaptor.MainAdaptor;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.CoordinatorParams;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Brand;
import branovio.model.Category;
import branovio.model.Collection;
import branovio.model.FeedCategory;
import branovio.model.Filter;
import branovio.model.Product;
import branovio.model.User;
import branovio.model.VideoCategory;
import branovio.view.custom.SearchLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Selection screen: a toolbar at the top (TOOLBAR_ID), a selection strip at the bottom (SCROLLER_ID),
 * and the tab bar and list between them. A full-size search overlay and a floating button sit
 * above these.
 */
public class SelectView extends BaseView<SelectActivity> {
	private SearchLayout searchLayout;
	/**
	 * Maps a tab index to its text view; tab() fills it, and both the tab click handler and
	 * updateSelected walk or look up these keys, so an index skipped in tabs() has no entry.
	 */
	private HashMap<Integer, AppText> tabMap = new HashMap<>();
	private AppSwipeRefresh refresh;
	/**
	 * Set once in the constructor from context.type; a type with no case there leaves it null,
	 * which the no-argument fetch() checks before notifying.
	 */
	public RecyclerView.Adapter adaptor;
	private HorizontalScrollView scrollView;
	private LinearLayout layout;
	private FloatingActionButton fab;
	/**
	 * The same list object last passed to showFab, not a copy, so removing a tag edits the
	 * caller's list in place.
	 */
	private ArrayList<Product> list;
	/**
	 * Passed to both MainAdaptor and SearchLayout to put them in compare mode for the selection
	 * types.
	 */
	public static final int MODE_COMPARE = 5859;
	private static final int TOOLBAR_ID = 99666201;
	private static final int SCROLLER_ID = 65402633;
	private static final int SEARCH_BUTTON_ID = 6481888;
	private static final int BACK_BUTTON_ID = 65991666;
	/**
	 * Ordinal of an AppFooter.FooterItem, handed to toggleSearchBar so the overlay searches the
	 * matching section; FEED and VIDEO types (and their favorites) and TRAINER get their own item,
	 * and every other type falls back to STORE.
	 */
	private int searchType;
	
	/**
	 * The adapter kind follows the type: food and sport programs use CoachAdaptor, everything else
	 * MainAdaptor with a row or product layout, and only SELECT also sets compare mode on it.
	 */
	public SelectView(SelectActivity context) { super(context);
		switch (context.type){
			case SELECT_FOOD:
				adaptor = new CoachAdaptor(context, new ArrayList<>(), CoachAdaptor.Type.PROGRAM_FOOD);
				break;
			case SELECT_SPORT:
				adaptor = new CoachAdaptor(context, new ArrayList<>(), CoachAdaptor.Type.PROGRAM_SPORT);
				break;
			case FEED:
			case FAVORITE_FEED:
				adaptor = new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.FEED_LINEAR, span);
				break;
			case VIDEO:
			case FAVORITE_VIDEO:
				adaptor = new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.VIDEO_LINEAR, span);
				break;
			case TRAINER:
				adaptor = new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.TRAINER, span);
				break;
			case SUGGEST:
			case FAVORITE:
			case CATEGORY:
			case COLLECTION:
			case BRAND:
				adaptor = new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.PRODUCTS, span);
				break;
			case SELECT:
				adaptor = new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.PRODUCTS, span);
				((MainAdaptor) adaptor).setMode(MODE_COMPARE);
				break;
		}
		switch (context.type){
			case FEED:
			case FAVORITE_FEED:
				searchType = AppFooter.FooterItem.FEED.ordinal();
				break;
			case VIDEO:
			case FAVORITE_VIDEO:
				searchType = AppFooter.FooterItem.VIDEO.ordinal();
				break;
			case TRAINER:
				searchType = AppFooter.FooterItem.TRAIN.ordinal();
				break;
			default:
				searchType = AppFooter.FooterItem.STORE.ordinal();
				break;
			
		}
		setBackgroundResource(R.color.lite);
		
		// Children added later draw on top. The search overlay fills the whole view, so it must
		// come after header, container and the selection strip. The fab comes last so nothing
		// covers it.
		addView(header());
		addView(container());
		addView(selected());
		addView(search());
		addView(fab());
	}
	
	/**
	 * Bottom strip holding one tag per picked product; it starts hidden and only showFab makes it
	 * visible, and container() lays out above it by its SCROLLER_ID.
	 */
	private View selected() { scrollView = new HorizontalScrollView(context);
		scrollView.setLayoutParams(RelativeParams.get(-1, -2, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
		scrollView.setBackgroundColor(Color.WHITE);
		scrollView.setId(SCROLLER_ID);
		if (isMaterial) scrollView.setElevation(line);
		
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
		scrollView.addView(layout);
		
		scrollView.setVisibility(View.GONE);
		return scrollView;
		
	}
	
	/**
	 * The confirm button starts hidden and has no click action until showFab sets one.
	 */
	private View fab() { fab = new FloatingActionButton(context);
		fab.setCompatElevation(tiny);
		fab.setImageResource(R.drawable.ic_check_white);
		fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.colorAccent)));
		fab.setRippleColor(parseColor(R.color.fade));
		// Only the margin differs between the two branches: margin when isMaterial holds, medium
		// otherwise.
		if (isMaterial) fab.setLayoutParams(RelativeParams.get(-2, -2, new int[]{margin, margin, margin, margin}, new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM}));
		else fab.setLayoutParams(RelativeParams.get(-2, -2, new int[]{medium, medium, medium, medium}, new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM}));
		
		fab.setVisibility(View.GONE); return fab;
	}
	
	/**
	 * The container is placed below the toolbar and above the selection strip, so both ids must be
	 * set before layout runs; a gone strip leaves the container reaching the bottom.
	 */
	private View container() { CoordinatorLayout container = new CoordinatorLayout(context);
		container.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, TOOLBAR_ID, RelativeLayout.ABOVE, SCROLLER_ID}));
		
		container.addView(tabContainer());
		container.addView(list());
		
		return container;
	}
	
	/**
	 * App bar holding the tab row, sized toolbar_size minus medium; with the scroll flags below it
	 * scrolls away with the list until collapsed and comes back on scroll up.
	 */
	private View tabContainer() { AppBarLayout layout = new AppBarLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(CoordinatorParams.get(-1, toolbar_size - medium, new AppBarLayout.Behavior()));
		layout.setBackgroundResource(R.color.lite);
		
		CollapsingToolbarLayout cLayout = new CollapsingToolbarLayout(context);
		AppBarLayout.LayoutParams cParams = new AppBarLayout.LayoutParams(-1, -1);
		cParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
		cLayout.setLayoutParams(cParams);
		cLayout.setContentScrimColor(Color.TRANSPARENT);
		cLayout.setScrimAnimationDuration(100);
		cLayout.setBackgroundResource(R.color.lite);
		
		cLayout.addView(tabs());
		
		layout.addView(cLayout);
		// Only TRAINER and SELECT have tabs, so for every other type the whole bar is hidden and
		// the list fills the container.
		if (context.type != SelectActivity.Type.TRAINER && context.type != SelectActivity.Type.SELECT)
			layout.setVisibility(View.GONE);
		return layout;
	}
	
	/**
	 * Builds one tab per coach category for TRAINER; for SELECT it builds the fixed tabs, and
	 * other types get an empty row.
	 */
	private View tabs() { HorizontalScrollView scrollView = new HorizontalScrollView(context);
		CollapsingToolbarLayout.LayoutParams sParams = new CollapsingToolbarLayout.LayoutParams(-2, -2);
		sParams.gravity = Gravity.CENTER;
		sParams.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF);
		scrollView.setLayoutParams(sParams);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
		
		if (context.type == SelectActivity.Type.TRAINER){
			for (int i = 0; i < AppInstance.getInstance().getCoachCategories().length; i++)
				layout.addView(tab(i));
		} else if (context.type == SelectActivity.Type.SELECT){ int end = Application.isTrainer() ? 2 : 3;
			User user = UserInstance.getUser(context);
			
			// the favorites tab is only shown to a signed-in user
			for (int i = 0; i < end; i++)
				if (i != 2 || user != null)
					layout.addView(tab(i));
		}
		
		scrollView.addView(layout);
		return scrollView;
	}
	
	/**
	 * Tab i is labelled from the fixed SELECT texts or, for TRAINER, from coach category i; any
	 * index above 1 under SELECT gets the third label.
	 */
	private View tab(final int i) { AppText tab = new AppText(context);
		tab.setTextColor(Color.WHITE);
		tab.setSingleLine();
		tab.setLayoutParams(LinearParams.get(-2, toolbar_size - margin - medium, new int[]{small, 0, small, 0}));
		tab.setGravity(Gravity.CENTER);
		tab.setBackgroundResource(R.drawable.select_theme);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
		tab.setMaxLines(1);
		tab.bold();
		
		if (context.type == SelectActivity.Type.SELECT){
			switch (i){
				case 0:
					tab.setText("     پکیج ها     ");
					break;
				case 1:
					tab.setText("     همه محصولات     ");
					break;
				default:
					tab.setText("     مورد علاقه     ");
					break;
			}
		} else
			tab.setText("     " + AppInstance.getInstance().getCoachCategories()[i].getCategory_name() + "     ");
		tabMap.put(i, tab);
		
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting is exclusive: the clicked tab is set selected and every other tab
				// cleared, and a request is sent only if the clicked tab was not already selected,
				// so a second click on the active tab does nothing.
				boolean change = false;
				for(int key : tabMap.keySet()){ AppText btn = tabMap.get(key);
					if(key == i){
						if (!btn.isSelected()) change = true;
						btn.setSelected(true);
					}else btn.setSelected(false);
				} if (change){
					// The page goes back to 1 before the request so fetch() replaces the list
					// instead of appending to the old tab's items.
					context.page = 1;
					context.sendRequest(i);
				}
			}
		});
		
		return tab;
	}
	
	/**
	 * Full-size search overlay, hidden until the toolbar's search button toggles it; the three
	 * selection types put it in compare mode.
	 */
	private View search() {
		searchLayout = new SearchLayout(context);
		searchLayout.setLayoutParams(RelativeParams.get(-1, -1));
		searchLayout.setVisibility(View.GONE);
		
		if (context.type == SelectActivity.Type.SELECT || context.type == SelectActivity.Type.SELECT_FOOD || context.type == SelectActivity.Type.SELECT_SPORT)
			searchLayout.setMode(MODE_COMPARE);
		
		searchLayout.setCallBack(new SearchLayout.StateCallBack() {
			@Override
			public void stateChanged(boolean visible){
			}
		});
		
		return searchLayout;
	}
	
	/**
	 * The toolbar keeps the back button on the right for every type; BRAND puts its logo on the
	 * left instead of a search button, and SUGGEST, SELECT_FOOD and SELECT_SPORT get neither.
	 */
	private View header() { AppToolbar toolbar = new AppToolbar(context);
		toolbar.setId(TOOLBAR_ID);
		toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size, new long[]{RelativeLayout.ALIGN_PARENT_TOP}));
		
		if(context.type == SelectActivity.Type.BRAND) {
			toolbar.addView(logo());
		}
		else if(context.type != SelectActivity.Type.SUGGEST && context.type != SelectActivity.Type.SELECT_FOOD && context.type != SelectActivity.Type.SELECT_SPORT) {
			toolbar.addView(button(SEARCH_BUTTON_ID));
		}
		
		toolbar.addView(button(BACK_BUTTON_ID));
		
		// Titles for FEED, VIDEO, CATEGORY, COLLECTION and BRAND come from context.object, which
		// must be the matching model class for that type or the cast throws.
		switch (context.type){
			case SELECT:
				toolbar.setText("انتخاب محصول", Gravity.CENTER).bold();
				break;
			case SELECT_SPORT:
				toolbar.setText("انتخاب برنامه ورزشی", Gravity.CENTER).bold();
				break;
			case SELECT_FOOD:
				toolbar.setText("انتخاب رژیم غذایی", Gravity.CENTER).bold();
				break;
			case TRAINER:
				toolbar.setText("انتخاب مربی", Gravity.CENTER).bold();
				break;
			case SUGGEST:
				toolbar.setText("پیشنهاد شده", Gravity.CENTER).bold();
				break;
			case FEED:
				toolbar.setText("اخبار " +
						((FeedCategory) context.object).getCategory_name(), Gravity.CENTER).bold();
				break;
			case VIDEO:
				toolbar.setText(((VideoCategory) context.object).getCategory_name(), Gravity.CENTER).bold();
				break;
			case CATEGORY:
				toolbar.setText(((Category) context.object).getCategory_name(), Gravity.CENTER).bold();
				break;
			case COLLECTION:
				toolbar.setText(((Collection) context.object).getPack_title(), Gravity.CENTER).bold();
				break;
			case BRAND:
				toolbar.setText(((Brand) context.object).getBrand_name(), Gravity.CENTER).bold();
				break;
			case FAVORITE:
			case FAVORITE_FEED:
			case FAVORITE_VIDEO:
				toolbar.setText("مورد علاقه ها", Gravity.CENTER).bold();
				break;
		}
		
		return toolbar;
	}
	
	private View logo() {CircleImageView logo = new CircleImageView(context);
		logo.setBorderWidth(tiny);
		logo.setBorderColor(Color.WHITE);
		logo.setLayoutParams(ToolbarParams.get(toolbar_size - medium, toolbar_size - medium, new int[]{medium, small, small, small}, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		if (isMaterial) logo.setElevation(tiny);
		logo.setBackgroundResource(R.drawable.shape_circle_white);
		
		// The logo reads the brand from AppInstance's list object rather than from context.object.
		Brand brand = (Brand) AppInstance.getInstance().getListObject();
		context.loadImage(brand.getBrand_icon(), logo);
		
		return logo;
	}
	
	/**
	 * Swipe-refresh wrapper around the list; its ScrollingViewBehavior keeps it below the app bar
	 * and drives the bar's collapsing as the list scrolls.
	 */
	private View list() {
		
		refresh = new AppSwipeRefresh(context);
		refresh.setLayoutParams(CoordinatorParams.get(-1, -1, new AppBarLayout.ScrollingViewBehavior()));
		
		RecyclerView recyclerView = new RecyclerView(context);
		recyclerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		
		// list-style types get a linear layout, the rest a grid
		switch (context.type){
			case FAVORITE_FEED:
			case FAVORITE_VIDEO:
			case FEED:
			case VIDEO:
			case SELECT_SPORT:
			case SELECT_FOOD:
				recyclerView.setLayoutManager(new LinearLayoutManager(context));
				break;
			default:
				recyclerView.setLayoutManager(new GridLayoutManager(context, span));
				break;
		}
		
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adaptor);
		
		// Only the program lists get row dividers.
		if (context.type == SelectActivity.Type.SELECT_FOOD || context.type == SelectActivity.Type.SELECT_SPORT){
			recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
		}
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Direction 1 is down. The next page is asked for only once scrolling stops at the
				// bottom, never during a refresh or without a filter. It is also skipped unless the
				// filter count is COUNT, the same test fetch() uses to append.
				if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (refresh.isRefreshing()) return;
					if (context.filter == null) return;
					if (context.filter.getCount() != SelectActivity.COUNT) return;
					context.sendRequest(context.currentMode);
				}
			}
		});
		
		refresh.addView(recyclerView);
		
		return refresh;
	}
	
	/**
	 * Builds either the back or the search button from its id; the click handler switches on the
	 * same id.
	 */
	private View button(final int id) {
		AppButton button = new AppButton(context);
		button.setId(id);
		
		switch (id){
			case BACK_BUTTON_ID:
				button.setLayoutParams(ToolbarParams.get(toolbar_size, toolbar_size, new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
				button.setImageResource(R.drawable.ic_arrow_back_white);
				button.setScale(0.5f);
				// The back arrow is turned half a circle so it points the other way, matching its
				// place on the right of the toolbar.
				button.setRotation(180);
				break;
			case SEARCH_BUTTON_ID:
				button.setLayoutParams(ToolbarParams.get(toolbar_size, toolbar_size, Gravity.CENTER_VERTICAL | Gravity.LEFT));
				button.setImageResource(R.mipmap.ic_search);
				// Mirrors the search icon horizontally.
				button.setScaleX(-1);
				break;
		}
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (id){
					case BACK_BUTTON_ID:
						context.onBackPressed();
						break;
					case SEARCH_BUTTON_ID:
						searchLayout.toggleSearchBar(searchType);
						break;
				}
			}
		});
		
		return button;
	}
	
	@Override
	public boolean onBackPressed(){
		// While the search overlay is open, back closes it and is consumed; otherwise the base
		// class decides.
		if(searchLayout != null && searchLayout.isSearchEnabled()){
			searchLayout.toggleSearchBar(searchType);
			return true;
		} else return super.onBackPressed();
	}
	
	@Override
	public void setRefreshing(boolean refresh){
		super.setRefreshing(refresh);
		this.refresh.setRefreshing(refresh);
	}
	
	/**
	 * Puts a page of results into whichever adapter kind is in use, appending or replacing by the
	 * same rule for both kinds.
	 */
	public void fetch(ArrayList list, Filter filter) {
		try {
			if (adaptor instanceof MainAdaptor){
				// Appends only for a later page with a full page count. For example, 20 items
				// shown plus 20 from page 2 gives 40, old ones first. Page 1, a null filter or any
				// other count replaces the list.
				if (filter != null && filter.getCount() == SelectActivity.COUNT && filter.getPage() > 1){
					ArrayList objects = new ArrayList<>();
					objects.addAll(((MainAdaptor) adaptor).getList());
					objects.addAll(list);
					
					((MainAdaptor) adaptor).getList().clear();
					((MainAdaptor) adaptor).getList().addAll(objects);
				} else {
					((MainAdaptor) adaptor).getList().clear();
					((MainAdaptor) adaptor).getList().addAll(list);
				}
			} else if (adaptor instanceof CoachAdaptor){
				if (filter != null && filter.getCount() == SelectActivity.COUNT && filter.getPage() > 1){
					ArrayList objects = new ArrayList<>();
					objects.addAll(((CoachAdaptor) adaptor).getList());
					objects.addAll(list);
					
					((CoachAdaptor) adaptor).getList().clear();
					((CoachAdaptor) adaptor).getList().addAll(objects);
				} else {
					((CoachAdaptor) adaptor).getList().clear();
					((CoachAdaptor) adaptor).getList().addAll(list);
				}
			}
			
			adaptor.notifyDataSetChanged();
		} catch (Throwable e){ e.printStackTrace(); }
	}
	
	/**
	 * Selects a tab as if the user clicked it, which sends a request only when that tab was not
	 * already selected; a mode with no tab makes get return null, and the exception is caught and
	 * printed.
	 */
	public void updateSelected(int mode) {
		try {
			if (tabMap.size() > 0) {
				tabMap.get(mode).performClick();
			}
		} catch (Throwable e){ e.printStackTrace(); }
	}
	
	/**
	 * Mirrors the picked products as tags and shows or hides the strip and fab, but only for a
	 * trainer on a SELECT screen; for anyone else the call does nothing.
	 */
	public void showFab(final ArrayList<Product> list) {
		if (Application.isTrainer()){
			if (context.type == SelectActivity.Type.SELECT){
				this.list = list;
				
				// Tags are rebuilt from scratch on every call, so the strip always matches the
				// list exactly.
				layout.removeAllViews();
				if (list.size() > 0){
					scrollView.setVisibility(View.VISIBLE);
					
					int i = 0;
					for (Product product : list){
						layout.addView(tag(product, i));
						i++;
					}
					
					fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// The chosen products are turned into a JSON array, placed in the
							// result Intent as its action string, returned with RESULT_OK, and the
							// screen closes.
							String json = GSON.toJson(list.toArray(new Product[list.size()]));
							context.setResult(Activity.RESULT_OK, new Intent(json));
							context.finish();
						}
					});
					
					fab.show();
				} else {
					scrollView.setVisibility(View.GONE);
					
					// With nothing picked, the fab's listener is replaced by one that does
					// nothing, so a click while it hides cannot send an empty result.
					fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					
					fab.hide();
				}
			}
		}
	}
	
	/**
	 * One rounded tag per picked product, showing its name and a close icon; clicking it removes
	 * that product.
	 */
	private View tag(final Product product, int i) {
		FrameLayout layout = new FrameLayout(context);
		if (isMaterial) layout.setElevation(tiny);
		// Only the first tag gets a left margin, and each tag has a right margin, so gaps are
		// medium everywhere. With three tags: medium, tag, medium, tag, medium, tag, medium.
		layout.setLayoutParams(LinearParams.get(-2, big, new int[]{i == 0 ? medium : 0, medium, medium, medium}, Gravity.CENTER_VERTICAL));
		
		GradientDrawable background = new GradientDrawable();
		background.setColor(parseColor(R.color.colorPrimary));
		background.setCornerRadius(margin);
		layout.setBackgroundDrawable(background);
		
		AppText bundle = new AppText(context);
		bundle.setLayoutParams(FrameParams.get(-2, -2, new int[]{medium, 0, medium, 0}, Gravity.CENTER));
		bundle.setTextColor(Color.WHITE);
		bundle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
		bundle.setMaxLines(1);
		bundle.setCompoundDrawablePadding(small);
		bundle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_close_small), null, null, null);
		bundle.setText(product.getProduct_name());
		
		layout.addView(bundle);
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Product ids are compared ignoring case; each matching product is unselected and
				// dropped, the rest are kept in order, and the shared list is refilled with them.
				ArrayList<Product> list = new ArrayList<>();
				for (Product p : SelectView.this.list){
					if (p.getProduct_id().equalsIgnoreCase(product.getProduct_id()))
						p.setSelected(false);
					else
						list.add(p);
				}
				
				SelectView.this.list.clear();
				SelectView.this.list.addAll(list);
				
				// Redraws the tags and fab from the shortened list, then refreshes the adapter so
				// the removed product's row shows as unselected.
				showFab(SelectView.this.list);
				adaptor.notifyDataSetChanged();
			}
		});
		return layout;
	}
	
	@Override
	public void fetch() {
		super.fetch();
		if (adaptor != null)
			adaptor.notifyDataSetChanged();
	}
	
}
