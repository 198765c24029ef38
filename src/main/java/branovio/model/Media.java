/*
 * The image fields have only getters and are filled by parsing, while link and quality also have
 * setters so video sources can be built in code. An upload reply nests one level, so the address
 * is read as getData().getImage_address().
 */
package branovio.model;

/**
 * One class stands for an image (image_link), a video source (link and quality) and the
 * upload reply, which carries image_address under data.
 */
public class Media {
    private String image_address;
    private String image_link;
    private String link;
    private String quality;
    private Media data;

    public String getImage_address() {
        return image_address;
    }

    public String getImage_link() {
        return image_link;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public Media getData() {
        return data;
    }
}
