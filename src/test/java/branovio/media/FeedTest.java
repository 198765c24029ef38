/*
 * Drives the news tab of the main activity through the shared MediaScreens helpers: the top-posts,
 * category and per-category lists, category and favourites lists in SelectActivity, the filter
 * panel, search, and a post opened in FeedActivity. Lists fill after server replies, so every
 * check first waits for items. Post visit counts are read back from the server through post(), so
 * the test compares against the count before the view, not a fixed number. Opening another screen
 * from main goes through next, and coming back through onBackPressed then returnResult, in that
 * order.
 */
package branovio.media;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;

import org.junit.Test;

import java.util.List;

import branovio.R;
import branovio.activity.FeedActivity;
import branovio.activity.MainActivity;
import branovio.activity.SelectActivity;
import branovio.instance.AppInstance;
import branovio.view.custom.SearchLayout;
import branovio.view.main.FeedPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news tab: its rows, a category's posts and the filter, search, and a post read, favoured
 * and shared.
 */
public class FeedTest extends MediaScreens {
    /** The main toolbar's search, favourites and filter icons (MainView's ids). */
    private static final int SEARCH = 31648, FAVORITES = 361480, FILTER = 3616481;

    /**
     * Clicks the tab, then waits until the last category's row exists, so callers get a page whose
     * rows have all loaded.
     */
    private static FeedPage newsTab(MainActivity main) {
        click(main, "اخبار");
        FeedPage page = views(main.getWindow().getDecorView(), FeedPage.class).get(0);
        waitFor(() -> row(page, "سلامت") != null);
        return page;
    }

    private static RecyclerView postsOf(SelectActivity list) {
        RecyclerView posts = listOf(list, list.selectView.adaptor);
        // The adapter is filled after the server replies, so the list is only returned once it has
        // items.
        waitFor(() -> posts.getAdapter().getItemCount() > 0);
        return posts;
    }

    /** Opens the first post of the category's row. */
    private static FeedActivity openPost(MainActivity main, String category) {
        // Takes item 0 of the named category's row, which is that category's newest post.
        clickItem(row(newsTab(main), category), 0);
        return next(main, FeedActivity.class);
    }

