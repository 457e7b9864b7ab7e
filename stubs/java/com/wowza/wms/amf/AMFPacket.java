// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.amf;

public class AMFPacket {
}
