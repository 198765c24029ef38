/*
 * Declares the backend's HTTP calls as methods of an interface. Each method carries a POST
 * annotation whose value is the API base joined to a route, takes a ResultInterface as its first
 * parameter and returns a Rest. A request body is passed as one model object marked for JSON, or
 * as a map marked multipart for the upload call, while four calls send no body at all. Routes are
 * grouped by resource and then by a caller segment (user, coach, public, admins), so customer-side
 * and coach-side calls for similar data go to different paths.
 */
package branovio;

import branovio.lib.oracle.Rest;
import branovio.lib.oracle.interfaces.ApiAttributes;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Coach;
import branovio.model.CoachInfo;
import branovio.model.Feed;
import branovio.model.Filter;
import branovio.model.Handshake;
import branovio.model.InternalChat;
import branovio.model.Item;
import branovio.model.Order;
import branovio.model.Payment;
import branovio.model.Plan;
import branovio.model.Product;
import branovio.model.User;
import branovio.model.Video;

import java.util.HashMap;

/**
 * Interface fields are implicitly public static final, so the explicit modifiers add nothing.
 * Annotation values must be compile-time constants, so API has to stay a constant expression for
 * every route concatenation below to compile.
 */
public interface Api extends ApiAttributes {
    /**
     * Ends in a query parameter with an empty value, so callers append a post id to form a page
     * address.
     */
    public static final String BLOG = "https://site.example/inner-blog.html?post_id=";
    /**
     * The only page constant that is used as is, with no id appended.
     */
    public static final String ABOUT = "https://site.example";

    /**
     * Like SHARE, this expects an id appended after the trailing equals sign.
     */
    public static final String PREVIEW = "https://site.example/preview?id=";
    public static final String SHARE = "https://site.example/introduce.html?id=";
    /**
     * Has no trailing slash, which is why every route below starts with one.
     */
    public static final String API = "https://api.site.example";

    /**
     * Sends no body and only takes the callback, like getTransactions, subscribe and
     * getCoachProfile.
     */
    @POST(API + "/users/user/getProfile")
    Rest getProfile(ResultInterface resultInterface);

    @POST(API + "/users/user/login")
    Rest login(ResultInterface resultInterface, @JSON User user);

    @POST(API + "/users/user/register")
    Rest register(ResultInterface resultInterface, @JSON User user);

    @POST(API + "/users/user/setProfile")
    Rest setProfile(ResultInterface resultInterface, @JSON User user);

    /**
     * Despite the method name, this goes to the coach-side profile route and sends a Filter.
     */
    @POST(API + "/users/coach/getProfile")
    Rest getCustomerProfile(ResultInterface resultInterface, @JSON Filter filter);

    /**
     * The parameter is named filter but its type is CoachInfo, which is what gets encoded as JSON.
     */
    @POST(API + "/users/user/setCoachInfo")
    Rest uploadCoachInfo(ResultInterface resultInterface, @JSON CoachInfo filter);

    @POST(API + "/users/user/getAllPayments")
    Rest getTransactions(ResultInterface resultInterface);

    @POST(API + "/users/user/chargeWallet")
    Rest chargeAccount(ResultInterface resultInterface, @JSON Payment filter);

    /**
     * This is the only route under the admins segment.
     */
    @POST(API + "/admins/user/handshake")
    Rest handshake(ResultInterface resultInterface, @JSON Handshake filter);

    @POST(API + "/users/user/setAvatar")
    Rest setAvatar(ResultInterface resultInterface, @JSON User user);

    /**
     * Sends the whole User object even though only an address route is hit.
     */
    @POST(API + "/users/user/setAddressForce")
    Rest setAddress(ResultInterface resultInterface, @JSON User user);

    @POST(API + "/users/user/validateSMS")
    Rest validateSMS(ResultInterface resultInterface, @JSON User user);

    @POST(API + "/users/user/setToken")
    Rest setPushAuth(ResultInterface resultInterface, @JSON User user);

    @POST(API + "/users/coach/getAllUsers")
    Rest getCustomers(ResultInterface resultInterface, @JSON Filter filter);

    /**
     * Uses the same route and body type as getCoachSportProgram, so the two calls are identical on
     * the wire.
     */
    @POST(API + "/programs/coach/getOneProgramFull")
    Rest getSportProgram(ResultInterface resultInterface, @JSON Plan filter);

    /**
     * Shares its route and body type with getCoachFoodProgram.
     */
    @POST(API + "/programs/coach/getOneFoodProgramFull")
    Rest getFoodProgram(ResultInterface resultInterface, @JSON Plan filter);

