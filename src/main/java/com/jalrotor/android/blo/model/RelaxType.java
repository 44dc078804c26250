/*
 * Carries one relaxation type for the Firebase Realtime Database mapper: each getter and setter
 * pair shares one @PropertyName, so the stored keys are the relax_type_* names rather than the
 * field names, and @IgnoreExtraProperties lets stored keys without a matching property be skipped
 * quietly.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

@IgnoreExtraProperties
public class RelaxType {

    private String title;
    private String description;
    private String sound;
    private String image;
    /**
     * A primitive, so a stored record without relax_type_inspiration_ratio reads back as 0 rather
     * than null.
     */
    private int inspirationRatio;

    @PropertyName("relax_type_title")
    public String getTitle() {
        return title;
    }

    @PropertyName("relax_type_title")
    public void setTitle(String title) {
        this.title = title;
    }

    @PropertyName("relax_type_description")
    public String getDescription() {
        return description;
    }

    @PropertyName("relax_type_description")
    public void setDescription(String description) {
        this.description = description;
    }

    @PropertyName("relax_type_sound")
    public String getSound() {
        return sound;
    }

    @PropertyName("relax_type_sound")
    public void setSound(String sound) {
        this.sound = sound;
    }

    @PropertyName("relax_type_image")
    public String getImage() {
        return image;
    }

    @PropertyName("relax_type_image")
    public void setImage(String image) {
        this.image = image;
    }

    @PropertyName("relax_type_inspiration_ratio")
    public int getInspirationRatio() {
        return inspirationRatio;
    }

    @PropertyName("relax_type_inspiration_ratio")
    public void setInspirationRatio(int inspirationRatio) {
        this.inspirationRatio = inspirationRatio;
    }
}
