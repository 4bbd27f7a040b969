package galmemex.voozik.model;

import java.io.Serializable;
import java.util.List;

/**
 * Server status Model object
 * Server info used to return an Object to the api
 * It will be serialized by spring
 *  {"userCount":1, "roomCount":1, "rooms":["aaaa"]}
 */
public class ServerStatus implements Serializable {

    /**
     * user count
     */
    int userCount;

    /**
     * room count
     */
    int roomCount;

    /**
     * array of room code
     */
    List<String> rooms;

    /**
     * Keep this at 1L while the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 1L;


    //GETTER
    public int getUserCount() { return userCount;}
    public int getRoomCount() {return roomCount;}
    /**
     * Null until setRooms is called. The list is returned as stored, so it is not a copy.
     */
    public List<String> getRooms() {return rooms;}

    //SETTER
    public void setUserCount(int userCount) { this.userCount = userCount;}
    public void setRoomCount(int roomCount) {this.roomCount = roomCount;}
    public void setRooms(List<String> rooms) {this.rooms = rooms;}
}
