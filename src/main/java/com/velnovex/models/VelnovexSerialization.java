/*
 * Lets models nest: Dictionary.putArray writes them and getArray reads them back.
 */
package com.velnovex.models;

/**
 * A model that is saved and loaded back through a Dictionary. Classes read by Dictionary.getArray
 * need a public no-argument constructor.
 */
public interface VelnovexSerialization {
    Dictionary toDictionary(boolean forCloud);

    void fromDictionary(Dictionary dict);
}
