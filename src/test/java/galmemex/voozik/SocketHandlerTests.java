/*
 * Starts the server on a random port and drives it over real WebSocket connections, covering
 * login, counts, rooms and their messages, and video search. Before the Spring context starts, a
 * separate Java process serving YouTube-style search is launched on a free port, and
 * youtube.api.url is pointed at it. Helpers read each client's replies strictly in arrival order
 * with a five-second limit, so a test must consume every reply it provokes. After each test, open
 * clients leave and close, so user counts start from zero.
 */
package galmemex.voozik;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * The server started on a random port, driven by real WebSocket clients
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SocketHandlerTests {

    @LocalServerPort
    int port;

    private final List<Client> clients = new ArrayList<Client>();

    static int youtubePort;
    static Process youtube;

    // the YouTube stand-in from stubs/youtube, started with this JVM's java on a free port
    @DynamicPropertySource
    static void startYouTube(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the system pick a free port, which is released at once so the child process
        // can bind it.
        try (var socket = new ServerSocket(0)) {
            youtubePort = socket.getLocalPort();
        }
        // java.home runs the child on this JDK, which launches the single .java file directly. The
        // path is relative to the working directory, and inheritIO puts the child's log in the
        // test output.
        youtube = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/youtube/YouTubeStub.java",
                Integer.toString(youtubePort)).inheritIO().start();
        registry.add("youtube.api.url", () -> "http://localhost:" + youtubePort + "/youtube/v3");
    }

    @AfterAll
    static void stopYouTube() {
        // The search test may already have stopped it; destroying a finished process does nothing.
        youtube.destroy();
    }

    /**
     * WebSocket client that queues every message the server sends it
     */
    class Client extends TextWebSocketHandler {
        /**
         * Blocking because messages arrive on the client's WebSocket thread while the test thread
         * polls.
         */
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
        private WebSocketSession session;

        @Override
        public void handleTextMessage(WebSocketSession session, TextMessage message) {
            received.add(new JSONObject(message.getPayload()));
        }

        /**
         * Fields are name/value pairs, so send("login", "name", "alice") sends
         * {"type":"login","name":"alice"}, and an odd count throws. Returning this lets a reply be
         * read in the same chain.
         */
        Client send(String type, String... fields) throws Exception {
            var json = new JSONObject().put("type", type);
            for (int i = 0; i < fields.length; i += 2)
                json.put(fields[i], fields[i + 1]);
            session.sendMessage(new TextMessage(json.toString()));
            return this;
        }

        Client sendMessage(String type, JSONObject message) throws Exception {
            session.sendMessage(new TextMessage(new JSONObject().put("type", type).put("message", message).toString()));
            return this;
        }

        // the "message" of the next reply, which must be of this type
        Object next(String type) throws Exception {
            // A null after five seconds fails as a missing reply. A reply of another type fails
            // and shows the whole reply, and nothing is skipped.
            var reply = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(reply, "no " + type + " reply");
            assertEquals(type, reply.getString("type"), reply.toString());
            return reply.get("message");
        }

        List<Object> nextUsers() throws Exception {
            return ((JSONObject) next("roomStatus")).getJSONArray("users").toList();
        }

        /**
         * Needs an empty queue, since the serverInfos answer must be the next message.
         */
        int userCount() throws Exception {
            return ((JSONObject) send("serverInfos").next("serverInfos")).getInt("userCount");
        }
    }

    Client connect() throws Exception {
        var client = new Client();
        // The client is recorded so closeClients can log it out.
        client.session = new StandardWebSocketClient().execute(client, "ws://localhost:" + port + "/socket")
                .get(5, TimeUnit.SECONDS);
        clients.add(client);
        return client;
    }

    Client login(String name) throws Exception {
        var client = connect().send("login", "name", name);
        assertEquals("true", client.next("login"));
        // A successful login is followed by serverInfos, which is consumed here so later reads
        // start clean.
        client.next("serverInfos");
        return client;
    }

    // the admin creates a room and the members join it, every reply read
    String room(Client admin, Client... members) throws Exception {
        var code = (String) admin.send("roomCreate").next("roomCreate");
        // Each join sends the joiner roomConnect and roomSettings, then a roomStatus to every
        // member joined so far (the joiner included) and to the admin. With members bob and carol:
        // bob gets roomConnect, roomSettings and roomStatus, and alice gets roomStatus; then carol
        // gets roomConnect and roomSettings, bob and carol get roomStatus, and alice gets
        // roomStatus.
        for (int i = 0; i < members.length; i++) {
            members[i].send("roomConnect", "code", code).next("roomConnect");
            members[i].next("roomSettings");
            for (int j = 0; j <= i; j++)
                members[j].next("roomStatus");
            admin.next("roomStatus");
        }
        return code;
    }

    // each client logged out before the next test counts users
    @AfterEach
    void closeClients() throws Exception {
        for (var client : clients) {
            // Open sessions leave, ask for serverInfos and drain replies until that answer
            // arrives, discarding whatever the test left unread; a timeout returns null and fails
            // here.
            if (client.session.isOpen()) {
                client.send("leave").send("serverInfos");
                while (!client.received.poll(5, TimeUnit.SECONDS).getString("type").equals("serverInfos"))
                    ;
            }
            client.session.close();
        }
    }

    @Test
    void loginRefusesTakenNameAndSendsServerInfos() throws Exception {
        var alice = connect().send("login", "name", "alice");
        assertEquals("true", alice.next("login"));
        // The count is 1 because the previous test's clients have logged out.
        assertEquals(1, ((JSONObject) alice.next("serverInfos")).getInt("userCount"));
        // A name in use is refused, and a logged-in client cannot log in again under another name.
        assertEquals("false", connect().send("login", "name", "alice").next("login"));
        assertEquals("false", alice.send("login", "name", "alice2").next("login"));
    }

    @Test
    void serverInfosCountsUsersAndRooms() throws Exception {
        var alice = login("alice");
        // Read first so that only the increase from alice's room is checked.
        var rooms = ((JSONObject) alice.send("serverInfos").next("serverInfos")).getInt("roomCount");
        room(alice);
        login("bob");
        var infos = (JSONObject) alice.send("serverInfos").next("serverInfos");
        assertEquals(2, infos.getInt("userCount"));
        assertEquals(rooms + 1, infos.getInt("roomCount"));
    }

    @Test
    void leaveAndClosingLogOut() throws Exception {
        var alice = login("alice");
        var bob = login("bob");
        var carol = login("carol");
        assertEquals(2, alice.send("leave").userCount());
        bob.session.close();
        // The server handles the close in its own time, so carol's count is polled until bob is
        // gone.
        await().atMost(5, TimeUnit.SECONDS).until(() -> carol.userCount() == 1);
        // many logins, then many room members and their admin closing, handled on the server's threads at once
        var crowd = new ArrayList<Client>();
        for (int i = 0; i < 50; i++)
            crowd.add(connect());
        // All logins go out before any reply is read, so the server handles them concurrently;
        // afterwards, fifty users plus carol make 51.
        for (int i = 0; i < crowd.size(); i++)
            crowd.get(i).send("login", "name", "user" + i);
        for (var client : crowd) {
            assertEquals("true", client.next("login"));
            client.next("serverInfos");
        }
        assertEquals(51, carol.userCount());
        var code = (String) crowd.get(0).send("roomCreate").next("roomCreate");
        // Joins are not awaited: every crowd connection then closes while joins may still be in
        // progress, and only carol should remain.
        for (var client : crowd.subList(1, crowd.size()))
            client.send("roomConnect", "code", code);
        for (var client : crowd)
            client.session.close();
        await().atMost(5, TimeUnit.SECONDS).until(() -> carol.userCount() == 1);
    }

    @Test
    void roomCreateGivesCodeOncePerAdminAfterLogin() throws Exception {
        assertEquals("need login", connect().send("roomCreate").next("error"));
        var alice = login("alice");
        assertTrue(((String) alice.send("roomCreate").next("roomCreate")).matches("\\d{4}"));
        // An admin already in a room cannot create another.
        assertEquals("no already in room", alice.send("roomCreate").next("error"));
    }

    @Test
    void roomConnectSendsSettingsAndMembersToJoinerAndAdmin() throws Exception {
        var alice = login("alice");
        var bob = login("bob");
        var code = room(alice);
        assertEquals("no room", bob.send("roomConnect", "code", "none").next("error"));
        bob.send("roomConnect", "code", code);
        assertEquals("true", bob.next("roomConnect"));
        // A fresh room's settings are empty, and the users list holds members only, without the
        // admin alice.
        assertTrue(new JSONObject().similar(bob.next("roomSettings")));
        assertEquals(List.of("bob"), bob.nextUsers());
        assertEquals(List.of("bob"), alice.nextUsers());
    }

    @Test
    void roomLeaveTellsAdmin() throws Exception {
        var alice = login("alice");
        var bob = login("bob");
        var carol = login("carol");
        room(alice, bob, carol);
        bob.send("roomLeave");
        assertEquals(List.of("carol"), carol.nextUsers());
        assertEquals(List.of("carol"), alice.nextUsers());
        // closing the connection leaves the room too
        carol.session.close();
        assertEquals(List.of(), alice.nextUsers());
    }

    @Test
    void adminLeavingClosesRoom() throws Exception {
        var alice = login("alice");
        var bob = login("bob");
        var carol = login("carol");
        var code = room(alice, bob);
        alice.send("roomLeave");
        // The admin leaving kicks each member and removes the room, so its code no longer lets
        // anyone join.
        assertEquals("true", bob.next("roomUserKick"));
        assertEquals("no room", bob.send("roomConnect", "code", code).next("error"));
        // so does the admin closing its connection
        room(bob, carol);
        bob.session.close();
        assertEquals("true", carol.next("roomUserKick"));
        assertEquals("no room", carol.sendMessage("roomVote", new JSONObject()).next("error"));
    }

    @Test
    void roomStatusAndSettingsComeFromAdminOnly() throws Exception {
        var alice = login("alice");
        var bob = login("bob");
        room(alice, bob);
        alice.sendMessage("roomStatus", new JSONObject().put("playing", "song"));
        // The admin's status reaches members with the users list added; alice also gets a
        // roomStatus, which is read just below.
        var status = (JSONObject) bob.next("roomStatus");
        assertEquals("song", status.getString("playing"));
        assertEquals(List.of("bob"), status.getJSONArray("users").toList());
        alice.next("roomStatus");
        alice.sendMessage("roomSettings", new JSONObject().put("voteEndCondition", 0.5));
        assertEquals(0.5, ((JSONObject) bob.next("roomSettings")).getDouble("voteEndCondition"));
        assertEquals("not admin", bob.sendMessage("roomStatus", new JSONObject()).next("error"));
        assertEquals("not admin", bob.sendMessage("roomSettings", new JSONObject()).next("error"));
    }

    @Test
    void votesGoToAdminAndAdminCommandsToMembers() throws Exception {
        var alice = login("alice");
        var bob = login("bob");
        room(alice, bob);
        bob.sendMessage("roomVote", new JSONObject().put("skip", true));
        assertTrue(((JSONObject) alice.next("roomVote")).getBoolean("skip"));
        alice.sendMessage("roomUserCommand", new JSONObject().put("command", "lock"));
        assertEquals("lock", ((JSONObject) bob.next("roomUserCommand")).getString("command"));
    }

    @Test
    void roomUserKickRemovesMember() throws Exception {
        var alice = login("alice");
        var bob = login("bob");
        var carol = login("carol");
        room(alice, bob, carol);
        // Kicking is by name: the kicked member is told, and the rest get the shortened list.
        alice.send("roomUserKick", "name", "bob");
        assertEquals("true", bob.next("roomUserKick"));
        assertEquals(List.of("carol"), carol.nextUsers());
        assertEquals(List.of("carol"), alice.nextUsers());
        // the kicked member is out of the room and may create one
        bob.send("roomCreate").next("roomCreate");
    }

    @Test
    void unknownTypeGetsErrorAndAliveNoReply() throws Exception {
        var client = connect();
        assertEquals("unknow command", client.send("dance").next("error"));
        // alive draws no reply, as shown by the serverInfos answer arriving next.
        client.send("alive").send("serverInfos").next("serverInfos");
    }

    @Test
    void searchSendsMatchingVideosOrError() throws Exception {
        // The child JVM first compiles and starts the file, so connecting is retried for up to 30
        // seconds, with a refused connection counting as not ready.
        await().atMost(30, TimeUnit.SECONDS).ignoreExceptions()
                .until(() -> { new Socket("localhost", youtubePort).close(); return true; });
        var client = connect();
        // The name field carries the query; exactly one catalogue entry is expected to match.
        var items = ((JSONObject) client.send("search", "name", "queen rock").next("search")).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("-tJYN-eG1zk", items.getJSONObject(0).getJSONObject("id").getString("videoId"));
        youtube.destroy();
        // Waiting for exit ensures the port is closed, so the next search cannot connect and
        // YTSearch answers with an error.
        youtube.waitFor();
        assertEquals("search failed", client.send("search", "name", "rock").next("error"));
    }
}
