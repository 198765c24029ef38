/*
 * Holds one video or audio item, with nested Video fields (data, video, video_description, videos)
 * carrying related or wrapped items of the same type. Derived readers shape the raw fields for
 * display. getVideo_duration trims a leading zero-hour part, and getLinks builds the playable
 * media list. isStory and getIsFree compare category_name against the two category constants
 * declared at the end. getShareText joins the name and the nested description's information into a
 * share message.
 */
package branovio.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Video {

    private String video_id;
    private String video_name;
    private String video_banner;
    private String video_bio;
    private String video_duration;
    private String video_icon;
    private String video_information;
    private String audio_link;
    private String category_name;
    private int visit_counter;
    private float video_rate;
    private int favorite_counter;
    private int is_favorite;
    private Video video_description;
    private Video[] videos;
    private Video data;
    private Video video;
    private Media[] video_link;
    /**
     * Marked transient, so Java serialization skips it. It can mark an item as a story regardless
     * of category_name, and both setIsStory and setStory write it.
     */
    private transient boolean isStory;

    public String getAudio_link() {
        return audio_link;
    }

    public void setAudio_link(String audio_link) {
        this.audio_link = audio_link;
    }

    public Media[] getVideo_link() {
        return video_link;
    }

    public void setVideo_link(Media[] video_link) {
        this.video_link = video_link;
    }

    public String getVideo_bio() {
        return video_bio;
    }

    public void setVideo_bio(String video_bio) {
        this.video_bio = video_bio;
    }

    public String getVideo_banner() {
        return video_banner;
    }

    public void setVideo_banner(String video_banner) {
        this.video_banner = video_banner;
    }

    public String getVideo_duration() {
        // Only a leading "00:" is removed: "00:12:30" becomes "12:30", while "01:12:30" is
        // returned unchanged.
        if (video_duration != null && video_duration.startsWith("00:"))
            return video_duration.substring(3);
        return video_duration;
    }

    public void setVideo_duration(String video_duration) {
        this.video_duration = video_duration;
    }

    public String getVideo_icon() {
        return video_icon;
    }

    public void setVideo_icon(String video_icon) {
        this.video_icon = video_icon;
    }

    public String getVideo_information() {
        return video_information;
    }

    public void setVideo_information(String video_information) {
        this.video_information = video_information;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public int getFavorite_counter() {
        return favorite_counter;
    }

    public void setFavorite_counter(int favorite_counter) {
        this.favorite_counter = favorite_counter;
    }

    public int getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(int is_favorite) {
        this.is_favorite = is_favorite;
    }

    public Video getVideo_description() {
        // Returns a fresh empty Video when unset, so callers such as getShareText can chain
        // getters without a null check; the new object is not stored.
        return video_description == null ? new Video() : video_description;
    }

    public void setVideo_description(Video video_description) {
        this.video_description = video_description;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getVideo_name() {
        return video_name;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }

    public float getVideo_rate() {
        return video_rate;
    }

    public void setVideo_rate(float video_rate) {
        this.video_rate = video_rate;
    }

    public int getVisit_counter() {
        return visit_counter;
    }

    public void setVisit_counter(int visit_counter) {
        this.visit_counter = visit_counter;
    }

    public Video[] getVideos() {
        return videos;
    }

    public void setVideos(Video[] videos) {
        this.videos = videos;
    }

    public Video getData() {
        return data;
    }

    public void setData(Video data) {
        this.data = data;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public ArrayList<Media> getLinks() {
        ArrayList<Media> links = new ArrayList<>();
        // Audio takes precedence. When audio_link starts with "http", the list holds a single
        // entry labelled "Podcast" pointing at it, and video_link is ignored entirely.
        if (isAudio()) {
            Media m = new Media();
            m.setQuality("Podcast");
            m.setLink(audio_link);
            links.add(m);
            return links;
        }
        if (video_link != null) {
            for (Media m : video_link) {
                // Keeps only non-null entries whose link starts with "http" and whose quality is
                // set; any other entry is dropped without notice.
                if (m != null && m.getLink() != null && m.getLink().startsWith("http") && m.getQuality() != null)
                    links.add(m);
            }
        }
        // Sorting is skipped for zero or one link, so a single entry's quality string is never
        // parsed.
        if (links.size() > 1) {
            Collections.sort(links, new Comparator<Media>() {
                @Override
                public int compare(Media d1, Media d2) {
                    // Qualities are parsed as integers and sorted ascending, so "720" and "360"
                    // come out as 360 then 720.
                    return Double.compare(Integer.parseInt(d1.getQuality()), Integer.parseInt(d2.getQuality()));
                }
            });
        }
        return links;
    }

    public void setIsStory(boolean isStory) {
        this.isStory = isStory;
    }

    public boolean isStory() {
        // True if the transient flag is set or the category equals STORY, so clearing the flag
        // does not unmark an item filed in the story category.
        return isStory || (category_name != null && category_name.equals(STORY));
    }

    public void setStory(boolean story) {
        isStory = story;
    }

    public boolean isAudio() {
        return audio_link != null && audio_link.startsWith("http");
    }

    public boolean getIsFree() {
        // Items in the STORY category count as free as well as those in the FREE category; a null
        // category_name is never free.
        return category_name != null && (category_name.equals(Video.FREE) || category_name.equals(Video.STORY));
    }

    public String getShareText() {
        // The information text comes from the nested description object, not from this item's own
        // video_information field, and it sits between the name and the fixed closing line.
        return getVideo_name() + "\n\n" + getVideo_description().getVideo_information() + "\n\n\nدر دمبل ببینید: https://fitness.example";
    }

    public static final String FREE = "ویدیوهای رایگان";
    public static final String STORY = "استوری ها";

}
