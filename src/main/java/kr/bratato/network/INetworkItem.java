/*
 * A marker type with no members that lets camera and alarm entries share a List<INetworkItem>.
 */
package kr.bratato.network;

public interface INetworkItem {
}