    @POST(API + "/programs/coach/getFoodPrograms")
    Rest getFoodPrograms(ResultInterface resultInterface, @JSON Filter filter);

    /**
     * Add and edit post to the same route with the same Plan type, so nothing but the Plan
     * contents tells them apart.
     */
    @POST(API + "/programs/coach/editFoodDayFull")
    Rest addFoodProgram(ResultInterface resultInterface, @JSON Plan filter);

    @POST(API + "/programs/coach/editFoodDayFull")
    Rest editFoodProgram(ResultInterface resultInterface, @JSON Plan filter);

    @POST(API + "/programs/coach/deleteFoodProgram")
    Rest deleteFoodProgram(ResultInterface resultInterface, @JSON Plan filter);

    @POST(API + "/programs/coach/getOneFoodProgramFull")
    Rest getCoachFoodProgram(ResultInterface resultInterface, @JSON Plan filter);

    @POST(API + "/programs/coach/getPrograms")
    Rest getSportPrograms(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/programs/coach/getOneProgramFull")
    Rest getCoachSportProgram(ResultInterface resultInterface, @JSON Plan filter);

    @POST(API + "/programs/coach/deleteProgram")
    Rest deleteProgram(ResultInterface resultInterface, @JSON Plan filter);

    /**
     * Like the food pair, add and edit of sport days share one route and one body type.
     */
    @POST(API + "/programs/coach/editDayFull")
    Rest addSportProgram(ResultInterface resultInterface, @JSON Plan filter);

    @POST(API + "/programs/coach/editDayFull")
    Rest editSportProgram(ResultInterface resultInterface, @JSON Plan filter);

    /**
     * Assignment sends an InternalChat body rather than a Plan, as does pickSportProgram.
     */
    @POST(API + "/programs/coach/assignFoodProgram")
    Rest pickFoodProgram(ResultInterface resultInterface, @JSON InternalChat filter);

    @POST(API + "/programs/coach/assignProgram")
    Rest pickSportProgram(ResultInterface resultInterface, @JSON InternalChat filter);

    /**
     * This is the user-side message list. getAdminMessages is the coach-side route for admin
     * messages.
     */
    @POST(API + "/messages/user/getAll")
    Rest getUserAdminMessages(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/videos/user/getOneVideo")
    Rest getVideo(ResultInterface resultInterface, @JSON Video user);

    @POST(API + "/videos/public/getCategories")
    Rest getVideoCategories(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/videos/user/getAllVideos")
    Rest getVideos(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/videos/user/getFavoritesVideos")
    Rest getFavoriteVideos(ResultInterface resultInterface, @JSON Filter user);

    /**
     * The method is named getFeed but reads a single post, keyed by the Feed body.
     */
    @POST(API + "/blog/user/getOnePost")
    Rest getFeed(ResultInterface resultInterface, @JSON Feed user);

    @POST(API + "/blog/user/getFavoritePosts")
    Rest getFavoriteFeeds(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/blog/public/getCategories")
    Rest getFeedCategories(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/programs/public/getItems")
    Rest getItems(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/programs/public/getOneItem")
    Rest getItem(ResultInterface resultInterface, @JSON Item item);

    @POST(API + "/blog/user/getAllPosts")
    Rest getFeedContents(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/blog/user/getAllPostsByView")
    Rest getTopFeeds(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/videos/user/favoriteAction")
    Rest setFavoriteVideo(ResultInterface resultInterface, @JSON Video filter);

    /**
     * Takes no body, so the subscription target is not part of the request.
     */
    @POST(API + "/videos/user/subscribe")
    Rest subscribe(ResultInterface resultInterface);

    @POST(API + "/blog/user/favoriteAction")
    Rest setFavoriteFeed(ResultInterface resultInterface, @JSON Feed filter);

    @POST(API + "/products/user/favoriteAction")
    Rest setFavoriteProduct(ResultInterface resultInterface, @JSON Product filter);

    /**
     * The only multipart call. The map's keys and values become the form parts instead of a JSON
     * model.
     */
    @POST(API + "/upload")
    Rest uploadFile(ResultInterface resultInterface, @MULTIPART HashMap<String, Object> filter);

    /**
     * Coach-side route. getCoachMessages reads the user side of the same chat under coaches/user.
     */
    @POST(API + "/coaches/coach/getMessages")
    Rest getMessages(ResultInterface resultInterface, @JSON Filter filter);

    /**
     * Coach counterpart of setPushAuth, which posts to the users route with the same User body.
     */
    @POST(API + "/coaches/coach/setToken")
    Rest setCoachPushAuth(ResultInterface resultInterface, @JSON User user);

    @POST(API + "/coaches/coach/getAdminMessages")
    Rest getAdminMessages(ResultInterface resultInterface, @JSON Filter filter);

    /**
     * Coach-side send. sendCoachMessage posts the same InternalChat type under coaches/user.
     */
    @POST(API + "/coaches/coach/sendMessage")
    Rest sendMessage(ResultInterface resultInterface, @JSON InternalChat user);

    /**
     * Coach login is a separate route from login, although both send a User.
     */
    @POST(API + "/coaches/coach/login")
    Rest loginCoach(ResultInterface resultInterface, @JSON User user);

    @POST(API + "/coaches/coach/getProfile")
    Rest getCoachProfile(ResultInterface resultInterface);

    @POST(API + "/coaches/public/getCategories")
    Rest getCoachCategories(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/coaches/public/getOneCoach")
    Rest getCoach(ResultInterface resultInterface, @JSON Coach user);

    @POST(API + "/products/user/getPackages")
    Rest getPackages(ResultInterface resultInterface, @JSON Filter user);

    /**
     * Coach-side product suggestions. getCoachSuggestedProducts reads them from the user side.
     */
    @POST(API + "/coaches/coach/getProducts")
    Rest getSuggestedProducts(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/coaches/coach/sendProduct")
    Rest pickProduct(ResultInterface resultInterface, @JSON InternalChat user);

    /**
     * Deletion takes a Filter, not a Product, to identify the suggestion.
     */
    @POST(API + "/coaches/coach/deleteProduct")
    Rest deleteSuggested(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/coaches/user/sendMessage")
    Rest sendCoachMessage(ResultInterface resultInterface, @JSON InternalChat user);

    @POST(API + "/coaches/user/getMessages")
    Rest getCoachMessages(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/coaches/user/getProducts")
    Rest getCoachSuggestedProducts(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/products/user/get")
    Rest getProducts(ResultInterface resultInterface, @JSON Filter user);

    /**
     * One of three routes under a v2 prefix, along with getAdvertisement and getOrders, that have
     * no resource or role segment.
     */
    @POST(API + "/v2/getPacks")
    Rest getCollections(ResultInterface resultInterface, @JSON Filter user);

    /**
     * Takes a Filter rather than a Product, unlike setFavoriteProduct.
     */
    @POST(API + "/products/user/getOne")
    Rest getProduct(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/banners/user/get")
    Rest getBanners(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/shopadv/user/get")
    Rest getInsideBanners(ResultInterface resultInterface, @JSON Filter filter);

    /**
     * Coach banners live under the coaches user route, apart from the general banners route.
     */
    @POST(API + "/coaches/user/getBanners")
    Rest getAds(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/v2/getBanners")
    Rest getAdvertisement(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/coaches/user/enroll")
    Rest enrollCoach(ResultInterface resultInterface, @JSON Coach user);

    @POST(API + "/coaches/public/getCoaches")
    Rest getCoaches(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/products/user/getFaves")
    Rest getFavorites(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/categories/public/get")
    Rest getCategories(ResultInterface resultInterface, @JSON Filter filter);

    @POST(API + "/brands/public/get")
    Rest getBrands(ResultInterface resultInterface, @JSON Filter filter);

    /**
     * All three rating calls send a Filter body and differ only in route.
     */
    @POST(API + "/rates/user/rate")
    Rest sendShopRate(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/rates/user/coachRate")
    Rest sendCoachRate(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/rates/user/videoRate")
    Rest sendVideoRate(ResultInterface resultInterface, @JSON Filter user);

    @POST(API + "/products/user/getTopSells")
    Rest getTopSellers(ResultInterface resultInterface, @JSON Filter user);

    /**
     * prepareOrder, submitOrder and getConfig all send an Order. Only getConfig uses the public
     * segment.
     */
    @POST(API + "/baskets/user/create")
    Rest prepareOrder(ResultInterface resultInterface, @JSON Order order);

    @POST(API + "/baskets/user/setPayment")
    Rest submitOrder(ResultInterface resultInterface, @JSON Order order);

    @POST(API + "/baskets/public/preSend")
    Rest getConfig(ResultInterface resultInterface, @JSON Order order);

    @POST(API + "/v2/getMyOrders")
    Rest getOrders(ResultInterface resultInterface, @JSON Filter filter);
}
