/*
 * Declares the room operations a WebSocket session can trigger: logging in and out, creating,
 * joining and leaving a room, the admin's status, settings and kick actions, message relay and a
 * server summary. Each call identifies the caller only by its session, and every method may throw
 * InterruptedException or IOException.
 */
package galmemex.voozik.business;

import java.io.IOException;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public interface IRoomManager {

    public void login(WebSocketSession session, String username) throws InterruptedException, IOException;
    public void leave(WebSocketSession session) throws InterruptedException, IOException;
    public void createRoom(WebSocketSession session) throws InterruptedException, IOException;
    public void connectRoom(WebSocketSession session, String roomCode) throws InterruptedException, IOException;
    public void leaveRoom(WebSocketSession session) throws InterruptedException, IOException;
    /**
     * The whole TextMessage is passed in, and the implementation parses its JSON payload itself.
     */
    public void setRoomStatus(WebSocketSession session, TextMessage message) throws InterruptedException, IOException;
    public void setRoomSettings(WebSocketSession session, TextMessage message) throws InterruptedException, IOException;
    public void forwardRoomMessage(WebSocketSession session, TextMessage message) throws InterruptedException, IOException;
    public void kickUser(WebSocketSession session, String username) throws InterruptedException, IOException;
    public void sendServerInfos(WebSocketSession session) throws InterruptedException, IOException;

}
