/*
 * Reverses ObjectSerializer.serialize: Base64 text without line breaks back to bytes, then one
 * object read through Java serialization.
 */
package com.dornenor.ebulksms;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Gives back the object that ObjectSerializer.serialize turned into text.
 */
public class ObjectDeserializer {
    public static Object deserialize(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Stream and class errors both surface as one unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
