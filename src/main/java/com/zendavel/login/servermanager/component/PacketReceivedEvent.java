package com.zendavel.login.servermanager.component;

/**
 * Told of each finder reply UDPBaseControl.asyncStart receives, on its receiving thread.
 */
public interface PacketReceivedEvent {
	void fire(PacketReceivedEventParam param);
}
