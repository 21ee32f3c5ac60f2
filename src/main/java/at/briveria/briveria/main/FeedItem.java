package at.briveria.briveria.main;

import java.io.Serializable;

/**
 * Serializable so a whole item can travel as an Intent extra; NewsFragment passes it to
 * DetailsActivity under "item". Every field is a primitive or a String, so default serialization
 * covers all of them.
 */
public class FeedItem implements Serializable {


    /**
     * The news feed parser sets only fbuid, firstname, lastname, seats, arrival, departure and
     * datestring; every other field keeps 0 or null on items built there.
     */
    private long fbuid; // id received from JSONArray
    private String firstname; // firstname
    private String lastname; // lastname
    private int seats; // seats
    private String arrival;
    private String departure;
    /**
     * Holds the display form "dd.MM.yyyy, HH:mm" produced by NewsFragment, not the raw takeoff
     * value from the server.
     */
    private String datestring;
    /**
     * Not filled from the news feed; that screen sends the ride id as a separate "rideid" extra
     * instead.
     */
    private int rideid;
    private long oFbuid; // fbuid des gegenpartes
    private String otherName; // den namen des gegenparts
    private int actionType; // FLAGS für die verschiedenen icon für den status
    private int seen; // neue benachrichtigung, bereits gesehen flag 0/1
    private int badge; // für das interface die anzahl der bezogenen neuen benachrichtigungen
    private String notiftext;
    private int notifId;
    private int decMade; // flag ob bereits annahme oder ablehnung
    private int role;

    public long getFbuid() { return fbuid; }
    public void setFbuid(long fbuid) { this.fbuid = fbuid; }

    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }

    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }

    public int getSeats() { return seats; }
    public void setSeats(int seats) { this.seats = seats; }

    public String getDeparture() { return departure; }
    public void setDeparture(String departure) { this.departure = departure; }

    public String getArrival() { return arrival; }
    public void setArrival(String arrival) { this.arrival = arrival;}

    public String getDatestring() {
        return datestring;
    }
    public void setDatestring(String datestring) {
        this.datestring = datestring;
    }

    public int getRideid() {
        return rideid;
    }
    public void setRideid(int rideid) {
        this.rideid = rideid;
    }

    public String getNotiftext() {
        return notiftext;
    }
    public void setNotiftext(String notiftext) {
        this.notiftext = notiftext;
    }

    public int getNotifid() {
        return notifId;
    }
    public void setNotifid(int notifId) {
        this.notifId = notifId;
    }

    public int getActiontype() {
        return actionType;
    }
    public void setActiontype(int actiontype) {
        this.actionType = actiontype;
    }

    public long getOtherFbuid() {
        return oFbuid;
    }
    public void setOtherFbuid(long oFbuid) {
        this.oFbuid = oFbuid;
    }

    public int getSeen() { return seen; }
    public void setSeen(int seen) { this.seen = seen; }

    public int getBadge() { return badge; }
    public void setBadge(int badge) { this.badge = badge; }

    public int getDecmade() { return decMade; }
    public void setDecmade(int decMade) { this.decMade = decMade; }

    public int getRole() { return role; }
    public void setRole(int role) { this.role = role; }

    public String getOtherName() { return otherName; }
    public void setOtherName(String oName) { this.otherName = oName; }


}
