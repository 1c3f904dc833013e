/*
 * Raw per-camera colour settings: four signed bytes copied straight from the camera info packet.
 */
package kr.bratato.network;

public class CameraColor {
	public byte brightness;
	public byte contrast;
	public byte hue;
	public byte saturation;
}
