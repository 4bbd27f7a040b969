package galmemex.voozik.model;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

@Component
/**
 * Server model object
 * stores users and rooms lists
 */
public class Server {

    public ArrayList<VUser> users = new ArrayList<VUser>();
    public ArrayList<VRoom> rooms = new ArrayList<VRoom>();

}
