/*
 * Runs Main.starte against the bundled example export with in-memory output and error streams,
 * then checks the printed lines and exit codes. One case trusts the example's fingerprint and
 * expects exit 0 and ten report lines. Another adds known states that match, are missing or
 * differ, and expects exit 1 with a line for each. The last loops over malformed calls and a
 * missing file, each of which must give exit 3, exactly one error line and empty output.
 */
package io.mellelor.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class MainTest {

    private final ByteArrayOutputStream aus = new ByteArrayOutputStream();
    private final ByteArrayOutputStream fehler = new ByteArrayOutputStream();

    /**
     * Both buffers are cleared before each call, so within a loop only the latest call's lines are
     * seen; autoflush makes the bytes visible as soon as a line is printed.
     */
    private int starte(String... args) {
        aus.reset();
        fehler.reset();
        return Main.starte(args, new PrintStream(aus, true, StandardCharsets.UTF_8),
                new PrintStream(fehler, true, StandardCharsets.UTF_8));
    }

    /**
     * Resolves the classpath resource to a file-system path, because Main reads the export from a
     * file.
     */
    private static String datei() throws Exception {
        return Path.of(MainTest.class.getResource("/beispiel-export.json").toURI()).toString();
    }

    private List<String> zeilen(ByteArrayOutputStream strom) {
        return strom.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @Test
    void beispielExportMitFingerabdruckDruecktDenBericht() throws Exception {
        assertEquals(0, starte(datei(), "--schluessel", VerifierTest.FINGERABDRUCK));
        final List<String> zeilen = zeilen(aus);
        assertEquals(10, zeilen.size(), zeilen::toString);
        assertTrue(zeilen.contains("OK Kopf: Kette endet genau am signierten Kopf (seq=4)."), zeilen::toString);
    }

    @Test
    void bekannteStaende() throws Exception {
        // Takes the entryHash of the second chain element, i.e. seq 2, and reuses it for three
        // states: it matches for seq 2, seq 9 lies beyond the chain, and for seq 1 it is the wrong
        // hash.
        final Object hash2 = VerifierTest.element(VerifierTest.export(), 1).get("entryHash");
        assertEquals(1, starte(datei(), "--schluessel", VerifierTest.FINGERABDRUCK,
                "--bekannt", "2=" + hash2, "--bekannt", "9=" + hash2, "--bekannt", "1=" + hash2));
        final List<String> zeilen = zeilen(aus);
        assertTrue(zeilen.contains("OK Bekannter Stand seq=2 ist unveraendert enthalten."), zeilen::toString);
        assertTrue(zeilen.contains("FEHLER Bekannter Stand seq=9 fehlt — die Kette wurde nach diesem Stand gekuerzt."));
        assertTrue(zeilen.contains("FEHLER Bekannter Stand seq=1 hat einen anderen Hash — die Kette wurde neu geschrieben."));
    }

    @Test
    void falscherAufrufOderUnlesbareDateiGibtEineZeileOhneBericht() throws Exception {
        // Cases are: no arguments, an option without a value, a known state without '=', a
        // non-numeric seq, and a file that does not exist.
        final List<String[]> faelle = List.of(new String[] {}, new String[] {datei(), "--schluessel"},
                new String[] {datei(), "--bekannt", "4"}, new String[] {datei(), "--bekannt", "vier=ab"},
                new String[] {"gibt-es-nicht.json"});
        for (String[] args : faelle) {
            assertEquals(Main.OHNE_BERICHT, starte(args), String.join(" ", args));
            assertEquals(1, zeilen(fehler).size(), String.join(" ", args));
            assertEquals("", aus.toString(StandardCharsets.UTF_8));
        }
        // After the loop the error buffer holds only the last case, the missing file.
        assertTrue(fehler.toString(StandardCharsets.UTF_8).startsWith("Datei nicht lesbar: gibt-es-nicht.json"));
    }
}
