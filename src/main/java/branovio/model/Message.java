/*
 * Model of one inbox message, filled from JSON by field name, with the list nested as
 * data.messages in the reply. Besides parsed rows, welcome builds a local row in code, so title,
 * body and is_read have setters while the date does not.
 */
package branovio.model;

/**
 * An admin message, and also the wrapper around the inbox list in data.messages.
 */
public class Message {
    private String message_title;
    private String message_body;
    private String message_date;
    private int is_read;
    private Message data;
    private Message[] messages;

    /**
     * Builds the local welcome row that closes the inbox. It has no date and counts as read, so
     * it never shows the unread mark.
     */
    public static Message welcome(String text) {
        // message_date stays null here, so code that shows dates must handle a missing one.
        Message message = new Message();
        message.setMessage_title("خوش آمدید");
        message.setMessage_body(text);
        message.setIs_read(1);
        return message;
    }

    public String getMessage_title() {
        return message_title;
    }

    public void setMessage_title(String message_title) {
        this.message_title = message_title;
    }

    public String getMessage_body() {
        return message_body;
    }

    public void setMessage_body(String message_body) {
        this.message_body = message_body;
    }

    public String getMessage_date() {
        return message_date;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public Message getData() {
        return data;
    }

    public Message[] getMessages() {
        return messages;
    }
}
