/*
 * Firebase-mapped description of an exercise kind, with a title, a description and separate male
 * and female video and image references, each stored under a key prefixed with exercise_type_.
 * Extra keys in the stored data are ignored on read.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

@IgnoreExtraProperties
public class ExerciseType {
    private String key;
    private String title;
    private String description;
    private String video_male;
    private String video_female;
    private String image_male;
    private String image_female;

    /**
     * The key is not stored among the node's fields, so after a read it stays null until setKey is
     * called.
     */
    @Exclude
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @PropertyName("exercise_type_title")
    public String getTitle() {
        return title;
    }

    @PropertyName("exercise_type_title")
    public void setTitle(String title) {
        this.title = title;
    }

    @PropertyName("exercise_type_description")
    public String getDescription() {
        return description;
    }

    @PropertyName("exercise_type_description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The Java names differ from the stored keys, so the annotations on both the getter and the
     * setter keep reads and writes on the same exercise_type_video_male key.
     */
    @PropertyName("exercise_type_video_male")
    public String getVideoMale() {
        return video_male;
    }

    @PropertyName("exercise_type_video_male")
    public void setVideoMale(String video_male) {
        this.video_male = video_male;
    }

    @PropertyName("exercise_type_video_female")
    public String getVideoFemale() {
        return video_female;
    }

    @PropertyName("exercise_type_video_female")
    public void setVideoFemale(String video_female) {
        this.video_female = video_female;
    }

    @PropertyName("exercise_type_image_male")
    public String getImageMale() {
        return image_male;
    }

    @PropertyName("exercise_type_image_male")
    public void setImageMale(String image_male) {
        this.image_male = image_male;
    }

    /**
     * Female and male image references are independent fields; nothing here falls back from one to
     * the other when one is null.
     */
    @PropertyName("exercise_type_image_female")
    public String getImageFemale() {
        return image_female;
    }

    @PropertyName("exercise_type_image_female")
    public void setImageFemale(String image_female) {
        this.image_female = image_female;
    }
}
