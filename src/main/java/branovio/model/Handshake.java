/*
 * Holds app-level settings plus version and download data for two Android builds, a coach build
 * and a main build. Fields are filled through plain setters or by deserialization. information and
 * data hold further Handshake objects of the same shape, so a nested block is read by calling
 * getInformation or getData and then its getters. getLast_version, is_force and getDownload_link
 * read Application.isTrainer() on each call and return the coach or main field, so callers get
 * values for the running build without naming it.
 */
package branovio.model;

import branovio.Application;

public class Handshake {

    private String share_text;
    private String share_sign_text;
    private double subscription_price;
    /**
     * Several text fields share one declaration. message_text_trainer is kept apart from
     * message_text with its own getter, and no method here picks between them by isTrainer.
     */
    private String subscription_text, message_text,message_text_trainer, about_text;
    private int app_version;
    /**
     * information and data each nest a whole Handshake inside this one. Both stay null until set,
     * so callers reading the nested values must check for null first.
     */
    private Handshake information;
    private int android_coach_app_version;
    private String android_coach_download_link;
    private boolean android_coach_is_force;
    private int android_main_app_version;
    private String android_main_download_link;
    private boolean android_main_is_force;
    private Handshake data;

    public String getShare_sign_text() {
        return share_sign_text;
    }

    public void setShare_sign_text(String share_sign_text) {
        this.share_sign_text = share_sign_text;
    }

    public double getSubscription_price() {
        return subscription_price;
    }

    public void setSubscription_price(double subscription_price) {
        this.subscription_price = subscription_price;
    }

    public String getSubscription_text() {
        return subscription_text;
    }

    public void setSubscription_text(String subscription_text) {
        this.subscription_text = subscription_text;
    }

    public String getAbout_text() {
        return about_text;
    }

    public void setAbout_text(String about_text) {
        this.about_text = about_text;
    }

    public int getApp_version() {
        return app_version;
    }

    public void setApp_version(int app_version) {
        this.app_version = app_version;
    }

    public Handshake getInformation() {
        return information;
    }

    public void setInformation(Handshake information) {
        this.information = information;
    }

    public int getAndroid_coach_app_version() {
        return android_coach_app_version;
    }

    public void setAndroid_coach_app_version(int android_coach_app_version) {
        this.android_coach_app_version = android_coach_app_version;
    }

    public String getAndroid_coach_download_link() {
        return android_coach_download_link;
    }

    public void setAndroid_coach_download_link(String android_coach_download_link) {
        this.android_coach_download_link = android_coach_download_link;
    }

    public boolean isAndroid_coach_is_force() {
        return android_coach_is_force;
    }

    public void setAndroid_coach_is_force(boolean android_coach_is_force) {
        this.android_coach_is_force = android_coach_is_force;
    }

    public int getAndroid_main_app_version() {
        return android_main_app_version;
    }

    public void setAndroid_main_app_version(int android_main_app_version) {
        this.android_main_app_version = android_main_app_version;
    }

    public String getAndroid_main_download_link() {
        return android_main_download_link;
    }

    public void setAndroid_main_download_link(String android_main_download_link) {
        this.android_main_download_link = android_main_download_link;
    }

    public boolean isAndroid_main_is_force() {
        return android_main_is_force;
    }

    public void setAndroid_main_is_force(boolean android_main_is_force) {
        this.android_main_is_force = android_main_is_force;
    }

    public Handshake getData() {
        return data;
    }

    public void setData(Handshake data) {
        this.data = data;
    }

    /**
     * Picks the version number by build: when Application.isTrainer() is true it returns
     * android_coach_app_version, otherwise android_main_app_version. A field that was never set
     * reads as 0.
     */
    public int getLast_version() {
        if (Application.isTrainer())
            return android_coach_app_version;
        else
            return android_main_app_version;
    }

    /**
     * Uses the same split as getLast_version, for the force flag. A flag that was never set reads
     * as false.
     */
    public boolean is_force() {
        if (Application.isTrainer())
            return android_coach_is_force;
        else
            return android_main_is_force;
    }

    /**
     * Uses the same split for the download link. It returns null if the chosen build's link was
     * never set, even when the other build's link was.
     */
    public String getDownload_link() {
        if (Application.isTrainer())
            return android_coach_download_link;
        else
            return android_main_download_link;
    }

    public String getShare_text() {
        return share_text;
    }

    public void setShare_text(String share_text) {
        this.share_text = share_text;
    }

    public String getMessage_text() {
        return message_text;
    }

    public void setMessage_text(String message_text) {
        this.message_text = message_text;
    }

    public String getMessage_text_trainer() {
        return message_text_trainer;
    }

    public void setMessage_text_trainer(String message_text_trainer) {
        this.message_text_trainer = message_text_trainer;
    }
}
