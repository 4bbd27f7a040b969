package galmemex.voozik.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
/**
 * Server model object
 * stores users and rooms lists
 */
public class Server {

    /**
     * Copy-on-write lists let one socket thread iterate users or rooms while another thread adds
     * or removes entries.
     */
    public List<VUser> users = new CopyOnWriteArrayList<VUser>();
    public List<VRoom> rooms = new CopyOnWriteArrayList<VRoom>();

}
