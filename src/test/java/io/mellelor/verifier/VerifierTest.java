/*
 * Checks Verifier.pruefe against the bundled example export, mostly by parsing it into maps and
 * lists with Json.lies, altering one part and asserting that some report line of the expected
 * level contains the expected text. The static helpers reload the resource on each call, so every
 * test starts from an unmodified structure, and MainTest uses them as well. Exit codes seen here
 * are 0 when everything is proven, 1 when any FEHLER line appears and 2 when something stays
 * UNBEWIESEN. Cases cover trusted and untrusted keys, edited, removed and unsigned chain elements,
 * the signed head, policy and spec versions, run event lists, and input that is not valid JSON or
 * lacks a proof.
 */
package io.mellelor.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mellelor.verifier.Verifier.Bericht;
import io.mellelor.verifier.Verifier.Stufe;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class VerifierTest {

    /** Fingerabdruck des Wegwerf-Schluessels, mit dem das Beispiel einmal signiert wurde. */
    static final String FINGERABDRUCK = "7d7ed4e76c95762bae77074442730175e2d7c0a803c9827222ed8eee3d7011bb";

    /**
     * Reads the resource as UTF-8 text; an I/O failure is rethrown unchecked, so callers need no
     * throws clause.
     */
    static String beispiel() {
        try (InputStream in = VerifierTest.class.getResourceAsStream("/beispiel-export.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Parses anew on each call, so a test may change the returned maps and lists without affecting
     * other tests.
     */
    static Map<String, Object> export() {
        return Verifier.objekt(Json.lies(beispiel()));
    }

    static Map<String, Object> nachweis(Map<String, Object> export) {
        return Verifier.objekt(export.get("nachweis"));
    }

    /**
     * The cast is unchecked; the field is expected to hold a JSON array.
     */
    @SuppressWarnings("unchecked")
    static List<Object> liste(Map<String, Object> m, String feld) {
        return (List<Object>) m.get(feld);
    }

    /**
     * Index is zero-based, so element 0 is the entry reported as seq 1 in the example.
     */
    static Map<String, Object> element(Map<String, Object> export, int i) {
        return Verifier.objekt(liste(nachweis(export), "kette").get(i));
    }

    /**
     * Trusts only the example's fingerprint and passes no known states.
     */
    private static Bericht pruefe(Map<String, Object> export) {
        return Verifier.pruefe(export, Set.of(FINGERABDRUCK), List.of());
    }

    /**
     * Passes if any line has exactly this level and contains the text; the failure message lists
     * all lines.
     */
    private static void hatZeile(Bericht b, Stufe stufe, String teil) {
        assertTrue(b.zeilen().stream().anyMatch(z -> z.stufe() == stufe && z.text().contains(teil)),
                () -> "erwartet " + stufe + " '" + teil + "' in " + b.zeilen());
    }

    @Test
    void beispielExportIstMitSeinemFingerabdruckBewiesen() {
        final Bericht b = Verifier.pruefe(beispiel(), Set.of(FINGERABDRUCK), List.of());
        assertEquals(0, b.exitCode(), () -> b.zeilen().toString());
        hatZeile(b, Stufe.OK, "Schluessel k1: Fingerabdruck " + FINGERABDRUCK + " ist vertraut");
        hatZeile(b, Stufe.OK, "Kette: seq 1–4 geprueft (3 volle Eintraege, 1 Stellvertreter)");
        hatZeile(b, Stufe.OK, "Kopf: Kette endet genau am signierten Kopf (seq=4)");
        hatZeile(b, Stufe.OK, "Policy v1: Inhalt und Signatur gueltig");
        hatZeile(b, Stufe.OK, "gebundene Spec-Fassung SPEC-005@v1 ist belegt");
        hatZeile(b, Stufe.OK, "3 Ereignisse laut signiertem Manifest belegt");
    }

    @Test
    void schluessel() {
        // Without any trusted fingerprint the chain is reported as not anchored, which is unproven
        // rather than an error.
        final Bericht ohne = Verifier.pruefe(export(), Set.of(), List.of());
        assertEquals(2, ohne.exitCode());
        hatZeile(ohne, Stufe.UNBEWIESEN, "nicht verankert");

        // With an unrelated fingerprint every signature counts as untrusted, both on the elements
        // and on the head, giving exit code 1.
        final Bericht fremd = Verifier.pruefe(export(), Set.of("00".repeat(32)), List.of());
        assertEquals(1, fremd.exitCode());
        hatZeile(fremd, Stufe.FEHLER, "Element seq=1: signiert mit Schluessel 'k1', der nicht vertraut ist");
        hatZeile(fremd, Stufe.FEHLER, "Kopf seq=4: Signatur ungueltig oder Schluessel nicht vertraut");

        // Writes the same fingerprint in upper case with a colon after each pair except the last,
        // e.g. '7d7e…bb' becomes '7D:7E:…:BB', and pruefe must still accept it.
        final String geschrieben = FINGERABDRUCK.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        assertEquals(0, Verifier.pruefe(export(), Set.of(geschrieben), List.of()).exitCode());
    }

    @Test
    void kette() {
        final Map<String, Object> veraendert = export();
        // Changes the detail text of seq 1, so its stored hash no longer matches its content.
        element(veraendert, 0).put("detail", "titel=Charge 2026-119");
        hatZeile(pruefe(veraendert), Stufe.FEHLER, "Eintrag seq=1 (RUN_ANGELEGT): Inhalt passt nicht zum Hash — nachtraeglich veraendert");

        final Map<String, Object> entfernt = export();
        // Removing seq 2 must be reported both as a sequence gap and as a broken link at seq 3.
        liste(nachweis(entfernt), "kette").remove(1);
        final Bericht luecke = pruefe(entfernt);
        hatZeile(luecke, Stufe.FEHLER, "erwartet seq=2, gefunden seq=3");
        hatZeile(luecke, Stufe.FEHLER, "Verkettung bei seq=3 gebrochen");

        final Map<String, Object> falsch = export();
        // Copies the signature of seq 1 onto seq 3, which must then fail verification.
        element(falsch, 2).put("signature", element(falsch, 0).get("signature"));
        hatZeile(pruefe(falsch), Stufe.FEHLER, "Element seq=3: Signatur ungueltig");

        final Map<String, Object> unsigniert = export();
        // A missing signature is counted as unsigned and leaves the result unproven with exit code
        // 2, not failed.
        element(unsigniert, 2).remove("signature");
        final Bericht b = pruefe(unsigniert);
        assertEquals(2, b.exitCode());
        hatZeile(b, Stufe.UNBEWIESEN, "1 Elemente sind unsigniert");
    }

    @Test
    void kopf() {
        final Map<String, Object> ohne = export();
        nachweis(ohne).remove("kopf");
        hatZeile(pruefe(ohne), Stufe.FEHLER, "Kopf fehlt");

        final Map<String, Object> anders = export();
        // 3L keeps the Long type that Json produces for integers; the head then claims seq 3 while
        // the chain ends at seq 4.
        Verifier.objekt(nachweis(anders).get("kopf")).put("seq", 3L);
        hatZeile(pruefe(anders), Stufe.FEHLER, "Kopf verlangt seq=3, die Kette endet bei seq=4");
    }

    @Test
    void policyMitGeaendertemInhaltBelegtDenRunNichtMehr() {
        final Map<String, Object> export = export();
        // Changing the policy content breaks its contentHash, and the run that applied this policy
        // then loses its evidence as well.
        Verifier.objekt(liste(nachweis(export), "policyVersionen").get(0)).put("content", "alles erlaubt");
        final Bericht b = pruefe(export);
        hatZeile(b, Stufe.FEHLER, "Policy v1: Inhalt passt nicht zum contentHash");
        hatZeile(b, Stufe.FEHLER, "angewandte Policy v1 liegt nicht geprueft im Export vor");
    }

    @Test
    void specFassungen() {
        final Map<String, Object> ohne = export();
        nachweis(ohne).remove("specVersionen");
        final Bericht fehlt = pruefe(ohne);
        hatZeile(fehlt, Stufe.FEHLER, "Feld 'specVersionen' fehlt");
        hatZeile(fehlt, Stufe.FEHLER, "gebundene Spec-Fassung SPEC-005@v1 liegt nicht geprueft im Export vor");

        final Map<String, Object> alt = export();
        // With schemaVersion set to 2.0, spec bindings are reported as not checkable in exactly
        // one INFO line, and the exit code stays 0.
        alt.put("schemaVersion", "2.0");
        final Bericht b = pruefe(alt);
        assertEquals(0, b.exitCode(), () -> b.zeilen().toString());
        assertEquals(1, b.zeilen().stream().filter(z -> z.stufe() == Stufe.INFO
                && z.text().startsWith("Spec-Bindungen (SPEC-005@v1, …) sind in Schema 2.0 nicht pruefbar")).count());
    }

    @Test
    void runs() {
        final Map<String, Object> gekuerzt = export();
        // Dropping the third event of the first run must be reported as seq 4 missing from the
        // signed manifest.
        liste(Verifier.objekt(liste(gekuerzt, "runs").get(0)), "ereignisse").remove(2);
        hatZeile(pruefe(gekuerzt), Stufe.FEHLER, "Ereignisliste weicht vom signierten Manifest ab — es fehlen seq [4]");

        final Map<String, Object> ohneRun = export();
        // With no runs left, the proof points to a run that the export no longer contains.
        liste(ohneRun, "runs").clear();
        hatZeile(pruefe(ohneRun), Stufe.FEHLER, "ohne zugehoerigen Run im Export — Run entfernt");
    }

    @Test
    void eingabeOhneNachweisEndetInEinerFehlerzeile() {
        final String text = beispiel();
        // Half the text is cut off, and the text followed by '{}' is rejected because Json fails
        // on trailing tokens; in both cases the report has only that single line.
        for (String kaputt : List.of(text.substring(0, text.length() / 2), text + "{}")) {
            final Bericht b = Verifier.pruefe(kaputt, Set.of(FINGERABDRUCK), List.of());
            assertEquals(1, b.zeilen().size());
            hatZeile(b, Stufe.FEHLER, "Datei ist kein gueltiges JSON: ");
        }

        final Map<String, Object> alt = export();
        // Schema 1.4 is expected to carry no checkable proof.
        alt.put("schemaVersion", "1.4");
        hatZeile(pruefe(alt), Stufe.FEHLER, "Schema 1.4 enthaelt keinen pruefbaren Nachweis");

        final Map<String, Object> ohne = export();
        ohne.remove("nachweis");
        final Bericht b = pruefe(ohne);
        // Without 'nachweis' exactly one FEHLER line may appear, so no further errors follow from
        // the missing proof.
        assertEquals(1, b.zeilen().stream().filter(z -> z.stufe() == Stufe.FEHLER).count());
        hatZeile(b, Stufe.FEHLER, "Feld 'nachweis' fehlt");
    }
}
