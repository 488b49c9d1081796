/*
 * Gson fills each private field from its @SerializedName key, and boxed Integers stay null when a
 * key is missing. Only username, friends and unreadNotificationCount have setters, so those three
 * can be changed in place; every other field is read-only after parsing. The update calls of
 * APIInterface answer with a whole Data.
 */
package com.taltadex.kidzoon.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's profile. gender is "male" or "female", dob "yyyy-MM-dd"; is_returner is 0
 * until onboarding is done.
 */
public class Data {
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("dob")
    private String dob;

    @Expose
    @SerializedName("level")
    private Integer level;

    /**
     * Nested Level; ProfileFragment reads its image for the level badge.
     */
    @Expose
    @SerializedName("levels")
    private Level levels;

    @Expose
    @SerializedName("privacy")
    private String privacy;

    @Expose
    @SerializedName("friends")
    private Integer friends;

    /**
     * Boxed, so a missing key gives null, which differs from 0.
     */
    @Expose
    @SerializedName("is_returner")
    private Integer is_returner;

    @Expose
    @SerializedName("unread_notification_count")
    private Integer unreadNotificationCount;

    public Integer getId() { return id; }

    public String getName() { return name; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getImage() { return image; }

    public String getGender() { return gender; }

    public String getDob() { return dob; }

    public Integer getLevel() { return level; }

    public Level getLevels() { return levels; }

    public String getPrivacy() { return privacy; }

    public Integer getFriends() { return friends; }

    public void setFriends(Integer friends) { this.friends = friends; }

    /**
     * The getter keeps the JSON key's spelling.
     */
    public Integer getIs_returner() { return is_returner; }

    public Integer getUnreadNotificationCount() { return unreadNotificationCount; }

    public void setUnreadNotificationCount(Integer unreadNotificationCount) { this.unreadNotificationCount = unreadNotificationCount; }
}
