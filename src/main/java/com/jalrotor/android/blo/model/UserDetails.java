package com.jalrotor.android.blo.model;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

/**
 * Firebase-mapped users/<uid>/details node. Its keys carry no prefix: score is also read alone by
 * ExerciseActivity under details/score. The node's other children (tokens, current_program_keyV2)
 * are written through their own references and ignored here.
 */
@IgnoreExtraProperties
public class UserDetails {

    /**
     * Storage path of the avatar image. Null or empty means no avatar, and a null avatar is not
     * written.
     */
    private String avatar;
    /**
     * Missing keys leave the int default 0.
     */
    private int level;
    private int level_progress;
    private int score;

    @PropertyName("avatar")
    public String getAvatar() {
        return avatar;
    }

    @PropertyName("avatar")
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @PropertyName("level")
    public int getLevel() {
        return level;
    }

    @PropertyName("level")
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Progress towards the next level, shown as is by the home screen's progress bar.
     */
    @PropertyName("level_progress")
    public int getLevel_progress() {
        return level_progress;
    }

    @PropertyName("level_progress")
    public void setLevel_progress(int level_progress) {
        this.level_progress = level_progress;
    }

    @PropertyName("score")
    public int getScore() {
        return score;
    }

    @PropertyName("score")
    public void setScore(int score) {
        this.score = score;
    }
}
