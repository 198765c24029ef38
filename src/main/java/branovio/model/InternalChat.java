/*
 * Models a chat message and, through nested objects of the same type, a page of messages and their
 * extra attributes. A message's kind, size and dimensions live in other_information, which
 * getOther_information creates on first access. getChatType and isEmpty read its type as an
 * ordinal of ChatActivity.ChatType. isFromMe and isSent decide direction from sender and
 * Application.isTrainer(). setDimen reads an image file's bounds into width and height. The
 * transient downloading, progress and selected fields hold per-instance flags that are kept out of
 * Java serialization.
 */
package branovio.model;

import android.graphics.BitmapFactory;

import branovio.Application;
import branovio.activity.ChatActivity;

import java.io.File;
import java.io.FileInputStream;

public class InternalChat {
    private String name;
    private String message_body, message_id, coach_id, user_id, sender, date, time, program_id;
    private Integer all_messages;
    /**
     * other_information carries fields such as type, size, width and height, and getChatType reads
     * its type. data wraps a nested result, and messages holds a list of entries of this same
     * type.
     */
    private InternalChat other_information, data;
    private InternalChat[] messages;
    private String[] product_ids;
    private String product_id;
    private Long timeStamp;
    /**
     * type stores a ChatActivity.ChatType ordinal, so reordering that enum changes how stored
     * values are read.
     */
    private Integer type;
    private Long size;
    private Integer width, height;
    private String path, link, send_date;
    /**
     * transient keeps these out of Java serialization; on each new instance they start as false or
     * 0.
     */
    private transient boolean downloading;
    private transient int progress;
    private transient boolean selected;

    public void setName(String name) {
        this.name = name;
    }

    public InternalChat[] getMessages() {
        return messages;
    }

    public void setMessages(InternalChat[] messages) {
        this.messages = messages;
    }

    public InternalChat getData() {
        return data;
    }

    public void setData(InternalChat data) {
        this.data = data;
    }

    public Integer getAll_messages() {
        return all_messages;
    }

    public void setAll_messages(Integer all_messages) {
        this.all_messages = all_messages;
    }

    public void setOther_information(InternalChat other_information) {
        this.other_information = other_information;
    }

    public String getMessage_body() {
        return message_body;
    }

    public void setMessage_body(String message_body) {
        this.message_body = message_body;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getCoach_id() {
        return coach_id;
    }

    public void setCoach_id(String coach_id) {
        this.coach_id = coach_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String[] getProduct_ids() {
        return product_ids;
    }

    public void setProduct_ids(String[] product_ids) {
        this.product_ids = product_ids;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProgram_id() {
        return program_id;
    }

    public void setProgram_id(String program_id) {
        this.program_id = program_id;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Lazily creates an empty holder so callers can set fields on it without a null check. After
     * the first call, the same object is returned every time.
     */
    public InternalChat getOther_information() {
        if (other_information == null)
            setOther_information(new InternalChat());
        return other_information;
    }

    /**
     * Returns an empty string in place of null so callers can display or concatenate the date
     * without a check.
     */
    public String getDate() {
        return date == null ? "" : date;
    }

    public String getTime() {
        return time == null ? "" : time;
    }

    /**
     * A null sender counts as from me. Otherwise the result depends on the build: a trainer build
     * owns "COACH" messages and any other build owns "USER" ones. For example, a trainer reading a
     * "USER" message gets false, and any other sender value gives false in both builds.
     */
    public boolean isFromMe() {
        if (sender == null)
            return true;
        if (Application.isTrainer() && sender.equals("COACH"))
            return true;
        else
            return !Application.isTrainer() && sender.equals("USER");
    }

    public void setPath(String path){
        this.path = path;
    }

    public String getPath(){
        return path;
    }

    public void setLink(String link){
        this.link = link;
    }

    public String getLink(){
        return link;
    }

    /**
     * Returns true once sender is set. A message with no sender reads as unsent here and as from
     * me in isFromMe.
     */
    public boolean isSent(){
        return sender != null;
    }

    /**
     * With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and returns no
     * bitmap. Any failure is printed and leaves width and height as they were. The stream is
     * closed in finally whether or not decoding succeeded.
     */
    public void setDimen(File image){
        FileInputStream inputStream = null;
        try {
            // Reads only the image bounds, without decoding the pixels
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            inputStream = new FileInputStream(image);
            BitmapFactory.decodeStream(inputStream, null, options);
            width = options.outWidth;
            height = options.outHeight;
        } catch (Throwable t) {
            t.printStackTrace();
        }finally {
            if (inputStream != null){
                try {
                    inputStream.close();

                } catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }
        }
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setProgress(int progress){
        this.progress = progress;
    }

    public int getProgress(){
        return progress;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean isSelected(){
        return selected;
    }

    /**
     * A message whose other_information holds a non-TEXT type is never empty, even with no body.
     * Otherwise it is empty when the body is null or has length 0. It reads the field directly, so
     * it does not create other_information.
     */
    public boolean isEmpty(){
        if (other_information != null && other_information.getType() != null && other_information.getType() != ChatActivity.ChatType.TEXT.ordinal())
            return false;
        return message_body == null || message_body.length() == 0;
    }

    public String getSend_date() {
        return send_date;
    }

    public void setSend_date(String send_date) {
        this.send_date = send_date;
    }

    /**
     * Maps the stored ordinal back to a type. A missing other_information, a null type, or any
     * ordinal other than VOICE or IMAGE all yield TEXT.
     */
    public ChatActivity.ChatType getChatType(){
        if (other_information != null && other_information.getType() != null) {
            if (other_information.getType() == ChatActivity.ChatType.VOICE.ordinal())
                return ChatActivity.ChatType.VOICE;
            if (other_information.getType() == ChatActivity.ChatType.IMAGE.ordinal())
                return ChatActivity.ChatType.IMAGE;
        }
        return ChatActivity.ChatType.TEXT;
    }
}
