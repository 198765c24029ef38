/*
 * A list screen whose type and object come from AppInstance and decide the validation, the server
 * call and the response model. onCreate finishes on bad input. Otherwise it shows a Collection's
 * array directly, selects a tab, or calls sendRequest(0). sendRequest builds a new Filter and
 * picks an oracle call by type, and by mode for SELECT and TRAINER. It parses the reply into one
 * list for selectView.fetch and advances page. listFunction, onActivityResult and calculateItems
 * react to actions on items and screens.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import branovio.Application;
import branovio.adaptor.MainAdaptor;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Brand;
import branovio.model.Category;
import branovio.model.Coach;
import branovio.model.CoachCategory;
import branovio.model.Collection;
import branovio.model.Feed;
import branovio.model.FeedCategory;
import branovio.model.Filter;
import branovio.model.Plan;
import branovio.model.Product;
import branovio.model.User;
import branovio.model.Video;
import branovio.model.VideoCategory;
import branovio.view.SelectView;

import java.util.ArrayList;
import java.util.Collections;

public class SelectActivity extends BaseActivity {

    /**
     * Page size sent only by BRAND, CATEGORY and SELECT modes 0 and 1.
     */
    public static final int COUNT = 25;
    public enum Type {SELECT, BRAND, CATEGORY, FAVORITE, FAVORITE_FEED, FAVORITE_VIDEO, TRAINER, FEED, VIDEO, SUGGEST, SELECT_SPORT, SELECT_FOOD, COLLECTION}

    /**
     * Cast by type to Brand, Category, FeedCategory, VideoCategory, CoachCategory or Collection.
     * It may be null for the types listed in onCreate's check.
     */
    public Object object;
    public SelectView selectView;
    public Type type;
    /**
     * Starts at 1 and goes up after every successful result, even an empty one. Nothing in this
     * class resets it. Only BRAND, CATEGORY and SELECT modes 0 and 1 send it.
     */
    public int page = 1;
    /**
     * Records the mode most recently passed to sendRequest.
     */
    public int currentMode;
    /**
     * Replaced on every sendRequest. For COLLECTION it stays null, so fetch gets null there.
     */
    public Filter filter;
    /**
     * Read once in onCreate and used by the SUGGEST checks and request.
     */
    public User user;

    @Override
    public void onCreate() {
        user = UserInstance.getUser(context);
        type = AppInstance.getInstance().getListType();
        object = AppInstance.getInstance().getListObject();
        // && binds tighter than ||, so the screen finishes when type is null, or when the type
        // needs an object and object is null. For example, FAVORITE with a null object continues,
        // while BRAND with a null object finishes.
        if (type == null || (type != Type.SELECT && type != Type.SELECT_FOOD && type != Type.SELECT_SPORT && type != Type.FAVORITE && type != Type.FAVORITE_FEED && type != Type.FAVORITE_VIDEO && type != Type.SUGGEST) && object == null) {
            finish();
            return;
        }
        // TRAINER requests index the coach category array by mode, so an empty or missing array
        // ends the screen.
        if (type == Type.TRAINER && (AppInstance.getInstance().getCoachCategories() == null || AppInstance.getInstance().getCoachCategories().length == 0)) {
            finish();
            return;
        }
        // In the trainer build, SUGGEST needs a user and a selected customer. Otherwise the user
        // must be coached, because the request reads the user's coach id.
        if (type == Type.SUGGEST) {
            if (Application.isTrainer()) {
                if (user == null || AppInstance.getInstance().getCustomer() == null) {
                    finish();
                    return;
                }
            } else {
                if (user == null || !user.isCoached()) {
                    finish();
                    return;
                }
            }
        }
        setContentView();
        // A collection already holds its items, so no request is made and the method returns.
        if (type == Type.COLLECTION) {
            Collection collection = (Collection) object;
            ArrayList<Object> itemList = new ArrayList<>();
            Collections.addAll(itemList, collection.getArray());
            selectView.fetch(itemList, filter);
            return;
        } else if (type == Type.TRAINER) {
            // Selects the tab whose category name matches object. If none matches, it falls
            // through to sendRequest(0), the first category.
            int index = 0;
            for (CoachCategory item : AppInstance.getInstance().getCoachCategories()) {
                if (item != null && item.getCategory_name().equals(((CoachCategory) object).getCategory_name())) {
                    selectView.updateSelected(index);
                    return;
                }
                index++;
            }
        } else if (type == Type.SELECT) {
            // SELECT opens with tab index 1 selected, and no request is sent here.
            selectView.updateSelected(1);
            return;
        }
        sendRequest(0);
    }

    @Override
    public View createViewObject() {
        selectView = new SelectView(this);
        return selectView;
    }

    /**
     * mode matters only for TRAINER, where it indexes the coach categories, and for SELECT, where
     * 0 means packages, 1 products and 2 favorites. Other types ignore it. onRetry repeats the
     * same mode. page advances only on success, so a retry sends the same page again.
     */
    public void sendRequest(final int mode) {
        currentMode = mode;
        filter = new Filter();
        ResultInterface resultInterface = new ResultInterface() {
            @Override
            public void onBefore() {
                selectView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                ArrayList<Object> items = new ArrayList<>();
                // The default case covers BRAND, CATEGORY, FAVORITE, SUGGEST and SELECT. Each of
                // these replies parses as a Product, and the list joins packages, products and
                // messages in that order. Missing parts are skipped, so the list can be empty.
                switch (type) {
                    case SELECT_FOOD:
                    case SELECT_SPORT:
                        Plan programRequest = GSON.fromJson(result, Plan.class);
                        if (programRequest != null && programRequest.getData() != null && programRequest.getData().getPrograms() != null)
                            Collections.addAll(items, programRequest.getData().getPrograms());
                        break;
                    case FAVORITE_VIDEO:
                    case VIDEO:
                        Video videoRequest = GSON.fromJson(result, Video.class);
                        if (videoRequest != null && videoRequest.getData() != null && videoRequest.getData().getVideos() != null)
                            Collections.addAll(items, videoRequest.getData().getVideos());
                        break;
                    case FAVORITE_FEED:
                    case FEED:
                        Feed feedRequest = GSON.fromJson(result, Feed.class);
                        if (feedRequest != null && feedRequest.getData() != null && feedRequest.getData().getPosts() != null)
                            Collections.addAll(items, feedRequest.getData().getPosts());
                        break;
                    case TRAINER:
                        Coach coachRequest = GSON.fromJson(result, Coach.class);
                        if (coachRequest != null && coachRequest.getData() != null && coachRequest.getData().getCoaches() != null)
                            Collections.addAll(items, coachRequest.getData().getCoaches());
                        break;
                    default:
                        Product productRequest = GSON.fromJson(result, Product.class);
                        if (productRequest != null && productRequest.getData() != null && productRequest.getData().getPackages() != null)
                            Collections.addAll(items, productRequest.getData().getPackages());
                        if (productRequest != null && productRequest.getData() != null && productRequest.getData().getProducts() != null)
                            Collections.addAll(items, productRequest.getData().getProducts());
                        if (productRequest != null && productRequest.getData() != null && productRequest.getData().getMessages() != null)
                            Collections.addAll(items, productRequest.getData().getMessages());
                        break;
                }
                // Incremented for every type, including ones that never send page.
                page++;
                selectView.fetch(items, filter);
                // An empty selection is passed to showFab after each load. calculateItems later
                // recomputes it from the selected items.
                selectView.showFab(new ArrayList<Product>());
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectView.setRefreshing(false);
                    }
                }, 1000);
            }

            @Override
            public void onError(String response) {
                selectView.setRefreshing(false);
                showError(this, response);
            }

            @Override
            public void onConnection() {
                selectView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                sendRequest(mode);
            }
        };
        switch (type) {
            case BRAND:
                filter.setPage(page);
                filter.setCount(COUNT);
                filter.setBrands(new String[]{((Brand) object).getBrand_name()});
                context.oracle().getProducts(resultInterface, filter);
                break;

            case CATEGORY:
                filter.setPage(page);
                filter.setCount(COUNT);
                filter.setCategories(new String[]{((Category) object).getCategory_name()});
                context.oracle().getProducts(resultInterface, filter);
                break;

            case FAVORITE:
                context.oracle().getFavorites(resultInterface, filter);
                break;

            case FAVORITE_FEED:
                oracle().getFavoriteFeeds(resultInterface, filter);
                break;

            case FEED:
                // When isExclude is true no category is set, so the request goes out without a
                // post category filter.
                if (!((FeedCategory) object).isExclude())
                    filter.setPost_categories(new String[]{((FeedCategory) object).getCategory_name()});
                oracle().getFeedContents(resultInterface, filter);
                break;

            case VIDEO:
                if (!((VideoCategory) object).isExclude())
                    filter.setCategories(new String[]{((VideoCategory) object).getCategory_name()});
                oracle().getVideos(resultInterface, filter);
                break;

            case FAVORITE_VIDEO:
                oracle().getFavoriteVideos(resultInterface, filter);
                break;

            case TRAINER:
                // mode must be a valid index into the coach categories array, or this line throws.
                filter.setCategories(new String[]{AppInstance.getInstance().getCoachCategories()[mode].getCategory_name()});
                oracle().getCoaches(resultInterface, filter);
                break;

            case SUGGEST:
                if (Application.isTrainer()) {
                    filter.setUser_id(AppInstance.getInstance().getCustomer().getUser_id());
                    context.oracle().getSuggestedProducts(resultInterface, filter);
                } else {
                    // Depends on the isCoached check in onCreate for the user having a coach.
                    filter.setCoach_id(user.getCoach().getCoach_id());
                    context.oracle().getCoachSuggestedProducts(resultInterface, filter);
                }
                break;

            case SELECT_SPORT:
                oracle().getSportPrograms(resultInterface, filter);
                break;

            case SELECT_FOOD:
                oracle().getFoodPrograms(resultInterface, filter);
                break;

            case SELECT:
                // Modes other than 0, 1 and 2 send no request, so the spinner is never started.
                switch (mode) {
                    case 0:
                        filter.setPage(page);
                        filter.setCount(COUNT);
                        context.oracle().getPackages(resultInterface, filter);
                        break;
                    case 1:
                        filter.setPage(page);
                        filter.setCount(COUNT);
                        context.oracle().getProducts(resultInterface, filter);
                        break;
                    case 2:
                        context.oracle().getFavorites(resultInterface, filter);
                        break;
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A REDIRECT that returns RESULT_OK closes a TRAINER list. A REDIRECT that returns 64, the
        // code PlayerActivity sets, makes the view refetch.
        if (requestCode == REDIRECT && resultCode == RESULT_OK && type == Type.TRAINER) {
            finish();
        } else if (REDIRECT == requestCode && resultCode == 64) {
            selectView.fetch();
        }
    }

    @Override
    public void updateBasket() {
        super.updateBasket();
        // Basket changes only redraw the current rows, and nothing is fetched again.
        if (selectView != null) selectView.adaptor.notifyDataSetChanged();
    }

    @Override
    public void listFunction(Product product) {
        // For trainer SUGGEST lists, this deletes the product's suggestion for the selected
        // customer and then reloads. FAVORITE lists just reload. Mode 1 has no effect on these two
        // types, and page is not reset, so the reload asks for the next page where page is sent.
        if (selectView != null && Application.isTrainer() && type == Type.SUGGEST) {
            Filter filter = new Filter();
            filter.setUser_id(AppInstance.getInstance().getCustomer().getUser_id());
            filter.setProduct_id(product.getProduct_id());
            oracle().deleteSuggested(new ResultInterface() {
                @Override
                public void onBefore() {
                    selectView.setRefreshing(true);
                }

                @Override
                public void onResult(String request) {
                    sendRequest(1);
                }

                @Override
                public void onError(String response) {
                    selectView.setRefreshing(false);
                    showError(this, response);
                }

                @Override
                public void onConnection() {
                    selectView.setRefreshing(false);
                    showConnection(this);
                }

                @Override
                public void onRetry() {
                    listFunction(product);
                }
            }, filter);
        } else if (selectView != null && type == Type.FAVORITE) {
            sendRequest(1);
        }
    }

    /**
     * Gathers every Product marked selected in the adaptor's list and passes them to showFab. The
     * adaptor is cast to MainAdaptor, and any failure is printed and ignored.
     */
    public void calculateItems() {
        try {
            ArrayList<Product> selectedItems = new ArrayList<>();
            for (Object item : ((MainAdaptor) selectView.adaptor).getList())
                if (item instanceof Product && ((Product) item).isSelected())
                    selectedItems.add((Product) item);
            selectView.showFab(selectedItems);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
