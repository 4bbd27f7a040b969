package galmemex.voozik.model;

import org.springframework.web.socket.WebSocketSession;

//model class
public class VUser {

    //name of the user
    private String name;

    //socket session
    private WebSocketSession session;

    //room in which it is connected
    private VRoom room;

    //GET method
    public String getName() { return name; }
    public WebSocketSession getSession() { return session; }
    /**
     * Null until setRoom is called. VRoom also lists its users, so the two objects refer back to
     * each other.
     */
    public VRoom getRoom() { return room; }

    //SET method
    public void setName(String name) { this.name = name; }
    public void setSession(WebSocketSession session) { this.session = session; }
    public void setRoom(VRoom room) { this.room = room; }
}
