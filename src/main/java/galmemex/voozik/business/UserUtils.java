/*
 * Lookup and guard helpers for RoomManager. On failure each helper sends an error to the session
 * itself and returns null or false, so callers only need to return.
 */
package galmemex.voozik.business;

import galmemex.voozik.model.VRoom;
import galmemex.voozik.model.VUser;

import java.util.List;

import org.springframework.web.socket.WebSocketSession;

public class UserUtils {
    public static VUser getUser(WebSocketSession session, List<VUser> users) {
        var ouser = users.stream().filter(user -> user.getSession().equals(session)).findFirst();
        if (ouser.isEmpty()) {
            SocketUtils.sendMessage(session, "error", "need login");
            return null;
        }
        return ouser.get();
    }

    public static VRoom getRoom(WebSocketSession session, VUser user) {
        if (user.getRoom() == null) {
            SocketUtils.sendMessage(session, "error", "no room");
            return null;
        }
        return user.getRoom();
    }

    /**
     * Expects the user to be in a room, so call it only after getRoom has returned non-null.
     * Equality with the room's admin decides the answer.
     */
    public static boolean checkIsAdmin(WebSocketSession session, VUser user) {
        if (!user.getRoom().getAdmin().equals(user)) {
            SocketUtils.sendMessage(session, "error", "not admin");
            return false;
        }
        return true;
    }
}
