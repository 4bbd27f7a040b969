/*
 * Keeps the shared user and room lists in the injected Server and applies each session command to
 * them, answering through SocketUtils. A session must log in first. Every later command looks the
 * caller up by session and returns once UserUtils has sent an error for an unknown user, a user
 * without a room or a non-admin. A room's admin creates it and drives its state: status and
 * settings go from the admin to the members, while member messages go only to the admin.
 * Membership changes rebuild the users array inside the room status and send it to the members and
 * the admin.
 */
package galmemex.voozik.business;

import galmemex.voozik.model.Server;
import galmemex.voozik.model.ServerStatus;
import galmemex.voozik.model.VRoom;
import galmemex.voozik.model.VUser;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
public class RoomManager implements IRoomManager {

    /**
     * Shared by all sessions; every method here reads or changes its users and rooms lists.
     */
    @Autowired
    Server server;

    @Override
    public void login(WebSocketSession session, String username) throws InterruptedException, IOException {
        if (username == null) {
            SocketUtils.sendMessage(session, "error", "bad command command");
            return;
        }

        // A session may log in only once, and names must be unique. Either clash answers login
        // false and changes nothing.
        var loggedSession = server.users.stream().anyMatch(user -> user.getSession().equals(session));
        if (loggedSession) {
            SocketUtils.sendMessage(session, "login", "false");
            return;
        }

        var loggedUsername = server.users.stream().anyMatch(user -> user.getName().equals(username));
        if (loggedUsername) {
            SocketUtils.sendMessage(session, "login", "false");
            return;
        }

        var user = new VUser();
        user.setName(username);
        user.setSession(session);
        // The user is registered before the login reply and the server summary, so the summary's
        // user count already includes this user.
        server.users.add(user);
        SocketUtils.sendMessage(session, "login", "true");
        sendServerInfos(session);

        System.err.println("[ROOM] Logged " + username);
    }

    @Override
    public void leave(WebSocketSession session) throws InterruptedException, IOException {
        // A user who is still in a room is taken out through leaveRoom first, which also closes
        // the room if that user was its admin.
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        if (user.getRoom() != null)
            leaveRoom(session);
        server.users.remove(user);
        // After that, any room whose member list still holds the user drops it as well.
        Optional<VRoom> oroom = server.rooms.stream().filter(room -> room.getUsers().contains(user)).findFirst();
        if (oroom.isPresent()) {
            oroom.get().getUsers().remove(user);
        }
    }

    @Override
    public void createRoom(WebSocketSession session) throws InterruptedException, IOException {
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        if (user.getRoom() != null) {
            SocketUtils.sendMessage(session, "error", "no already in room");
            return;
        }
        Random random = new SecureRandom();
        // nextInt(9999) yields 0 to 9998, so codes run from 0000 to 9998. For example, 42 becomes
        // 0042 after the padding loop.
        String roomCode = Integer.toString(random.nextInt(9999));
        // Left-pad the code with zeros to four digits
        while (roomCode.length() < 4)
            roomCode = "0" + roomCode;
        VRoom room = new VRoom();
        // The creator becomes admin but is not put into the new, empty member list. Broadcasts
        // therefore reach only members, and the admin is sent its own copies.
        room.setAdmin(user);
        room.setCode(roomCode);
        // New rooms start private, and sendServerInfos lists only the codes of public rooms.
        room.setPublic(false);
        room.setRoomStatus(new JSONObject());
        room.setRoomSettings(new JSONObject());
        room.setUsers(new CopyOnWriteArrayList<VUser>());
        server.rooms.add(room);
        user.setRoom(room);
        SocketUtils.sendMessage(session, "roomCreate", roomCode);
        System.err.println("[ROOM] Created room " + roomCode + " by " + user.getName());
    }

    @Override
    public void connectRoom(WebSocketSession session, String actionRoomCode) throws InterruptedException, IOException {
        if (actionRoomCode == null) {
            SocketUtils.sendMessage(session, "error", "bad command command");
            return;
        }
        // Rooms are matched by their exact code string, so 42 does not match 0042.
        Optional<VRoom> oroom = server.rooms.stream().filter(room -> room.getCode().equals(actionRoomCode)).findFirst();
        if (oroom.isEmpty()) {
            SocketUtils.sendMessage(session, "error", "no room");
            return;
        }
        VRoom room = oroom.get();
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        // The room and its member list are updated before the status is rebuilt, so the joining
        // user's name is already in the users array.
        user.setRoom(room);
        room.getUsers().add(user);
        ArrayList<String> usersName = new ArrayList<String>();
        room.getUsers().forEach(userL -> {
            usersName.add(userL.getName());
        });
        var roomStatus = room.getRoomStatus();
        roomStatus.put("users", usersName);
        room.setRoomStatus(roomStatus);
        // Only the joiner gets the confirmation and the current settings. The refreshed status
        // then goes to every member, the joiner included, and separately to the admin.
        SocketUtils.sendMessage(session, "roomConnect", "true");
        SocketUtils.forwardMessage(session, "roomSettings", room.getRoomSettings());
        SocketUtils.broadcast(room, "roomStatus", room.getRoomStatus());
        SocketUtils.forwardMessage(room.getAdmin().getSession(), "roomStatus", room.getRoomStatus());
        System.err.println(
                "[ROOM] Connection to room " + actionRoomCode + " (" + room.getAdmin().getName() + ") by " + user.getName());
    }

