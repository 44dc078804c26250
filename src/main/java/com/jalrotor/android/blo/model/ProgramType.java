/*
 * Firebase-mapped program category, holding a title, a description, an image, creation and closing
 * dates and a list of levels, all stored under keys prefixed with program_type_. Dates are held as
 * Date objects and written as epoch milliseconds through annotated Long accessors. The key is
 * excluded from storage and is set separately.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@IgnoreExtraProperties
public class ProgramType {

    private String key;
    private Date created_date;
    private Date closed_date;
    private String description;
    private String title;
    private String image;
    /**
     * Starts empty so that a type not yet read has a non-null list; setLevels replaces the
     * reference with the list it is given.
     */
    private List<Integer> levels = new ArrayList<Integer>();


    @Exclude
    public String getKey() {
        return key;
    }

    /**
     * Excluded from storage, so after a read it stays null until this method is called.
     */
    public void setKey(String program_key) {
        this.key = program_key;
    }

    @Exclude
    public Date getClosed_date() {
        return closed_date;
    }

    public void setClosed_date(Date program_date_closed) {
        this.closed_date = program_date_closed;
    }

    /**
     * A null closing date is written as null; a set one, e.g. 1000 ms after the epoch, is written
     * as 1000.
     */
    @PropertyName("program_type_date_closed")
    public Long getDateClosed(){
        return closed_date == null ? null : closed_date.getTime();
    }

    @PropertyName("program_type_date_closed")
    public void setDateClosed(Long date){
        this.closed_date = date == null ? null : new Date(date);
    }

    @Exclude
    public Date getCreated_date() {
        return created_date;
    }

    public void setCreated_date(Date program_date_creation) {
        this.created_date = program_date_creation;
    }

    @PropertyName("program_type_date_creation")
    public Long getDateCreation(){
        return created_date == null ? null : created_date.getTime();
    }

    @PropertyName("program_type_date_creation")
    public void setDateCreation(Long date){
        // Reading a null timestamp clears the creation date rather than keeping an earlier value.
        this.created_date = date == null ? null : new Date(date);
    }

    @PropertyName("program_type_title")
    public String getTitle() {
        return title;
    }

    @PropertyName("program_type_title")
    public void setTitle(String program_title) {
        this.title = program_title;
    }

    @PropertyName("program_type_description")
    public String getDescription() {
        return description;
    }

    @PropertyName("program_type_description")
    public void setDescription(String program_description) {
        this.description = program_description;
    }

    @PropertyName("program_type_image")
    public String getImage() {
        return image;
    }

    @PropertyName("program_type_image")
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Returns the live list, so changes to it are included the next time this object is written.
     */
    @PropertyName("program_type_levels")
    public List<Integer> getLevels() {
        return levels;
    }

    @PropertyName("program_type_levels")
    public void setLevels(List<Integer> levels) {
        this.levels = levels;
    }

}
