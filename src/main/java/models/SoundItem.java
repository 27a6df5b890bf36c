/*
 * Mutable holder for one sound: its id, picture, source, text fields, counters and a cr flag.
 * Every field except the id is filled through setters.
 */
package models;

/**
 * One sound of a list, as the server sends it (AppHelper.makeSound) and as SettingsStore keeps it.
 */
public class SoundItem {
    /**
     * Time, size and date are kept as strings exactly as set, so any format or unit is up to the
     * caller.
     */
    private String soundId, soundPic, soundSrc, soundDescription, soundTime, soundSize, soundTitle, soundDate, soundSummary;
    /**
     * Visits, likes and shares are 0 when never set.
     */
    private int soundVisits, soundLike, soundShares;
    /**
     * Defaults to false; it is read through isCR and written through setCR.
     */
    private boolean cr;

    /**
     * The id is given only here, since the class has no setter for it; the other strings stay null
     * until set.
     */
    public SoundItem(String id) {
        this.soundId = id;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getSoundPic() {
        return soundPic;
    }

    public void setSoundPic(String soundPic) {
        this.soundPic = soundPic;
    }

    public String getSoundSrc() {
        return soundSrc;
    }

    public void setSoundSrc(String soundSrc) {
        this.soundSrc = soundSrc;
    }

    public String getSoundDescription() {
        return soundDescription;
    }

    public void setSoundDescription(String soundDescription) {
        this.soundDescription = soundDescription;
    }

    public String getSoundTime() {
        return soundTime;
    }

    public void setSoundTime(String soundTime) {
        this.soundTime = soundTime;
    }

    public String getSoundSize() {
        return soundSize;
    }

    public void setSoundSize(String soundSize) {
        this.soundSize = soundSize;
    }

    public String getSoundTitle() {
        return soundTitle;
    }

    public void setSoundTitle(String soundTitle) {
        this.soundTitle = soundTitle;
    }

    public String getSoundDate() {
        return soundDate;
    }

    public void setSoundDate(String soundDate) {
        this.soundDate = soundDate;
    }

    /**
     * The summary is written here but has no getter in this class.
     */
    public void setSoundSummary(String soundSummary) {
        this.soundSummary = soundSummary;
    }

    public int getSoundVisits() {
        return soundVisits;
    }

    public void setSoundVisits(int soundVisits) {
        this.soundVisits = soundVisits;
    }

    public int getSoundLike() {
        return soundLike;
    }

    public void setSoundLike(int soundLike) {
        this.soundLike = soundLike;
    }

    public int getSoundShares() {
        return soundShares;
    }

    public void setSoundShares(int soundShares) {
        this.soundShares = soundShares;
    }

    public boolean isCR() {
        return cr;
    }

    public void setCR(boolean CR) {
        this.cr = CR;
    }
}