    @Override
    public void leaveRoom(WebSocketSession session) throws InterruptedException, IOException {
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        var room = UserUtils.getRoom(session, user);
        if (null == room)
            return;
        // The user is removed from the list before the admin check, so a closing room notifies
        // only the remaining members.
        room.getUsers().remove(user);
        user.setRoom(null);
        // the admin is the room's player: without it the room closes and its members are sent out
        if (room.getAdmin().equals(user)) {
            server.rooms.remove(room);
            room.getUsers().forEach(userL -> {
                userL.setRoom(null);
                SocketUtils.sendMessage(userL.getSession(), "roomUserKick", "true");
            });
            return;
        }
        // For an ordinary member, the users array is rebuilt from the members who remain and sent
        // to them and to the admin.
        ArrayList<String> usersName = new ArrayList<String>();
        room.getUsers().forEach(userL -> {
            usersName.add(userL.getName());
        });
        var roomStatus = room.getRoomStatus();
        roomStatus.put("users", usersName);
        room.setRoomStatus(roomStatus);
        SocketUtils.broadcast(room, "roomStatus", room.getRoomStatus());
        SocketUtils.forwardMessage(room.getAdmin().getSession(), "roomStatus", room.getRoomStatus());
    }

    @Override
    public void setRoomStatus(WebSocketSession session, TextMessage message)
            throws InterruptedException, IOException {
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        var room = UserUtils.getRoom(session, user);
        if (null == room)
            return;
        // Only the admin may replace the status. The room check must run first because
        // checkIsAdmin reads the user's room.
        if (!UserUtils.checkIsAdmin(session, user))
            return;
        String payload = message.getPayload();
        var jsonObject = new JSONObject(payload);
        ArrayList<String> usersName = new ArrayList<String>();
        room.getUsers().forEach(userL -> {
            usersName.add(userL.getName());
        });
        // The client's message object becomes the whole new status, but its users entry is always
        // overwritten with the server's member names. Any users list the client sent is replaced.
        var roomStatus = (JSONObject) jsonObject.get("message");
        roomStatus.put("users", usersName);
        room.setRoomStatus(roomStatus);

        SocketUtils.broadcast(room, "roomStatus", room.getRoomStatus());
        // The caller has passed the admin check, so this sends the admin the same status the
        // members receive.
        SocketUtils.forwardMessage(session, "roomStatus", room.getRoomStatus());
    }

    @Override
    public void setRoomSettings(WebSocketSession session, TextMessage message)
            throws InterruptedException, IOException {
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        var room = UserUtils.getRoom(session, user);
        if (null == room)
            return;
        if (!UserUtils.checkIsAdmin(session, user))
            return;
        var payload = message.getPayload();
        var jsonObject = new JSONObject(payload);
        // Settings are replaced as a whole and sent to the members. Later joiners receive them
        // from connectRoom.
        room.setRoomSettings((JSONObject) jsonObject.get("message"));
        SocketUtils.broadcast(room, "roomSettings", room.getRoomSettings());
    }

    @Override
    public void forwardRoomMessage(WebSocketSession session, TextMessage message)
            throws InterruptedException, IOException {
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        var room = UserUtils.getRoom(session, user);
        if (null == room)
            return;
        var payload = message.getPayload();
        var jsonObject = new JSONObject(payload);
        // The client chooses the outgoing type, and the message field must be a JSON object or the
        // cast throws.
        var type = (String) jsonObject.get("type");
        var data = (JSONObject) jsonObject.get("message");
        // The relay direction depends on the sender: the admin's messages go to every member,
        // while a member's go only to the admin's session.
        if (room.getAdmin().equals(user))
            SocketUtils.broadcast(room, type, data);
        else
            SocketUtils.forwardMessage(room.getAdmin().getSession(), type, data);
    }

    @Override
    public void kickUser(WebSocketSession session, String username) throws InterruptedException, IOException {
        var user = UserUtils.getUser(session, server.users);
        if (null == user)
            return;
        var room = UserUtils.getRoom(session, user);
        if (null == room)
            return;
        if (!UserUtils.checkIsAdmin(session, user))
            return;
        // An empty name is rejected with an error, and a name that matches no member is ignored
        // without any reply.
        if (username.isEmpty()) {
            SocketUtils.sendMessage(session, "error", "bad command command");
            return;
        }
        Optional<VUser> ouserToKick = room.getUsers().stream()
                .filter(userL -> userL.getName().equals(username)).findFirst();
        if (ouserToKick.isPresent()) {
            VUser userToKick = ouserToKick.get();
            room.getUsers().remove(userToKick);
            userToKick.setRoom(null);
            // The users array is rebuilt after the removal. The kicked user is sent roomUserKick
            // and no longer appears in the status sent to the others and the admin.
            room.getRoomStatus().put("users", room.getUsers().stream().map(VUser::getName).toList());
            SocketUtils.sendMessage(userToKick.getSession(), "roomUserKick", "true");
            SocketUtils.broadcast(room, "roomStatus", room.getRoomStatus());
            SocketUtils.forwardMessage(session, "roomStatus", room.getRoomStatus());
        }
    }

    @Override
    public void sendServerInfos(WebSocketSession session) throws InterruptedException, IOException {
        // The counts cover every room and every logged-in user, but only public rooms add their
        // codes. JSONObject turns the status bean into JSON through its getters.
        var status = new ServerStatus();
        status.setRoomCount(server.rooms.size());
        status.setUserCount(server.users.size());
        status.setRooms(new ArrayList<String>());
        server.rooms.forEach(room -> {
            if (room.isPublic()) {
                status.getRooms().add(room.getCode());
            }
        });
        SocketUtils.forwardMessage(session, "serverInfos", new JSONObject(status));
    }
}
