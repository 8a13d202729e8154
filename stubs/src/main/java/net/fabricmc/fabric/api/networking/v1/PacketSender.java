// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender.
package net.fabricmc.fabric.api.networking.v1;

/** Packet sender handed to connection events; there is no network here, so it has no members. */
public interface PacketSender {
}
