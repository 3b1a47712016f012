/*
 * Turns JSON text into an object of the requested class.
 */
package com.mb.android.model.serialization;

public interface IJsonSerializer {
    Object DeserializeFromString(String text, Class type);
}
