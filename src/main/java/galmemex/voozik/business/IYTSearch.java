/*
 * Declares a search by term tied to the session that asked for it.
 */
package galmemex.voozik.business;

import org.springframework.web.socket.WebSocketSession;

public interface IYTSearch {

    void search(String searchTerm, WebSocketSession session);
    
}
