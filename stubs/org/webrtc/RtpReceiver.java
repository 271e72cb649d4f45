// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// A receiver of remote media; this phone only sends, so none ever arrives.
package org.webrtc;

/**
 * Empty here; WebRTC's receiver gives its track, parameters and id.
 */
public class RtpReceiver {}
