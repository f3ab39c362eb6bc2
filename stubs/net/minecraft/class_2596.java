// Stand-in for Minecraft's Packet (class_2596): a message sent over a connection; here packets are plain records.
package net.minecraft;

public interface class_2596<T> {
}
