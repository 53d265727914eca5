package org.amnezia.awg.config;

import java.util.ArrayList;
import java.util.List;

/** One [Peer] section: its lines as read, its public key and the networks routed to it. */
public final class Peer
{
    public final List<String> lines = new ArrayList<>();
    public final List<InetNetwork> allowedIps = new ArrayList<>();
    public String publicKey;
}
