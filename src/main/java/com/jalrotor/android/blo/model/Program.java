/*
 * A user's exercise program, holding lifecycle dates, descriptive content, a level, session
 * counters and unlocked exercises, stored under keys prefixed with program_. Each date is held as
 * a Date in memory and written as epoch milliseconds through a paired Long getter and setter. The
 * Date accessors are excluded, so the Date is never written directly. The key is excluded as well
 * and has to be set by the caller after a read.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@IgnoreExtraProperties
public class Program {
    /**
     * Not stored with the fields, so after a read it is null until setKey is called.
     */
    private String key;
    private Date created_date;
    private Date closed_date;
    private Date started_date;
    private Date resumed_date;
    private Date cancelled_date;
    private Date finished_date;
    private String description;
    private String title;
    private String type;
    /**
     * Starts empty so that a new Program never reports a null list; the setter replaces it with
     * the list it is given.
     */
    private List<String> unlocked_exercises = new ArrayList<>();
    private String image;
    private String video_male;
    private String video_female;
    private int level;
    private int sessionsCount;
    private int currentSession;
    private String template_key;

    @Exclude
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The created, closed, started, resumed, cancelled and finished dates all follow this pattern:
     * an excluded Date accessor pair plus an annotated Long pair that the database uses.
     */
    @Exclude
    public Date getCreated_date() {
        return created_date;
    }

    public void setCreated_date(Date created_date) {
        this.created_date = created_date;
    }

    /**
     * Null dates stay null in both directions; e.g. a Date at 86400000 ms is written as 86400000
     * and read back as the same instant.
     */
    @PropertyName("program_date_creation")
    public Long getDateCreation(){
        return created_date == null ? null : created_date.getTime();
    }

    @PropertyName("program_date_creation")
    public void setDateCreation(Long date){
        this.created_date = date == null ? null : new Date(date);
    }

    @Exclude
    public Date getClosed_date() {
        return closed_date;
    }

    public void setClosed_date(Date closed_date) {
        this.closed_date = closed_date;
    }

    @PropertyName("program_date_closed")
    public Long getDateClosed(){
        return closed_date == null ? null : closed_date.getTime();
    }

    @PropertyName("program_date_closed")
    public void setDateClosed(Long date){
        this.closed_date = date == null ? null : new Date(date);
    }

    @Exclude
    public Date getStarted_date() {
        return started_date;
    }

    public void setStarted_date(Date program_date_started) {
        this.started_date = program_date_started;
    }

    @PropertyName("program_date_started")
    public Long getDateStarted(){
        return started_date == null ? null : started_date.getTime();
    }

    @PropertyName("program_date_started")
    public void setDateStarted(Long date){
        this.started_date = date == null ? null : new Date(date);
    }

    @Exclude
    public Date getResumed_date() {
        return resumed_date;
    }

    public void setResumed_date(Date resumed_date) {
        this.resumed_date = resumed_date;
    }

    @PropertyName("program_date_resumed")
    public Long getDateResumed(){
        return resumed_date == null ? null : resumed_date.getTime();
    }

    @PropertyName("program_date_resumed")
    public void setDateResumed(Long date){
        this.resumed_date = date == null ? null : new Date(date);
    }

    @Exclude
    public Date getCancelled_date() {
        return cancelled_date;
    }

    public void setCancelled_date(Date cancelled_date) {
        this.cancelled_date = cancelled_date;
    }

    @PropertyName("program_date_cancelled")
    public Long getDateCancelled(){
        return cancelled_date == null ? null : cancelled_date.getTime();
    }

    @PropertyName("program_date_cancelled")
    public void setDateCancelled(Long date){
        this.cancelled_date = date == null ? null : new Date(date);
    }

    @Exclude
    public Date getFinished_date() {
        return finished_date;
    }

    public void setFinished_date(Date program_date_finished) {
        this.finished_date = program_date_finished;
    }

    @PropertyName("program_date_finished")
    public Long getDateFinished(){
        return finished_date == null ? null : finished_date.getTime();
    }

    @PropertyName("program_date_finished")
    public void setDateFinished(Long date){
        this.finished_date = date == null ? null : new Date(date);
    }

    @PropertyName("program_description")
    public String getDescription() {
        return description;
    }

    @PropertyName("program_description")
    public void setDescription(String description) {
        this.description = description;
    }

    @PropertyName("program_title")
    public String getTitle() {
        return title;
    }

    @PropertyName("program_title")
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stored as program_type_id, so the Java name type and the stored key differ.
     */
    @PropertyName("program_type_id")
    public String getType() {
        return type;
    }

    @PropertyName("program_type_id")
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the live list, so adding to it changes what will be written for this program.
     */
    @PropertyName("program_unlocked_exercises")
    public List<String> getUnlocked_exercises() {
        return unlocked_exercises;
    }

    @PropertyName("program_unlocked_exercises")
    public void setUnlocked_exercises(List<String> unlocked_exercises) {
        this.unlocked_exercises = unlocked_exercises;
    }

    @PropertyName("program_image")
    public String getImage() {
        return image;
    }

    @PropertyName("program_image")
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Gender-specific videos: one reference for male users and one for female users, each under
     * its own key.
     */
    @PropertyName("program_video_male")
    public String getVideo_male() {
        return video_male;
    }

    @PropertyName("program_video_male")
    public void setVideo_male(String video_male) {
        this.video_male = video_male;
    }

    @PropertyName("program_video_female")
    public String getVideo_female() {
        return video_female;
    }

    @PropertyName("program_video_female")
    public void setVideo_female(String video_female) {
        this.video_female = video_female;
    }

    @PropertyName("program_level")
    public int getLevel() {
        return level;
    }

    @PropertyName("program_level")
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * sessionsCount and currentSession are independent stored ints; this class does not relate one
     * to the other.
     */
    @PropertyName("program_sessions_count")
    public int getSessionsCount() {
        return sessionsCount;
    }

    @PropertyName("program_sessions_count")
    public void setSessionsCount(int sessionsCount) {
        this.sessionsCount = sessionsCount;
    }

    @PropertyName("program_current_session")
    public int getCurrentSession() {
        return currentSession;
    }

    @PropertyName("program_current_session")
    public void setCurrentSession(int currentSession) {
        this.currentSession = currentSession;
    }

    @PropertyName("program_template_key")
    public String getTemplate_key() {
        return template_key;
    }

    @PropertyName("program_template_key")
    public void setTemplate_key(String template_key) {
        this.template_key = template_key;
    }

    @Exclude
    public String getLevelString(){
        // Maps the level to a French label: 1 gives "facile", 2 gives "moyen" and 3 gives
        // "difficile"; any other value, including the default 0 of an unset level, gives "non
        // renseigné".
        String levelTxt = "";
        switch (level){
            case 1:
                levelTxt = "facile";
                break;
            case 2:
                levelTxt = "moyen";
                break;
            case 3:
                levelTxt = "difficile";
                break;
            default:
                levelTxt = "non renseigné";
                break;
        }
        return levelTxt;
    }
}
