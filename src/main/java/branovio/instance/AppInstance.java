/*
 * Holds one shared set of values that screens hand to each other: a single instance, created when
 * the class loads and reached through getInstance, with a plain getter and setter per field. A
 * setter stores the reference it is given and a getter returns it as is, so arrays and the banner
 * list stay shared with whoever passed them in. Nothing is checked or cleared. Each getter returns
 * null until its setter runs, and a value stays until it is overwritten.
 */
package branovio.instance;

import branovio.activity.AddressActivity;
import branovio.activity.PaymentActivity;
import branovio.activity.PlanActivity;
import branovio.activity.SelectActivity;
import branovio.activity.StoryActivity;
import branovio.model.Brand;
import branovio.model.Category;
import branovio.model.Coach;
import branovio.model.CoachCategory;
import branovio.model.Feed;
import branovio.model.FeedCategory;
import branovio.model.InternalChat;
import branovio.model.Item;
import branovio.model.Payment;
import branovio.model.Plan;
import branovio.model.Product;
import branovio.model.User;
import branovio.model.Video;

import java.util.ArrayList;

/**
 * No field is volatile and no method is synchronized, so the Java memory model gives no guarantee
 * that a write on one thread is seen by a read on another.
 */
public class AppInstance {
    /**
     * Created eagerly during class initialization, which the JVM runs once, so getInstance never
     * returns null.
     */
    private final static AppInstance instance = new AppInstance();
    private PaymentActivity.PaymentType paymentType;
    private Product product;
    private SelectActivity.Type listType;
    /**
     * Declared as Object, so a reader has to cast what getListObject returns; no check ties its
     * runtime type to listType.
     */
    private Object listObject;
    /**
     * The array reference itself is kept, so later writes into the caller's array show through
     * getBrands; the same holds for the other array fields.
     */
    private Brand[] brands;
    private Category[] categories;
    private Feed feed;
    private Video video;
    private CoachCategory[] coachCategories;
    private Coach coach;
    private User customer;
    private PlanActivity.Type planType;
    private Item[] items;
    private Plan plan;
    private Item item;
    private StoryActivity.StoryType storyType;
    private FeedCategory[] newsCategories;
    private Payment payment;
    private AddressActivity.Type addressType;
    private InternalChat banner;
    /**
     * The list is stored by reference, so adding to or removing from the returned list changes
     * what every later getBannerList caller sees.
     */
    private ArrayList<InternalChat> bannerList;

    public static AppInstance getInstance() {
        return instance;
    }

    /**
     * Private, so instance is the only AppInstance this class creates.
     */
    private AppInstance() {
    }

    public PaymentActivity.PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentActivity.PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public SelectActivity.Type getListType() {
        return listType;
    }

    public void setListType(SelectActivity.Type listType) {
        this.listType = listType;
    }

    /**
     * Returns null before the first setListObject and after setListObject(null).
     */
    public Object getListObject() {
        return listObject;
    }

    public void setListObject(Object listObject) {
        this.listObject = listObject;
    }

    public void setBrands(Brand[] brands) {
        this.brands = brands;
    }

    public Brand[] getBrands() {
        return brands;
    }

    public void setCategories(Category[] categories) {
        this.categories = categories;
    }

    public Category[] getCategories() {
        return categories;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

    public void setCoachCategories(CoachCategory[] coachCategories) {
        this.coachCategories = coachCategories;
    }

    public CoachCategory[] getCoachCategories() {
        return coachCategories;
    }

    public void setCoach(Coach coach) {
        this.coach = coach;
    }

    public Coach getCoach() {
        return coach;
    }

    public void setCustomer(User customer) {
        this.customer = customer;
    }

    public User getCustomer() {
        return customer;
    }

    public void setPlanType(PlanActivity.Type planType) {
        this.planType = planType;
    }

    public PlanActivity.Type getPlanType() {
        return planType;
    }

    public Item[] getItems() {
        return items;
    }

    public void setItems(Item[] items) {
        this.items = items;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public StoryActivity.StoryType getStoryType() {
        return storyType;
    }

    public void setStoryType(StoryActivity.StoryType storyType) {
        this.storyType = storyType;
    }

    public void setNewsCategories(FeedCategory[] newsCategories) {
        this.newsCategories = newsCategories;
    }

    public FeedCategory[] getNewsCategories() {
        return newsCategories;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public AddressActivity.Type getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressActivity.Type addressType) {
        this.addressType = addressType;
    }

    public void setBanner(InternalChat banner) {
        this.banner = banner;
    }

    public InternalChat getBanner() {
        return banner;
    }

    public void setBannerList(ArrayList<InternalChat> bannerList) {
        this.bannerList = bannerList;
    }

    public ArrayList<InternalChat> getBannerList() {
        return bannerList;
    }
}
