/*
 * Types that write themselves to a Packet and read back in the same order.
 */
package kr.bratato.base;

import java.io.Serializable;

import kr.bratato.network.Packet;

public interface ISerializable extends Serializable {
	public void readFrom(Packet pckt);
	public void writeTo(Packet pckt);
}
