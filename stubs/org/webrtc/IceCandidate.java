// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// An ICE candidate; no networking is done here, so none is ever made.
package org.webrtc;

public class IceCandidate {}
