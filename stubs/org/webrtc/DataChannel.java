// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// A data channel; none is ever opened.
package org.webrtc;

/**
 * Empty here, unlike the library's class.
 */
public class DataChannel {}
