/*
 * Holds the data for a circular area given by a latitude, a longitude and a radius, tied to a
 * survey id, along with the state used to track entering, triggering and timers. The setters for
 * timer type and trigger event reduce any input to a fixed set of values or the empty string.
 * hasTimers depends on that reduced form. getAsLocation turns the centre into an Android Location
 * for distance checks.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;

import java.util.Date;

public class GeoFence {

    private double latitude;
    private double longitude;
    private int radius;
    private String surveyId;
    private int geoFenceId;
    private String name;
    private String triggerMessage;
    private Date startPublish;
    private Date stopPublish;
    private boolean triggered;
    /**
     * These are the only non-empty values that setTriggerEvent keeps.
     */
    public static final String TRIGGER_EVENT_ENTRY = "entry";
    public static final String TRIGGER_EVENT_EXIT = "exit";
    private String timerType; // can be "regular", "dwell" or nothing at all
    private long timerTime; // contains amount of time
    private String triggerEvent; // can be "entry", "exit" or nothing at all
    private long timerStart;
    private long entryTime;
    private boolean entered;
    private boolean diaryTriggered;
    private String triggerLocation;

    private String surveyName;

    private static final String TAG = "GeoFence";

    /**
     * Leaves timerType and triggerEvent null. hasTimers needs setTimerType and setTriggerEvent to
     * have been called first.
     */
    public GeoFence () { }

    /**
     * Sets only position, radius and survey id. Timer and trigger fields keep their defaults:
     * nulls, zeros and false.
     */
    public GeoFence (double latitude, double longitude, int radius, String survey_id) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.surveyId = survey_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTriggerMessage() {
        return triggerMessage;
    }

    public void setTriggerMessage(String trigger_message) {
        this.triggerMessage = trigger_message;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public boolean hasTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public Date getStartPublish() {
        return startPublish;
    }

    public void setStartPublish(Date startPublish) {
        this.startPublish = startPublish;
    }

    public Date getStopPublish() {
        return stopPublish;
    }

    public void setStopPublish(Date stopPublish) {
        this.stopPublish = stopPublish;
    }

    public String getTimerType() {
        return timerType;
    }

    public void setTimerType(String timerType) {
        // The comparison is case-sensitive, so "Dwell" is stored as "". The argument must not be
        // null, because equals is called on it.
        if (timerType.equals("dwell")) {
            this.timerType = "dwell";
        } else if (timerType.equals("regular")) {
            this.timerType = "regular";
        } else {
            this.timerType = "";
        }
    }

    public long getTimerTime() {
        return timerTime;
    }

    public void setTimerTime(long timerTime) {
        this.timerTime = timerTime;
    }

    public long getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(long entryTime) { this.entryTime = entryTime; }

    public boolean isEntered() {
        return entered;
    }

    public void setEntered(boolean entered) {
        this.entered = entered;
    }

    public int getGeoFenceId() {
        return geoFenceId;
    }

    public void setGeoFenceId(int geoFenceId) {
        this.geoFenceId = geoFenceId;
    }

    public String getTriggerEvent() {
        return triggerEvent;
    }

    public String getSurveyName() {
        return surveyName;
    }

    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }

    public void setTriggerEvent(String triggerEvent) {
        // Same normalization as setTimerType. Anything other than exactly "exit" or "entry", for
        // example "Entry", becomes "".
        if (triggerEvent.equals("exit")) {
            this.triggerEvent = "exit";
        } else if (triggerEvent.equals("entry")) {
            this.triggerEvent = "entry";
        } else {
            this.triggerEvent = "";
        }
    }

    public long getTimerStart() {
        return timerStart;
    }

    public void setTimerStart(long timer_start) {
        this.timerStart = timer_start;
    }

    public Location getAsLocation() {
        // The provider name is empty and only latitude and longitude are set. The result can be
        // used with Location.distanceTo, which returns meters.
        Location this_location = new Location("");
        this_location.setLatitude(latitude);
        this_location.setLongitude(longitude);
        return this_location;
    }

    public boolean hasTimers() {
        // All three parts are required. For example, type "dwell" with event "entry" and a timer
        // time of 0 gives false, and so does an unrecognized type stored as "".
        return !timerType.equals("") && !triggerEvent.equals("") && timerTime != 0;
    }

    public boolean isDiaryTriggered() {
        return diaryTriggered;
    }

    public void setDiaryTriggered(boolean diary_triggered) {
        this.diaryTriggered = diary_triggered;
    }

    public String getTriggerLocation() {
        return triggerLocation;
    }

    public void setTriggerLocation(String triggerLocation) {
        this.triggerLocation = triggerLocation;
    }

    @Override
    public String toString() {
        // Values are wrapped in quotes, so a timer type or trigger event that was set to the empty
        // string shows as ''.
        return "Geo-fence:" +
                "\nSurvey id: '" + surveyId + "' " +
                "\nGeo-fence id: '" + geoFenceId + "' " +
                "\nGeo-fence name: '" + name + "' " +
                "\nGeo-fence description: '" + triggerMessage + "' " +
                "\nLatitude: '" + latitude + "' " +
                "\nLongitude: '" + longitude + "' " +
                "\nRadius: '" + radius + "' " +
                "\nTriggered: '" + triggered + "' " +
                "\nTimer type: '" + timerType + "' " +
                "\nTimer time: '" + timerTime + "' " +
                "\nTrigger event: '" + triggerEvent + "' " +
                "\nTimer start: '" + timerStart + "' " +
                "\nEntry time: '" + entryTime + "' " +
                "\nEntered: '" + entered + "' " +
                "\nDiary triggered: '" + diaryTriggered + "'";
    }
}
