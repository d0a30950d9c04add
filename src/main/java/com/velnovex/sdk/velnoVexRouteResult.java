/*
 * Plain mutable holder for route data: two address byte arrays, hops and rssi.
 */
package com.velnovex.sdk;

class velnoVexRouteResult
{
    public byte macAddress[];
    public byte ownAddress[];
    public int hops;
    public int rssi;
}
