package io.mellelor.verifier;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Liest ein JSON-Dokument in die Formen, die der Verifier erwartet: Objekt → Map
 * (Reihenfolge bleibt), Array → List, Text → String, ganze Zahl → Long, true/false → Boolean.
 */
final class Json {

    /**
     * Integers become Long, so callers compare against 3L, not 3. Trailing tokens fail, so
     * "{...}{}" is rejected instead of silently reading only the first document.
     */
    private static final ObjectMapper LESER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private Json() {}

    /** Genau ein gueltiges JSON-Dokument, sonst {@link IllegalArgumentException} mit der Meldung des Parsers. */
    static Object lies(String json) {
        try {
            return LESER.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            // The location can be null. The message then has no line and column.
            final JsonLocation ort = e.getLocation();
            throw new IllegalArgumentException(e.getOriginalMessage() + (ort == null ? ""
                    : " (Zeile " + ort.getLineNr() + ", Spalte " + ort.getColumnNr() + ")"), e);
        }
    }
}
