/*
 * Firebase-mapped user profile that keeps convenient Java types in memory and converts them to
 * their stored forms: gender and smoking as ints, and the birthday as epoch milliseconds. Excluded
 * getters expose the in-memory values, plus display strings for weight, height and birthday that
 * follow French conventions.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@IgnoreExtraProperties
public class Profile {
    private boolean male;
    private Date birthday;
    private boolean smoker;
    private int weight;
    private int size;
    private int sportFrequency;
    private String nickname;
    private String email;

    @Exclude
    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    /**
     * Male is written as 0 and female as 1.
     */
    @PropertyName("user_gender")
    public int getGender() {
        return male ? 0 : 1;
    }

    @PropertyName("user_gender")
    public void setGender(int gender) {
        // Any stored value other than 0, such as 1 or 2, reads back as not male.
        this.male = gender == 0 ? true : false;
    }

    @Exclude
    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    @PropertyName("user_birthday")
    public Long getBirthdayTimestamp(){
        return birthday == null ? null : birthday.getTime();
    }

    /**
     * Overload of setBirthday that takes the stored milliseconds; a null value clears the
     * birthday.
     */
    @PropertyName("user_birthday")
    public void setBirthday(Long birthday){
        this.birthday = birthday == null ? null : new Date(birthday);
    }

    @Exclude
    public String getBirthdayString() {
        // Empty string when no birthday is set; otherwise day/month/year, e.g. "05/03/1990".
        String date = "";
        if (birthday != null) {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
            date = df.format(birthday);
        }
        return date;
    }

    @Exclude
    public boolean isSmoker() {
        return smoker;
    }

    public void setSmoker(boolean smoker) {
        this.smoker = smoker;
    }

    /**
     * 0 => non smoker
     * 1 => smoker
     */
    @PropertyName("user_does_smoke")
    public int getUserDoesSmoke() {
        return smoker ? 1 : 0;
    }

    @PropertyName("user_does_smoke")
    public void setUserDoesSmoke(int userDoesSmoke) {
        // Only exactly 1 counts as a smoker; 0 or any other value reads as a non-smoker.
        smoker = userDoesSmoke == 1 ? true : false;
    }

    @PropertyName("user_weight")
    public int getWeight() {
        return weight;
    }

    @PropertyName("user_weight")
    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Exclude
    public String getWeightString() {
        // E.g. a weight of 70 gives "70 kg"; no unit conversion is done.
        return weight + " kg";
    }

    @PropertyName("user_height")
    public int getSize() {
        return size;
    }

    @PropertyName("user_height")
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Height is in centimetres. 175 becomes "1m75", and 105 becomes "1m05": the centimetres are
     * zero-padded to two digits.
     */
    @Exclude
    public String getSizeString() {
        // Integer division splits off the whole metres; a size of 0 gives "0m00".
        int meters = size / 100;
        int cm = size - (meters * 100);
        return meters + "m" + String.format(Locale.FRANCE, "%02d", cm);
    }

    @PropertyName("user_sport_frequency")
    public int getSportFrequency() {
        return sportFrequency;
    }

    @PropertyName("user_sport_frequency")
    public void setSportFrequency(int sportFrequency) {
        this.sportFrequency = sportFrequency;
    }

    @PropertyName("user_pseudo")
    public String getNickname() {
        return nickname;
    }

    @PropertyName("user_pseudo")
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @PropertyName("user_email")
    public String getEmail() {
        return email;
    }

    @PropertyName("user_email")
    public void setEmail(String email) {
        this.email = email;
    }
}
