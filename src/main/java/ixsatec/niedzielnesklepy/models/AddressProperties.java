/*
 * Mutable bean for one stored point: each private field has a plain getter and setter, and
 * AddressDB hands back lists of these objects. Coordinates are primitive doubles, so a point that
 * was never given a position reads back as 0.0, 0.0 rather than null. The boxed counters and the
 * distance are what let other code tell an unknown value from zero.
 */
package ixsatec.niedzielnesklepy.models;

/**
 * One shop, station or pharmacy as stored in AddressDB and shown in the lists and on the map.
 * Likes, dislikes and distance stay null until they are known.
 */
public class AddressProperties {

    /**
     * Row key. AddressDBTest takes it from a fetched object to update that row, and passes it as
     * text to deleteAddress.
     */
    private long ID;
    private String cityName;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * Kind of point, compared as text; the shown tests use SKLEP and STACJA.
     */
    private String type;
    private String strName;
    private String strNumber;
    private String openTime;
    /**
     * Held as text even when it holds only digits, as in the test value "7".
     */
    private String userID;
    private Integer likes;
    private Integer dislikes;
    /**
     * Set only once a position is known. MainActivityTest expects points whose distance stays null
     * to sort after every measured one.
     */
    private Float distance;
    private String markerID;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public String getStrNumber() {
        return strNumber;
    }

    public void setStrNumber(String strNumber) {
        this.strNumber = strNumber;
    }

    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public void setDislikes(Integer dislikes) {
        this.dislikes = dislikes;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public void setMarkerID(String markerID) {
        this.markerID = markerID;
    }
}
