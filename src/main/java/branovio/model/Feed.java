/*
 * Holds a post's title, brief, body, image, tags, categories, rating, visit count and favorite
 * flag, and is also an envelope: data, post and posts nest more Feed objects, while all_posts
 * carries a total. getShareText builds the text for sharing a post from its title and brief plus a
 * fixed Persian footer.
 */
package branovio.model;

public class Feed {
    private String create_date;
    private String post_brief;
    private String[] post_categories;
    private String post_id;
    private String post_image;
    /**
     * post_rate is a float and post_visit is an int; both read 0 when absent.
     */
    private float post_rate;
    private String[] post_tags;
    private String post_title;
    private int post_visit;
    private int is_favorite;
    private int all_posts;
    /**
     * Array of posts for a list response. all_posts holds a separate total, and nothing makes it
     * equal this array's length.
     */
    private Feed[] posts;
    private Feed data;
    private String post_body;
    private Feed post;

    public Feed getPost() {
        return post;
    }

    public void setPost(Feed post) {
        this.post = post;
    }

    public String getPost_body() {
        return post_body;
    }

    public void setPost_body(String post_body) {
        this.post_body = post_body;
    }

    public Feed getData() {
        return data;
    }

    public void setData(Feed data) {
        this.data = data;
    }

    public int getAll_posts() {
        return all_posts;
    }

    public void setAll_posts(int all_posts) {
        this.all_posts = all_posts;
    }

    public Feed[] getPosts() {
        return posts;
    }

    public void setPosts(Feed[] posts) {
        this.posts = posts;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public int getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(int is_favorite) {
        this.is_favorite = is_favorite;
    }

    public String getPost_brief() {
        return post_brief;
    }

    public void setPost_brief(String post_brief) {
        this.post_brief = post_brief;
    }

    public String[] getPost_categories() {
        return post_categories;
    }

    public void setPost_categories(String[] post_categories) {
        this.post_categories = post_categories;
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getPost_image() {
        return post_image;
    }

    public void setPost_image(String post_image) {
        this.post_image = post_image;
    }

    public float getPost_rate() {
        return post_rate;
    }

    public void setPost_rate(float post_rate) {
        this.post_rate = post_rate;
    }

    public String[] getPost_tags() {
        return post_tags;
    }

    public void setPost_tags(String[] post_tags) {
        this.post_tags = post_tags;
    }

    public String getPost_title() {
        return post_title;
    }

    public void setPost_title(String post_title) {
        this.post_title = post_title;
    }

    public int getPost_visit() {
        return post_visit;
    }

    public void setPost_visit(int post_visit) {
        this.post_visit = post_visit;
    }

    public String getShareText() {
        // The layout is the title, one blank line, the brief, then two blank lines before the
        // footer: title "A" and brief "B" give "A\n\nB\n\n\n" followed by the footer. An unset
        // title or brief appears as the text "null", because string concatenation turns null into
        // that text.
        return getPost_title() + "\n\n" + getPost_brief() + "\n\n\n" + "در دمبل بخوانید: https://fitnessapp.example";
    }
}
