package galmemex.voozik.model;

import java.util.List;

import org.json.JSONObject;

//model class
public class VRoom {

    //Room code
    private String code;

    //Room name
    private String name;

    //escape stuff ( careful )
    private boolean isPublic;

    //Current user votes and commands
    private JSONObject roomStatus;

    /* "status": {
				    	"votes" : {
				    		"skip": true,
				    		"save": false
				    	},
				    	"userCommands" : {
				    		"skip": "John",
				    		"save": ""
				    	}
				    }*/

    //cuurent setting
    private JSONObject roomSettings;

    /* {settings: {
                        voteEndCondition: 0.5,
                             admin: "aaaa",
                     }
                 }*/

    //Admin
    private VUser admin;

    //user array
    private List<VUser> users;

    //GET method (json reply one)
    public String getCode() { return code; }
    public String getName() { return name; }
    /**
     * Under JavaBeans naming, isPublic and setPublic expose a property called "public", not
     * "isPublic".
     */
    public boolean isPublic() { return isPublic; }
    /**
     * Status and settings are mutable JSONObjects handed out directly, so a change through a
     * getter updates the room in place.
     */
    public JSONObject getRoomStatus() { return roomStatus; }
    public JSONObject getRoomSettings() { return roomSettings; }
    public VUser getAdmin() { return admin; }
    /**
     * Returns the stored list itself, so adding or removing through it changes this room's
     * membership.
     */
    public List<VUser> getUsers() { return users; }

    //SET method (json reply one)
    public void setCode(String code) { this.code = code; }
    public void setName(String name) { this.name = name; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
    public void setRoomStatus(JSONObject roomStatus) { this.roomStatus = roomStatus; }
    public void setRoomSettings(JSONObject roomSettings) { this.roomSettings = roomSettings; }
    public void setAdmin(VUser admin) { this.admin = admin; }
    public void setUsers(List<VUser> users) { this.users = users; }
}