    /** The post's page, once loaded as the web view reports it. */
    private static WebView page(FeedActivity post) {
        // Waits for the first URL load, then calls onPageFinished by hand, since Robolectric's
        // WebView doesn't load pages or fire client callbacks itself.
        WebView web = views(post.getWindow().getDecorView(), WebView.class).get(0);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    private static int visits(String title) {
        // Asks the server for posts matching the title and reads post_visit of the first one, so
        // the title must match one post first.
        return post("/blog/user/getAllPosts", null, "{search:'" + title + "'}").getAsJsonArray("posts")
                .get(0).getAsJsonObject().get("post_visit").getAsInt();
    }

    @Test
    public void newsTabWithoutCategoriesStopsLoading() throws Exception {
        // Runs the body with an empty feed_categories array, so the page has no rows to load.
        withCatalogue("feed_categories", new JsonArray(), () -> {
            MainActivity main = startMain("09120000209");
            click(main, "اخبار");
            FeedPage page = views(main.getWindow().getDecorView(), FeedPage.class).get(0);
            // Waits for the list first so the refresh check below can't pass before loading has
            // begun; the test fails if the indicator never stops.
            waitFor(() -> !views(page, RecyclerView.class).isEmpty());
            waitFor(() -> !page.isRefreshing());
        });
    }

    @Test
    public void newsTabShowsTopPostsCategoriesAndARowPerCategory() {
        FeedPage page = newsTab(startMain("09120000201"));
        // Lists are found depth first: top posts, the categories, then one row per category.
        List<RecyclerView> lists = views(page, RecyclerView.class);
        // Most visited first, then the categories, then each category's newest posts
        assertEquals(List.of("چقدر پروتئین لازم داریم؟", "پنج اشتباه در اسکوات", "خواب و رشد عضله",
                "صبحانه ورزشکاران"), names(lists.get(0)));
        assertEquals(List.of("تغذیه", "تمرین", "سلامت"), names(lists.get(1)));
        assertEquals(List.of("صبحانه ورزشکاران", "چقدر پروتئین لازم داریم؟"), names(row(page, "تغذیه")));
        assertEquals(List.of("خواب و رشد عضله", "پنج اشتباه در اسکوات"), names(row(page, "تمرین")));
        assertEquals(List.of("خواب و رشد عضله"), names(row(page, "سلامت")));
    }

    @Test
    public void categoryAndItsRowChevronListTheCategorysPosts() {
        MainActivity main = startMain("09120000202");
        FeedPage page = newsTab(main);
        // Item 2 is the third category, and its list must match that category's row.
        clickItem(views(page, RecyclerView.class).get(1), 2);
        SelectActivity list = next(main, SelectActivity.class);
        assertEquals(List.of("خواب و رشد عضله"), names(postsOf(list)));
        list.onBackPressed();
        // Hands the closed list's result back to main so main can start the next screen.
        returnResult(main, list);

        // The chevron at the end of the category's row header
        RecyclerView nutrition = row(page, "تغذیه");
        ViewGroup column = (ViewGroup) nutrition.getParent();
        // The row's header is the view just before it in the column, and the chevron is that
        // header's third child; a layout change there breaks these indexes.
        tap(((ViewGroup) column.getChildAt(column.indexOfChild(nutrition) - 1)).getChildAt(2));
        list = next(main, SelectActivity.class);
        assertEquals(List.of("صبحانه ورزشکاران", "چقدر پروتئین لازم داریم؟"), names(postsOf(list)));
    }

    @Test
    public void newsFilterOpensTheChosenCategory() {
        MainActivity main = startMain("09120000203");
        newsTab(main);
        tap(main.findViewById(FILTER));
        // The filter panel fills after its reply, so the option is tapped only once it shows in
        // dragChild.
        waitFor(() -> text(main.dragChild, "تمرین") != null);
        tap(text(main.dragChild, "تمرین"));
        SelectActivity list = next(main, SelectActivity.class);
        assertEquals(List.of("خواب و رشد عضله", "پنج اشتباه در اسکوات"), names(postsOf(list)));
    }

    @Test
    public void searchFindsPostsAndOpensOne() {
        MainActivity main = startMain("09120000204");
        newsTab(main);
        tap(main.findViewById(SEARCH));
        SearchLayout search = views(main.getWindow().getDecorView(), SearchLayout.class).get(0);
        // Setting the text starts the search; the results list fills asynchronously.
        views(search, EditText.class).get(0).setText("اسکوات");
        RecyclerView results = views(search, RecyclerView.class).get(0);
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(List.of("پنج اشتباه در اسکوات"), names(results));

        clickItem(results, 0);
        next(main, FeedActivity.class);
        // Opening a result must make it the app-wide current post, here f2.
        assertEquals("f2", AppInstance.getInstance().getFeed().getPost_id());
    }

    @Test
    public void postOpensItsPageAndCountsTheView() {
        // Taken from the server before opening the post, so the check holds whatever count earlier
        // tests left.
        int before = visits("صبحانه ورزشکاران");
        FeedActivity post = openPost(startMain("09120000205"), "تغذیه");
        WebView web = page(post);
        // The page is loaded with the post's id as a query parameter, f4 for this post.
        assertEquals("https://blog-host.example/inner-blog.html?post_id=f4", shadowOf(web).getLastLoadedUrl());
        assertEquals(before + 1, visits("صبحانه ورزشکاران"));
    }

    @Test
    public void favouritePostIsListedInFavourites() {
        MainActivity main = startMain("09120000206");
        FeedActivity post = openPost(main, "تغذیه");
        page(post);
        // The first floating button on the post is the favourite toggle; the flag on the current
        // post turns to 1 once the server accepts it.
        tap(views(post.getWindow().getDecorView(), FloatingActionButton.class).get(0));
        waitFor(() -> AppInstance.getInstance().getFeed().getIs_favorite() == 1);
        post.onBackPressed();
        returnResult(main, post);

        tap(main.findViewById(FAVORITES));
        SelectActivity favourites = next(main, SelectActivity.class);
        assertEquals(List.of("صبحانه ورزشکاران"), names(postsOf(favourites)));
    }

    @Test
    public void sharePostSendsItsText() {
        FeedActivity post = openPost(startMain("09120000207"), "تغذیه");
        tap(button(post.getWindow().getDecorView(), R.drawable.ic_share));
        // The share opens a chooser, and the ACTION_SEND intent rides inside it as EXTRA_INTENT.
        Intent send = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a blank line, then the post's text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("صبحانه ورزشکاران\n\nسه پیشنهاد سریع"));
    }
}
